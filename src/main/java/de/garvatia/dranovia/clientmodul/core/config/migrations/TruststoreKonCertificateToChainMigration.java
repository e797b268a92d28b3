/*
 * Takes every truststore certificate whose alias contains KON, skipping aliases that contain
 * -chain-, and re-adds it as a KON certificate for the connector id taken from the alias, deleting
 * the old alias first. No properties change, and the result is empty.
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
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class TruststoreKonCertificateToChainMigration implements PropertyMigration {

    private static final Logger LOG = LoggerFactory.getLogger(TruststoreKonCertificateToChainMigration.class);
    private static final String DEFAULT_CONNECTOR_NAME = "standard";

    @Inject
    private TrustManagerService trustManagerService;

    @Override
    public int order() {
        return 111;
    }

    @Override
    public PropertyMigrationResult migrate(Map<String, String> props) {
        // The aliases are collected into a separate list first, so deleting and adding entries in
        // the loop does not change the list being iterated. Aliases containing -chain-, the target
        // form named in the log line below, are excluded.
        final List<String> toMigrate = trustManagerService.listAliases().stream().filter(x -> x.contains("KON") && !x.contains("-chain-")).collect(Collectors.toList());

        for (String alias : toMigrate) {
            String konnektorId = DEFAULT_CONNECTOR_NAME;
            // The connector id is everything after the first hyphen. KON-k2 gives k2, KON-a-b
            // gives a-b, and a bare KON falls back to standard.
            if (alias.contains("-")) {
                konnektorId = alias.substring(alias.indexOf("-") + 1);
            }

            LOG.info("Migrate TrustStore Cert alias KON-{} -> KON-chain-{}", alias, konnektorId);
            final Certificate cer = trustManagerService.getByAlias(alias);
            trustManagerService.deleteByAlias(alias);
            trustManagerService.addCertificate(TlsPartnerType.KON, cer, konnektorId);
        }
        return new PropertyMigrationResult(Collections.emptyList(), new HashMap<>());
    }
}
