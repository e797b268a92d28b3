/*
 * CDI producer that supplies one application-scoped SystemTrayController, chosen by operating
 * system. macOS and Windows get the AWT-based WinMacSystemTrayController, and every other system
 * gets the dorkbox-based LinuxSystemTrayController.
 */
package de.garvatia.dranovia.clientmodul.proxy;

import de.garvatia.dranovia.clientmodul.core.config.CoreConfigurationService;
import de.garvatia.dranovia.clientmodul.core.developer.DeveloperToolsConfiguration;
import de.garvatia.dranovia.clientmodul.core.util.BrandProperties;
import de.garvatia.dranovia.clientmodul.proxy.ui.OpenSettingsMenuEvent;
import de.garvatia.dranovia.clientmodul.proxy.ui.images.factories.TrayIconFactory;
import de.garvatia.dranovia.clientmodul.util.be.common.OperatingSystemUtil;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.event.Event;
import jakarta.enterprise.inject.Produces;
import jakarta.inject.Inject;

@ApplicationScoped
public class SystemTrayControllerProducer {

    @Inject
    private BootupService bootupService;

    @Inject
    private CoreConfigurationService coreConfigurationService;

    @Inject
    private Event<OpenSettingsMenuEvent> openSettingsMenuEventPublisher;

    @Inject
    private TrayIconFactory trayIconFactory;

    @Inject
    private BrandProperties brandProperties;

    @Inject
    private DeveloperToolsConfiguration devConfig;

    @ApplicationScoped
    @Produces
    public SystemTrayController producePlatformDependentSystemTrayController() {
        // devConfig.loadConfigUI() is evaluated once here and fixed as the controller's
        // showWebConfig flag. The two constructors take the event publisher and the configuration
        // service in opposite order, so check the arguments when either signature changes.
        if(OperatingSystemUtil.isMacOperatingSystem() || OperatingSystemUtil.isWindowsOperatingSystem()) {
            return new WinMacSystemTrayController(bootupService, coreConfigurationService, openSettingsMenuEventPublisher, trayIconFactory, brandProperties, devConfig.loadConfigUI());
        } else {
            return new LinuxSystemTrayController(bootupService, openSettingsMenuEventPublisher, coreConfigurationService, trayIconFactory, brandProperties, devConfig.loadConfigUI());
        }
    }
}
