/*
 * Runs every injected PropertyMigration bean against the same property map and combines what they
 * return into one PropertyMigrationResult. Migrations run in ascending order() sequence. Each one
 * receives the unchanged input map, so none sees the output of an earlier one. Old keys from all
 * migrations are appended to one list, and migrated properties are merged into one map.
 */
package de.garvatia.dranovia.clientmodul.core.config;

import de.garvatia.dranovia.clientmodul.core.config.migrations.PropertyMigration;
import de.garvatia.dranovia.clientmodul.core.dto.PropertyMigrationResult;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.Any;
import jakarta.enterprise.inject.Instance;
import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class PropertyMigrationServiceImpl implements PropertyMigrationService {
	private static final Logger LOG = LoggerFactory.getLogger(PropertyMigrationServiceImpl.class);

	@Inject
	@Any
	private Instance<PropertyMigration> migrations;

    @Override
	public PropertyMigrationResult migrateProperties(Map<String, String> props) {
        LogTool.logOperation(LogTool.LogSeverity.INFO,"Starte Migration/Check der Properties");

		List<String> keysToDelete = new ArrayList<>();
		Map<String, String> migratedProps = new HashMap<>();
		// The sort order also decides conflicts: if two migrations return the same key, putAll
		// keeps the value from the one with the higher order().
		for (PropertyMigration migration : migrations.stream().sorted(Comparator.comparing(o -> o.order())).collect(Collectors.toList())) {
			LOG.debug("Starte Migration {}", migration.getClass().getName());
			PropertyMigrationResult result = migration.migrate(props);

			// Keys are appended without removing duplicates, so a key reported by two migrations
			// appears twice in the result.
			keysToDelete.addAll(result.getOldKeys());
			migratedProps.putAll(result.getMigratedProperties());

			LOG.debug("Migration der Properties durch {} fertiggestellt", migration.getClass().getName());
		}

		return new PropertyMigrationResult(keysToDelete, migratedProps);
	}
}
