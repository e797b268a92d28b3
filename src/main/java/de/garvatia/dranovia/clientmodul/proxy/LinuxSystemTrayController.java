/*
 * Builds the Linux tray menu with the dorkbox SystemTray library. createSystemTray stops JavaFX
 * from exiting when its last window closes, then hands createTrayIcon to the Swing event thread.
 * The menu offers settings, web configuration and admin links depending on configuration and the
 * showWebConfig flag. It also holds a live memory-usage entry and an exit item that stops the
 * autostart services through BootupService before ending the JVM.
 */
package de.garvatia.dranovia.clientmodul.proxy;

import de.garvatia.dranovia.clientmodul.core.config.CoreConfigurationService;
import de.garvatia.dranovia.clientmodul.core.util.BrandProperties;
import de.garvatia.dranovia.clientmodul.proxy.ui.OpenSettingsMenuEvent;
import de.garvatia.dranovia.clientmodul.proxy.ui.images.factories.TrayIconFactory;

import dorkbox.systemTray.MenuItem;
import dorkbox.systemTray.Separator;
import dorkbox.systemTray.SystemTray;

import jakarta.enterprise.event.Event;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Objects;

import javafx.application.Platform;

import javax.swing.SwingUtilities;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinuxSystemTrayController implements SystemTrayController {

    private static final Logger LOG = LoggerFactory.getLogger(LinuxSystemTrayController.class);
    private final BootupService bootupService;
    private final Event<OpenSettingsMenuEvent> openSettingsMenuEventPublisher;
    private final TrayIconFactory trayIconFactory;
    private final CoreConfigurationService coreConfigurationService;
    private final BrandProperties brandProperties;
    private final boolean showWebConfig;

    public LinuxSystemTrayController(BootupService bootupService, Event<OpenSettingsMenuEvent> openSettingsMenuEventPublisher, CoreConfigurationService coreConfigurationService, TrayIconFactory trayIconFactory, BrandProperties brandProperties, boolean showWebConfig) {
        this.bootupService = bootupService;
        this.openSettingsMenuEventPublisher = openSettingsMenuEventPublisher;
        this.trayIconFactory = trayIconFactory;
        this.coreConfigurationService = coreConfigurationService;
        this.brandProperties = brandProperties;
        this.showWebConfig = showWebConfig;
    }

    @Override
    public void createSystemTray() {
        Platform.setImplicitExit(false);
        //create the AWT stuff on the Swing thread
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                createTrayIcon();
            }
        });
    }

    private void createTrayIcon() {
        // These properties and the DEBUG flag are set before SystemTray.get() is called, which is
        // where the tray is obtained.
        System.setProperty("dorkbox.systemTray.force", "AppIndicator");
        System.setProperty("dorkbox.systemTray.iconCache", "false");
        SystemTray.DEBUG = true;
        SystemTray tray = SystemTray.get();
        // When no tray is available the method returns with only a warning, so no menu, tooltip or
        // icon is set.
        if(tray == null) {
            LOG.warn("SystemTray not supported");
            return;
        }

        if(coreConfigurationService.isAdminmodulEnabled()) {
            // "Einstellungen" and "Adminmodul" both depend on isAdminmodulEnabled. The settings
            // item only fires an OpenSettingsMenuEvent for CDI observers.
            tray.getMenu().add(new MenuItem("Einstellungen", e -> openSettingsMenuEventPublisher.fire(new OpenSettingsMenuEvent())));
        }

        if (showWebConfig) {
            tray.getMenu().add(new MenuItem("Konfiguration", e -> SystemUrlBrowser
                    .browse(String.format("https://localhost:%s/cmconfiguration/",
                            Objects.toString(coreConfigurationService.getHttpsPort(), "12001")))));
        }

        if(coreConfigurationService.isAdminmodulEnabled()) {
            tray.getMenu().add(new MenuItem("Adminmodul", e -> SystemUrlBrowser
                    .browse(String.format("https://localhost:%s/admmodule/",
                            Objects.toString(coreConfigurationService.getHttpsPort(), "12001")))));
        }


        tray.getMenu().add(new LinuxTrayMemoryUsageItem());
        tray.getMenu().add(new Separator());

        // The services stop first while JavaFX and the tray are still up. Then JavaFX exits, the
        // tray is shut down, and the JVM ends with status 0.
        MenuItem closeItem = new MenuItem("Beenden", e -> {
            bootupService.stop();
            Platform.exit();
            tray.shutdown();
            System.exit(0);
        });
        tray.getMenu().add(closeItem);

        // Tooltip and status both read "<tray icon name> - <version>".
        tray.setTooltip(String.format("%s - %s",brandProperties.getTrayIconName(), brandProperties.getCmVersion()));
        tray.setStatus(String.format("%s - %s",brandProperties.getTrayIconName(), brandProperties.getCmVersion()));

        URL trayIconUrl = trayIconFactory.getIcon();

        try {
            // The icon URL is read fully into a byte array. An IOException is rethrown unchecked
            // on the Swing thread.
            byte[] image = IOUtils.toByteArray(trayIconUrl);
            tray.setImage(new ByteArrayInputStream(image));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
