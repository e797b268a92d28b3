/*
 * Read-only pair of a property name and its current value, filled once through the constructor.
 */
package de.garvatia.dranovia.clientmodul.core.config.dto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Config Property mit Namen und Wert
 */
@Schema(name = "PropertyEntry", description = "Config Property, bestehend aus propertyKey und propertyValue")
public class PropertyEntry {

    @Schema(description = "Name des Properties")
    private String propertyKey;
    @Schema(description = "Derzeitiger Wert des Properties")
    private String propertyValue;

    /**
     * There are no setters and no default constructor, so Jackson can write this object but cannot
     * read it back without extra configuration.
     */
    public PropertyEntry(String propertyKey, String propertyValue) {
        this.propertyKey = propertyKey;
        this.propertyValue = propertyValue;
    }

    public String getPropertyKey() {
        return propertyKey;
    }

    public String getPropertyValue() {
        return propertyValue;
    }
}
