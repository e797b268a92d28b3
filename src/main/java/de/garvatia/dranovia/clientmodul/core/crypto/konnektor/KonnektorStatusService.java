package de.garvatia.dranovia.clientmodul.core.crypto.konnektor;

/**
 * Both checks address the Konnektor by URL, not by KonnektorContext.
 */
public interface KonnektorStatusService {

    boolean isCompatible(String konnektorUrl);

    boolean isAccessible(String konnektorUrl);
}
