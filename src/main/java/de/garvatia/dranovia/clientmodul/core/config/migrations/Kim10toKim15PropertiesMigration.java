/*
 * Renames KIM 1.0 configuration keys to their KIM 1.5 names without changing the input map.
 * migrate checks a fixed list of old keys, and for each one present it copies the value under the
 * new key and records the old key for deletion; both collections are returned in a
 * PropertyMigrationResult. General settings move under clientmodul.core.general, and connection
 * and context settings move under a connector prefix that uses the name standard.
 * parsePropertyKeyToNewKey is a separate old-to-new lookup through the static KEYMAP, which it
 * updates on each call with the given connector id.
 */
package de.garvatia.dranovia.clientmodul.core.config.migrations;

import de.garvatia.dranovia.clientmodul.core.dto.PropertyMigrationResult;

import jakarta.enterprise.context.ApplicationScoped;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This migration migrates properties from KIM 1.0 to KIM 1.5
 */
@ApplicationScoped
public class Kim10toKim15PropertiesMigration implements PropertyMigration {

    private static final Logger LOG = LoggerFactory.getLogger(Kim10toKim15PropertiesMigration.class);
    private static final String MIGRATED_CONNECTOR_NAME = "standard";

    /**
     * Static old-to-new key table, filled once by an anonymous HashMap subclass initializer and
     * shared by every instance. migrate does not read it and instead repeats these mappings as
     * string literals, so a renamed key must be changed in both places. The uri and tlsAuth
     * entries are added only by parsePropertyKeyToNewKey.
     */
    private static final HashMap<String, String> KEYMAP = new HashMap<>() {{
        put("clientmodul.core.konnektor.ntp.updateDelay", "clientmodul.core.general.konnektor.ntp.updateDelay");
        put("clientmodul.core.konnektor.certificates.cache.maxTtl", "clientmodul.core.general.konnektor.certificates.cache.maxTtl");
        put("clientmodul.core.konnektor.vzd.cache.maxTtl", "clientmodul.core.general.konnektor.vzd.cache.maxTtl");
        put("clientmodul.core.konnektor.dvd.cache.maxTtl", "clientmodul.core.general.konnektor.dvd.cache.maxTtl");
        put("clientmodul.core.konnektor.receive.timeout", "clientmodul.core.general.konnektor.receive.timeout");
        put("clientmodul.core.konnektor.connection.timeout", "clientmodul.core.general.konnektor.connection.timeout");
        put("clientmodul.core.konnektor.vzd.poolSize", "clientmodul.core.general.konnektor.vzd.poolSize");
        put("clientmodul.core.am.limits.maxTtl", "clientmodul.core.general.am.limits.maxTtl");
        put("clientmodul.core.kim.1_0.maxMailSize", "clientmodul.core.general.kim.1_0.maxMailSize");
    }};

    @Override
    public int order() {
        // Among the migrations shown this is the lowest value; the truststore, keystore and chain
        // migrations return 101, 102 and 111.
        return 100;
    }

    @Override
    public PropertyMigrationResult migrate(Map<String, String> props) {
        // New key/value pairs and old keys to drop are collected separately. props is only read
        // here, so the returned result is the only place these changes appear.
        final Map<String, String> migratedProps = new HashMap<>();
        final List<String> keysToDelete = new ArrayList<>();


        // Each block below follows the same pattern. A key is migrated only when it is present,
        // and its value is copied unchanged. A missing key adds nothing to either collection.
        if (props.containsKey("clientmodul.core.konnektor.ntp.updateDelay")) {
            LOG.info("Migrate property clientmodul.core.konnektor.ntp.updateDelay -> clientmodul.core.general.konnektor.ntp.updateDelay");
            migratedProps.put("clientmodul.core.general.konnektor.ntp.updateDelay", props.get("clientmodul.core.konnektor.ntp.updateDelay"));
            keysToDelete.add("clientmodul.core.konnektor.ntp.updateDelay");
        }

        if (props.containsKey("clientmodul.core.konnektor.certificates.cache.maxTtl")) {
            LOG.info("Migrate property clientmodul.core.konnektor.certificates.cache.maxTtl -> clientmodul.core.general.konnektor.certificates.cache.maxTtl");
            migratedProps.put("clientmodul.core.general.konnektor.certificates.cache.maxTtl", props.get("clientmodul.core.konnektor.certificates.cache.maxTtl"));
            keysToDelete.add("clientmodul.core.konnektor.certificates.cache.maxTtl");
        }

        if (props.containsKey("clientmodul.core.konnektor.vzd.cache.maxTtl")) {
            LOG.info("Migrate property clientmodul.core.konnektor.vzd.cache.maxTtl -> clientmodul.core.general.konnektor.vzd.cache.maxTtl");
            migratedProps.put("clientmodul.core.general.konnektor.vzd.cache.maxTtl", props.get("clientmodul.core.konnektor.vzd.cache.maxTtl"));
            keysToDelete.add("clientmodul.core.konnektor.vzd.cache.maxTtl");
        }

        if (props.containsKey("clientmodul.core.konnektor.dvd.cache.maxTtl")) {
            LOG.info("Migrate property clientmodul.core.konnektor.dvd.cache.maxTtl -> clientmodul.core.general.konnektor.dvd.cache.maxTtl");
            migratedProps.put("clientmodul.core.general.konnektor.dvd.cache.maxTtl", props.get("clientmodul.core.konnektor.dvd.cache.maxTtl"));
            keysToDelete.add("clientmodul.core.konnektor.dvd.cache.maxTtl");
        }

        if (props.containsKey("clientmodul.core.konnektor.receive.timeout")) {
            LOG.info("Migrate property clientmodul.core.konnektor.receive.timeout -> clientmodul.core.general.konnektor.receive.timeout");
            migratedProps.put("clientmodul.core.general.konnektor.receive.timeout", props.get("clientmodul.core.konnektor.receive.timeout"));
            keysToDelete.add("clientmodul.core.konnektor.receive.timeout");
        }

        if (props.containsKey("clientmodul.core.konnektor.connection.timeout")) {
            LOG.info("Migrate property clientmodul.core.konnektor.connection.timeout -> clientmodul.core.general.konnektor.connection.timeout");
            migratedProps.put("clientmodul.core.general.konnektor.connection.timeout", props.get("clientmodul.core.konnektor.connection.timeout"));
            keysToDelete.add("clientmodul.core.konnektor.connection.timeout");
        }

        if (props.containsKey("clientmodul.core.konnektor.vzd.poolSize")) {
            LOG.info("Migrate property clientmodul.core.konnektor.vzd.poolSize -> clientmodul.core.general.konnektor.vzd.poolSize");
            migratedProps.put("clientmodul.core.general.konnektor.vzd.poolSize", props.get("clientmodul.core.konnektor.vzd.poolSize"));
            keysToDelete.add("clientmodul.core.konnektor.vzd.poolSize");
        }

        // Unlike the other blocks, the ldaps port is migrated only when the new general key is not
        // already set. If that key is set, the existing value wins, and the old key is neither
        // copied nor scheduled for deletion, so it stays in the map.
        if (!props.containsKey("clientmodul.core.general.konnektor.vzd.ldaps.port") && props.containsKey("clientmodul.core.konnektor.vzd.ldaps.port")) {
            LOG.info("Migrate property clientmodul.core.konnektor.vzd.ldaps.port -> clientmodul.core.general.konnektor.vzd.ldaps.port");
            migratedProps.put("clientmodul.core.general.konnektor.vzd.ldaps.port", props.get("clientmodul.core.konnektor.vzd.ldaps.port"));
            keysToDelete.add("clientmodul.core.konnektor.vzd.ldaps.port");
        }

        // The am and kim keys move under clientmodul.core.general in the same way as the konnektor
        // settings above, with the rest of the key unchanged.
        if (props.containsKey("clientmodul.core.am.limits.maxTtl")) {
            LOG.info("Migrate property clientmodul.core.am.limits.maxTtl -> clientmodul.core.general.am.limits.maxTtl");
            migratedProps.put("clientmodul.core.general.am.limits.maxTtl", props.get("clientmodul.core.am.limits.maxTtl"));
            keysToDelete.add("clientmodul.core.am.limits.maxTtl");
        }

        if (props.containsKey("clientmodul.core.kim.1_0.maxMailSize")) {
            LOG.info("Migrate property clientmodul.core.kim.1_0.maxMailSize -> clientmodul.core.general.kim.1_0.maxMailSize");
            migratedProps.put("clientmodul.core.general.kim.1_0.maxMailSize", props.get("clientmodul.core.kim.1_0.maxMailSize"));
            keysToDelete.add("clientmodul.core.kim.1_0.maxMailSize");
        }

        // The connector URI goes to a per-connector key. For example,
        // {clientmodul.core.konnektor.uri=u} yields clientmodul.core.konnektor.standard.uri=u and
        // clientmodul.core.konnektor.standard.isStandardKonnektor=true, and the old uri key is
        // scheduled for deletion.
        if (props.containsKey("clientmodul.core.konnektor.uri")) {
            LOG.info("Migrate property clientmodul.core.konnektor.uri -> clientmodul.core.konnektor." + MIGRATED_CONNECTOR_NAME + ".uri");
            migratedProps.put("clientmodul.core.konnektor." + MIGRATED_CONNECTOR_NAME + ".uri", props.get("clientmodul.core.konnektor.uri"));
            keysToDelete.add("clientmodul.core.konnektor.uri");

            LOG.info("Add new Property clientmodul.core.konnektor." + MIGRATED_CONNECTOR_NAME + ".isStandardKonnektor");
            // The isStandardKonnektor flag is written only inside this branch. It is therefore
            // absent when the old uri key is absent, even if the context or tlsAuth keys below are
            // migrated.
            migratedProps.put("clientmodul.core.konnektor." + MIGRATED_CONNECTOR_NAME + ".isStandardKonnektor", "true");
        }

        // The four context ids and tlsAuth move to the same standard prefix as the URI, and each
        // is migrated independently of the others.
        if (props.containsKey("clientmodul.core.konnektor.context.clientSystemId")) {
            LOG.info("Migrate property clientmodul.core.konnektor.context.clientSystemId -> " +
                    "clientmodul.core.konnektor." + MIGRATED_CONNECTOR_NAME + ".context.clientSystemId");
            migratedProps.put("clientmodul.core.konnektor." + MIGRATED_CONNECTOR_NAME + ".context.clientSystemId",
                    props.get("clientmodul.core.konnektor.context.clientSystemId"));
            keysToDelete.add("clientmodul.core.konnektor.context.clientSystemId");
        }

        if (props.containsKey("clientmodul.core.konnektor.context.workplaceId")) {
            LOG.info("Migrate property clientmodul.core.konnektor.context.workplaceId -> " +
                    "clientmodul.core.konnektor." + MIGRATED_CONNECTOR_NAME + ".context.workplaceId");
            migratedProps.put("clientmodul.core.konnektor." + MIGRATED_CONNECTOR_NAME + ".context.workplaceId",
                    props.get("clientmodul.core.konnektor.context.workplaceId"));
            keysToDelete.add("clientmodul.core.konnektor.context.workplaceId");
        }

        if (props.containsKey("clientmodul.core.konnektor.context.mandantId")) {
            LOG.info("Migrate property clientmodul.core.konnektor.context.mandantId -> " +
                    "clientmodul.core.konnektor." + MIGRATED_CONNECTOR_NAME + ".context.mandantId");
            migratedProps.put("clientmodul.core.konnektor." + MIGRATED_CONNECTOR_NAME + ".context.mandantId",
                    props.get("clientmodul.core.konnektor.context.mandantId"));
            keysToDelete.add("clientmodul.core.konnektor.context.mandantId");
        }

        if (props.containsKey("clientmodul.core.konnektor.context.userId")) {
            LOG.info("Migrate property clientmodul.core.konnektor.context.userId -> " +
                    "clientmodul.core.konnektor." + MIGRATED_CONNECTOR_NAME + ".context.userId");
            migratedProps.put("clientmodul.core.konnektor." + MIGRATED_CONNECTOR_NAME + ".context.userId",
                    props.get("clientmodul.core.konnektor.context.userId"));
            keysToDelete.add("clientmodul.core.konnektor.context.userId");
        }

        if (props.containsKey("clientmodul.core.konnektor.tlsAuth")) {
            LOG.info("Migrate property clientmodul.core.konnektor.tlsAuth -> " +
                    "clientmodul.core.konnektor." + MIGRATED_CONNECTOR_NAME + ".tlsAuth");
            migratedProps.put("clientmodul.core.konnektor." + MIGRATED_CONNECTOR_NAME + ".tlsAuth",
                    props.get("clientmodul.core.konnektor.tlsAuth"));
            keysToDelete.add("clientmodul.core.konnektor.tlsAuth");
        }

        // keysToDelete keeps the order in which the blocks ran, while migratedProps is a plain
        // HashMap with no defined order.
        return new PropertyMigrationResult(keysToDelete, migratedProps);
    }

    /**
     * Puts the uri and tlsAuth mappings for the given connector id into the shared KEYMAP, then
     * looks up propertyKey. For example, with id k2, clientmodul.core.konnektor.uri maps to
     * clientmodul.core.konnektor.k2.uri, and a later call with another id replaces both entries.
     * Keys not in the map, such as the context ids or the ldaps port, return null.
     */
    public String parsePropertyKeyToNewKey(String propertyKey, String standardKonnektorId) {
        KEYMAP.put("clientmodul.core.konnektor.uri", "clientmodul.core.konnektor." + standardKonnektorId + ".uri");
        KEYMAP.put("clientmodul.core.konnektor.tlsAuth", "clientmodul.core.konnektor." + standardKonnektorId + ".tlsAuth");

        return KEYMAP.get(propertyKey);
    }
}
