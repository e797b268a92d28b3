/*
 * Contract that exposes one header string through getHeader, for cross-origin configuration.
 */
package de.garvatia.dranovia.clientmodul.util.be.rest;

public interface AllowedCrossOriginHeader {

  String getHeader();
}
