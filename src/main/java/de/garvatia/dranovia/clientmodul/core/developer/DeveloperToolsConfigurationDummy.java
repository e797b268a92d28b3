/*
 * Application-scoped bean that implements the configuration interface and adds no members of its
 * own.
 */
package de.garvatia.dranovia.clientmodul.core.developer;

import jakarta.enterprise.context.ApplicationScoped;

@ApplicationScoped
public class DeveloperToolsConfigurationDummy implements DeveloperToolsConfiguration {
}
