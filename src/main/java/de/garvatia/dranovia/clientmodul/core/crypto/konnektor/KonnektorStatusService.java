package de.garvatia.dranovia.clientmodul.core.crypto.konnektor;

/**
 * Both checks address the Konnektor by id, not by KonnektorContext.
 */
public interface KonnektorStatusService {

    boolean isCompatible(String konnektorId);

    boolean isAccessible(String konnektorId);
}
