/*
 * Builds the tray on macOS and Windows with java.awt.SystemTray. createSystemTray keeps JavaFX
 * running without windows and builds the icon and popup menu only when AWT reports tray support.
 * Any Throwable from that is logged as a warning, and startup goes on without a tray. The menu
 * holds settings, web configuration and admin entries depending on configuration, a memory-usage
 * entry with its own update thread, and an exit item.
 */
package de.garvatia.dranovia.clientmodul.proxy;

import de.garvatia.dranovia.clientmodul.core.config.CoreConfigurationService;
import de.garvatia.dranovia.clientmodul.core.util.BrandProperties;
import de.garvatia.dranovia.clientmodul.proxy.ui.OpenSettingsMenuEvent;
import de.garvatia.dranovia.clientmodul.proxy.ui.images.factories.TrayIconFactory;

import jakarta.enterprise.event.Event;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.net.URL;
import java.util.Objects;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WinMacSystemTrayController implements SystemTrayController {

    private static final Logger LOG = LoggerFactory.getLogger(WinMacSystemTrayController.class);

    private final BootupService bootupService;
    private final CoreConfigurationService coreConfigurationService;
    private final Event<OpenSettingsMenuEvent> openSettingsMenuEventPublisher;
    private final TrayIconFactory trayIconFactory;
    private final BrandProperties brandProperties;
    private final boolean showWebConfig;

    public WinMacSystemTrayController(BootupService bootupService,
            CoreConfigurationService coreConfigurationService,
            Event<OpenSettingsMenuEvent> openSettingsMenuEventPublisher,
            TrayIconFactory trayIconFactory,
            BrandProperties brandProperties,
            boolean showWebConfig) {
        this.bootupService = bootupService;
        this.openSettingsMenuEventPublisher = openSettingsMenuEventPublisher;
        this.trayIconFactory = trayIconFactory;
        this.brandProperties = brandProperties;
        this.coreConfigurationService = coreConfigurationService;
        this.showWebConfig = showWebConfig;
    }

    @Override
    public void createSystemTray() {
        Platform.setImplicitExit(false);

        // When SystemTray.isSupported() is false, nothing is created and nothing is logged.
        if (SystemTray.isSupported()) {
            try {
                initAwtTray();
            } catch (Throwable t) {
                LOG.warn("SystemTray not supported, fallback on AppIndicator", t);
            }
        }
    }

    private void initAwtTray() throws AWTException {

        URL trayIconUrl = trayIconFactory.getIcon();
        // Toolkit.getImage loads the image lazily. setImageAutoSize scales it to the space the
        // platform tray provides.
        Image image = Toolkit.getDefaultToolkit().getImage(trayIconUrl);
        final TrayIcon trayIcon = new TrayIcon(image);
        trayIcon.setToolTip(String.format("%s - %s",brandProperties.getTrayIconName(), brandProperties.getCmVersion()));
        trayIcon.setImageAutoSize(true);

        final SystemTray tray = SystemTray.getSystemTray();

        PopupMenu popup = new PopupMenu();

        // "Einstellungen" and "Adminmodul" appear only when isAdminmodulEnabled is true. The
        // settings item fires an OpenSettingsMenuEvent for CDI observers.
        if(coreConfigurationService.isAdminmodulEnabled()) {
            MenuItem settingsItem = new MenuItem("Einstellungen");
            settingsItem.addActionListener(e -> openSettingsMenuEventPublisher.fire(new OpenSettingsMenuEvent()));
            popup.add(settingsItem);
        }

        if(showWebConfig) {
            MenuItem webConfigItem = new MenuItem("Konfiguration");
            webConfigItem.addActionListener(e -> SystemUrlBrowser
                    .browse(String.format("https://localhost:%s/cmconfiguration/",
                            Objects.toString(coreConfigurationService.getHttpsPort(), "12001"))));
            popup.add(webConfigItem);
        }

        if(coreConfigurationService.isAdminmodulEnabled()) {
            MenuItem admItem = new MenuItem("Adminmodul");
            admItem.addActionListener(e -> SystemUrlBrowser
                    .browse(String.format("https://localhost:%s/admmodule/",
                            Objects.toString(coreConfigurationService.getHttpsPort(), "12001"))));
            popup.add(admItem);
        }

        // The constructor already starts the update thread, so every exit path after this line has
        // to call stopUpdate.
        WinMacTrayMemoryUsageItem memoryUsageItem =  new WinMacTrayMemoryUsageItem();
        popup.add(memoryUsageItem);

        MenuItem closeItem = new MenuItem("Beenden");
        // The update thread is stopped first, then the autostart services in ascending priority,
        // then JavaFX. The icon is removed before System.exit(0).
        closeItem.addActionListener(e -> {
            memoryUsageItem.stopUpdate();
            bootupService.stop();
            Platform.exit();
            tray.remove(trayIcon);
            System.exit(0);
        });
        popup.add(closeItem);

        trayIcon.setPopupMenu(popup);
        try {
            tray.add(trayIcon);
        } catch (AWTException | RuntimeException ex) {
            memoryUsageItem.stopUpdate();
            throw ex;
        }
    }
}
