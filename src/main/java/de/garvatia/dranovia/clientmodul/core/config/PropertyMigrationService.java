/*
 * Contract that takes a map of old properties and returns a migration result.
 */
package de.garvatia.dranovia.clientmodul.core.config;

import de.garvatia.dranovia.clientmodul.core.dto.PropertyMigrationResult;

import java.util.Map;

public interface PropertyMigrationService {

    PropertyMigrationResult migrateProperties(Map<String, String> oldProperties);

}
