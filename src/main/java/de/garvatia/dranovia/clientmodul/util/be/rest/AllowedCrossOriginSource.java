/*
 * Contract that exposes one source string through getSource, for cross-origin configuration.
 */
package de.garvatia.dranovia.clientmodul.util.be.rest;

public interface AllowedCrossOriginSource {

  String getSource();
}
