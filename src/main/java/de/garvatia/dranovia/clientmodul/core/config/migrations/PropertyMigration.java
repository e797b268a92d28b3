package de.garvatia.dranovia.clientmodul.core.config.migrations;

import de.garvatia.dranovia.clientmodul.core.dto.PropertyMigrationResult;

import java.util.Map;

/**
 * A migration step. It returns the keys to delete and the properties to add instead of editing the
 * map, and order() ranks it among the other steps.
 */
public interface PropertyMigration {

    /**
     * the order of the migration
     */
    int order();

    /**
     * executes the migration.
     */
    PropertyMigrationResult migrate(Map<String, String> props);
}
