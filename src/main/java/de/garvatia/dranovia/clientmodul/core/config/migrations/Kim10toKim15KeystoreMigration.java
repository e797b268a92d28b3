/*
 * Reads the KON credentials and KON private key entry from the key manager and re-adds each one
 * that is present under the connector name standard, calling removeEntry for KON after each copy.
 * No properties change: the result has an empty delete list and an empty map of new values.
 */
package de.garvatia.dranovia.clientmodul.core.config.migrations;

import de.garvatia.dranovia.clientmodul.core.dto.Credentials;
import de.garvatia.dranovia.clientmodul.core.dto.PropertyMigrationResult;
import de.garvatia.dranovia.clientmodul.core.dto.TlsPartnerType;
import de.garvatia.dranovia.clientmodul.core.tls.KeyManagerService;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Migrates the old keystore entries to the new ones to be able to migrate KIM 1.0 to KIM 1.5
 */
@ApplicationScoped
public class Kim10toKim15KeystoreMigration implements PropertyMigration {

    private static final String MIGRATED_CONNECTOR_NAME = "standard";
    private static final Logger LOG = LoggerFactory.getLogger(Kim10toKim15KeystoreMigration.class);

    @Inject
    private KeyManagerService keyManagerService;

    @Override
    public int order() {
        // Among the migrations shown, the order values are 100 for properties, 101 for truststore,
        // 102 for this keystore migration and 111 for the truststore chain conversion.
        return 102;
    }

    @Override
    public PropertyMigrationResult migrate(Map<String, String> props) {
        // Both lookups run before any removeEntry call below, so neither read depends on what the
        // other block removes. If both values are present, removeEntry(KON) is called twice.
        Optional<KeyStore.PrivateKeyEntry> privateKeyEntryOptional = keyManagerService.getPrivateKeyEntry(TlsPartnerType.KON);
        Optional<Credentials> credentialsOptional = keyManagerService.getCredentials(TlsPartnerType.KON);

        credentialsOptional.ifPresent(credentials -> {
            LOG.info("Migrate KeyStore Credentials alias KON -> KON-" + MIGRATED_CONNECTOR_NAME);
            keyManagerService.addCredentials(TlsPartnerType.KON, credentialsOptional.get(), MIGRATED_CONNECTOR_NAME);
            keyManagerService.removeEntry(TlsPartnerType.KON);
        });

        privateKeyEntryOptional.ifPresent(privateKeyEntry -> {
            LOG.info("Migrate KeyStore Cert alias KON -> KON-" + MIGRATED_CONNECTOR_NAME);
            keyManagerService.addKonClientCertificate(TlsPartnerType.KON, privateKeyEntry, MIGRATED_CONNECTOR_NAME);
            keyManagerService.removeEntry(TlsPartnerType.KON);
        });
        return new PropertyMigrationResult(Collections.emptyList(), new HashMap<>());
    }
}
