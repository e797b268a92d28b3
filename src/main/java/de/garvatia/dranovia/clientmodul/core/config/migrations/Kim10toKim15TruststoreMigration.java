/*
 * Re-adds the truststore certificate stored under the alias KON as a KON certificate for the
 * connector named standard, deleting the old alias first. The property map is not used, and the
 * result is empty.
 */
package de.garvatia.dranovia.clientmodul.core.config.migrations;

import de.garvatia.dranovia.clientmodul.core.dto.PropertyMigrationResult;
import de.garvatia.dranovia.clientmodul.core.dto.TlsPartnerType;
import de.garvatia.dranovia.clientmodul.core.tls.TrustManagerService;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.security.cert.Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Migrates the old truststore entries to the new ones to be able to migrate KIM 1.0 to KIM 1.5
 */
@ApplicationScoped
public class Kim10toKim15TruststoreMigration implements PropertyMigration {

    private static final Logger LOG = LoggerFactory.getLogger(Kim10toKim15TruststoreMigration.class);
    private static final String MIGRATED_CONNECTOR_NAME = "standard";

    @Inject
    private TrustManagerService trustManagerService;

    @Override
    public int order() {
        return 101;
    }

    @Override
    public PropertyMigrationResult migrate(Map<String, String> props) {
        // Only an alias exactly equal to KON matches, so aliases that carry any suffix are left as
        // they are.
        trustManagerService.listAliases()
                .stream()
                .filter(candidate -> "KON".equals(candidate))
                .forEach(alias -> {
                    LOG.info("Migrate TrustStore Cert alias " + alias + " -> " + alias + "-" + MIGRATED_CONNECTOR_NAME);
                    // The certificate is read before deleteByAlias removes the alias, so the value
                    // passed to addCertificate comes from the original entry.
                    final Certificate cert = trustManagerService.getByAlias(alias);
                    trustManagerService.deleteByAlias(alias);
                    trustManagerService.addCertificate(TlsPartnerType.KON, cert, MIGRATED_CONNECTOR_NAME);
                });
        return new PropertyMigrationResult(Collections.emptyList(), new HashMap<>());
    }
}
