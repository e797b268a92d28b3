/*
 * Base event that carries the list of changed configuration properties, with helpers that check
 * whether given property names occur in that list.
 */
package de.garvatia.dranovia.clientmodul.core.config;

import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class AbstractConfigPropertiesChangedEvent {

    protected final List<PropertyChange> propertyChanges;

    public AbstractConfigPropertiesChangedEvent(List<PropertyChange> propertyChanges) {
        this.propertyChanges = propertyChanges;
    }

    public List<PropertyChange> getPropertyChanges() {
        return propertyChanges;
    }

    /**
     * Exact, case-sensitive match; it throws if any change has a null name, because equals is
     * called on that name.
     */
    public boolean containsProperty(String name) {
        return propertyChanges
            .stream()
            .map(PropertyChange::getName)
            .anyMatch(propName -> propName.equals(name));
    }

    /**
     * True when at least one change name is contained in names; an empty change list or an empty
     * names list gives false.
     */
    public boolean containsAnyProperty(List<String> names) {
        return propertyChanges
            .stream()
            .map(PropertyChange::getName)
            .anyMatch(names::contains);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
            .append("propertyChanges", propertyChanges)
            .toString();
    }
}
