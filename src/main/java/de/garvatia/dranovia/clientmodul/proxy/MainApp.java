/*
 * JavaFX entry point for the desktop client. start applies the BootHelper settings and password
 * migration, boots the CDI container, and fires the Stage as a @Startup event. BootupService.boot
 * observes that event to load fonts, build the tray and start the autostart services. start then
 * prints each InetAddressResolverProvider found. stop, which JavaFX calls when the application
 * exits, stops the CDI contexts and shuts the container down.
 */
package de.garvatia.dranovia.clientmodul.proxy;

import de.garvatia.dranovia.clientmodul.core.config.BootHelper;
import de.garvatia.dranovia.clientmodul.core.config.SystemInfoServiceImpl;
import de.garvatia.dranovia.clientmodul.core.config.migrations.StorePasswordMigration;
import de.garvatia.dranovia.clientmodul.core.exception.CMException;
import de.garvatia.dranovia.clientmodul.core.security.SecurePasswordApiProducer;
import de.garvatia.dranovia.clientmodul.core.security.SecurePasswordApiService;
import de.garvatia.dranovia.clientmodul.proxy.ui.component.MessageAlert;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.util.AnnotationLiteral;

import java.net.spi.InetAddressResolverProvider;
import java.util.ServiceLoader;

import javafx.application.Application;
import javafx.scene.control.Alert;
import javafx.stage.Stage;

import org.apache.deltaspike.cdise.api.CdiContainer;
import org.apache.deltaspike.cdise.api.CdiContainerLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainApp extends Application {

    private static final Logger LOG = LoggerFactory.getLogger(MainApp.class);

    public static void main(String[] args) { launch(); }

    @Override
    public void start(Stage stage) {

        BootHelper.disableStrictParsing();
        BootHelper.restrictExternalDTDAccess();
        BootHelper.redirectLoggingToSLF4J();
        BootHelper.configureTls();

        // Runs before bootContainer, so its collaborators are built directly rather than injected.
        migrateStorePasswordsIfNeeded();

        CdiContainer cdiContainer = BootHelper.bootContainer();
        executeStartupEvents(cdiContainer, stage);

        // Uses the system class loader, so only providers visible there are listed. The names go
        // to standard output, not the logger.
        ServiceLoader<InetAddressResolverProvider> serviceLoader =
                ServiceLoader.load(InetAddressResolverProvider.class, ClassLoader.getSystemClassLoader());

        for (InetAddressResolverProvider provider : serviceLoader) {
            System.out.println("Loaded DNS Resolver: " + provider.name());
        }

        BootHelper.logApplicationInformation();
    }

    private void migrateStorePasswordsIfNeeded() {
        SystemInfoServiceImpl infoService = new SystemInfoServiceImpl();
        infoService.collectInformation();

        SecurePasswordApiService securePasswordApiService = new SecurePasswordApiProducer().produceSecurePasswordApiService();
        StorePasswordMigration migration = new StorePasswordMigration(securePasswordApiService, infoService);
        migration.migrate();
    }

    private void executeStartupEvents(CdiContainer cdiContainer, Stage stage) {
        try {
            // The anonymous AnnotationLiteral supplies a @Startup qualifier instance, so only
            // observers of Stage with that qualifier receive the event. A CMException thrown by an
            // observer is shown as a warning alert, and start continues.
            cdiContainer.getBeanManager().getEvent().select(Stage.class, new AnnotationLiteral<Startup>() {}).fire(stage);
        } catch (CMException e) {
            new MessageAlert().showMessage(Alert.AlertType.WARNING, e.getMessage());
        }
    }

    @Override
    public void stop() throws Exception {
        LOG.info("Stopping application and container");
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Beende Applikation");
        super.stop();
        shutdownContainer();
    }

    private void shutdownContainer() {
        final CdiContainer cdiContainer = CdiContainerLoader.getCdiContainer();
        // stopContexts ends the active CDI contexts before shutdown tears down the container
        // itself.
        cdiContainer.getContextControl().stopContexts();
        cdiContainer.shutdown();
    }
}
