/*
 * Concrete property-change event that passes its change list straight to the base class.
 */
package de.garvatia.dranovia.clientmodul.core.config;

import java.util.List;

public class ConfigChangeEvent extends AbstractConfigPropertiesChangedEvent {

  public ConfigChangeEvent(List<PropertyChange> propertyChanges) {
    super(propertyChanges);
  }
}
