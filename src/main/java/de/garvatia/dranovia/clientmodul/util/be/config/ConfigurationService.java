/*
 * Contract for asking whether a configuration key exists and whether a value for it is acceptable.
 */
package de.garvatia.dranovia.clientmodul.util.be.config;

public interface ConfigurationService {

    boolean isKnownProperty(String propertyKey);

    boolean isValidProperty(String propertyKey, String propertyValue);
}
