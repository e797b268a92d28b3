package de.garvatia.dranovia.clientmodul.proxy;

/**
 * BootupService calls this once at startup, before the autostart services start.
 */
public interface SystemTrayController {
    /**
     * Sets up system tray for supported operation systems: Linux, Windows, MacOS
     */
    void createSystemTray();
}
