package de.garvatia.dranovia.clientmodul.core.config;

/**
 * Protocol configuration properties.
 */
public interface ProtocolConfigurationService {
}
