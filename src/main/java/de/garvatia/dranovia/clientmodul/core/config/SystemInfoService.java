/*
 * Contract supplying a system identifier and the application directory as strings.
 */
package de.garvatia.dranovia.clientmodul.core.config;

public interface SystemInfoService {

    String getSystemIdentifier();

    String getApplicationDirectory();
}
