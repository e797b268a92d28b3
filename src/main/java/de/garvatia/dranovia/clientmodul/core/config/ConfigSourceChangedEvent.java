/*
 * Separate concrete event type over the same changed-property list as its base.
 */
package de.garvatia.dranovia.clientmodul.core.config;

import java.util.List;

public class ConfigSourceChangedEvent extends AbstractConfigPropertiesChangedEvent {

  public ConfigSourceChangedEvent(List<PropertyChange> propertyChanges) {
    super(propertyChanges);
  }
}
