package de.garvatia.dranovia.clientmodul.core.config;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Eine geänderte Konfigurationseigenschaft mit altem und neuem Wert. Ein neu angelegtes Property
 * hat den alten Wert null.
 */
public class PropertyChange {

    private final String name;
    private final String oldValue;
    private final String newValue;

    public PropertyChange(String name, String oldValue, String newValue) {
        this.name = name;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getName() {
        return name;
    }

    /**
     * Used when a change event is printed with its list of changes.
     */
    @Override
    public String toString() {
        return new ToStringBuilder(this)
            .append("name", name)
            .append("oldValue", oldValue)
            .append("newValue", newValue)
            .toString();
    }
}
