/*
 * Headless entry point. It marks the process as running as a service, applies the BootHelper
 * parser, logging and TLS settings, and migrates stored passwords. It then boots the CDI
 * container, starts every AutostartService by descending priority, and registers a shutdown hook
 * that stops them in ascending priority.
 */
package de.garvatia.dranovia.clientmodul.proxy;

import de.garvatia.dranovia.clientmodul.core.config.BootHelper;
import de.garvatia.dranovia.clientmodul.core.config.SystemInfoServiceImpl;
import de.garvatia.dranovia.clientmodul.core.config.migrations.StorePasswordMigration;
import de.garvatia.dranovia.clientmodul.core.security.SecurePasswordApiProducer;
import de.garvatia.dranovia.clientmodul.core.security.SecurePasswordApiService;
import de.garvatia.dranovia.clientmodul.core.util.AutostartService;
import de.garvatia.dranovia.clientmodul.core.util.Install4jUtil;

import java.util.Comparator;
import java.util.List;

import org.apache.deltaspike.core.api.provider.BeanProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Alternative bootstrap process without any JavaFX dependency.
 */
public class CliMain {

    private static final Logger LOG = LoggerFactory.getLogger(CliMain.class);

    public static void main(String[] args) {

        Install4jUtil.setRunAsService();

        BootHelper.disableStrictParsing();
        BootHelper.restrictExternalDTDAccess();
        BootHelper.redirectLoggingToSLF4J();
        BootHelper.configureTls();

        // The migration runs before bootContainer, so it builds its SystemInfoServiceImpl and
        // SecurePasswordApiService by hand instead of getting them from CDI.
        migrateStorePasswordsIfNeeded();

        BootHelper.bootContainer();

        // With optional set to true, DeltaSpike returns an empty list instead of failing when no
        // AutostartService bean exists.
        List<AutostartService> autostartServices = BeanProvider.getContextualReferences(AutostartService.class, true);

        autostartServices.sort(Comparator.comparing(AutostartService::getPriority).reversed());
        for (AutostartService autostartService : autostartServices) {
            LOG.debug("Starting AutoStartService " + autostartService.getClass().getName());
            // A service that throws here ends main. Lower-priority services are then not started,
            // and the shutdown hook is never registered.
            autostartService.start();
        }

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                    // The hook re-sorts the same list in ascending order, so the lowest-priority
                    // service, started last, is stopped first.
                    autostartServices.sort(Comparator.comparing(AutostartService::getPriority));
                    for (AutostartService autostartService : autostartServices) {
                        LOG.debug("Stopping AutoStartService " + autostartService.getClass().getName());
                        autostartService.stop();
                    }
        }));

        BootHelper.logApplicationInformation();
    }

    private static void migrateStorePasswordsIfNeeded() {
        SystemInfoServiceImpl infoService = new SystemInfoServiceImpl();
        infoService.collectInformation();

        SecurePasswordApiService securePasswordApiService = new SecurePasswordApiProducer().produceSecurePasswordApiService();
        StorePasswordMigration migration = new StorePasswordMigration(securePasswordApiService, infoService);
        migration.migrate();
    }

}
