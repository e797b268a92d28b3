/*
 * ConfigChangeEvent subtype adding only a distinct type that listeners can select on.
 */
package de.garvatia.dranovia.clientmodul.core.config;

import java.util.List;

public class AuthenticationServiceEndpointChangedEvent extends ConfigChangeEvent{

  public AuthenticationServiceEndpointChangedEvent(List<PropertyChange> propertyChanges) {
    super(propertyChanges);
  }
}
