/*
 * Implements the ConfigurationService checks on top of a map from property key to parsing
 * function, which subclasses fill. A key is known exactly when it has an entry in that map. A
 * value is valid when the key's function returns without throwing. parse runs the same function
 * and hands back its result with an unchecked cast to whatever type the caller expects.
 */
package de.garvatia.dranovia.clientmodul.util.be.config;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public abstract class AbstractConfigurationServiceImpl implements ConfigurationService {

    // Parsing function per known property key
    protected final Map<String, Function<String, ?>> parsingFunctions = new HashMap<>();

    @Override
    public boolean isKnownProperty(String propertyKey) {
        return parsingFunctions.containsKey(propertyKey);
    }

    @Override
    public boolean isValidProperty(String propertyKey, String propertyValue) {
        if (!isKnownProperty(propertyKey)) {
            return false;
        }
        try {
            // The parsed result is discarded; any exception the parsing function throws simply
            // marks the value as invalid.
            this.parse(propertyKey, propertyValue);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }


    @SuppressWarnings("unchecked")
    protected <T> T parse(String key, String value) {
        if (!isKnownProperty(key)) {
            throw new IllegalArgumentException("Property not known");
        }
        // Because the cast is unchecked, asking for the wrong type fails with ClassCastException
        // only where the caller uses the result.
        return (T) parsingFunctions.get(key).apply(value);
    }

}
