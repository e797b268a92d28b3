/*
 * Pairs a list of old property keys with a map of migrated property keys to values; both are
 * stored as the references passed in.
 */
package de.garvatia.dranovia.clientmodul.core.dto;

import java.util.List;
import java.util.Map;

public class PropertyMigrationResult {

    private final List<String>         oldKeys;
    private final Map<String, String>  migratedProperties;

    public PropertyMigrationResult(List<String> oldKeys, Map<String, String> migratedProperties) {
        this.oldKeys            = oldKeys;
        this.migratedProperties = migratedProperties;
    }

    public List<String> getOldKeys() {
        return this.oldKeys;
    }

    public Map<String, String> getMigratedProperties() {
        return this.migratedProperties;
    }
}
