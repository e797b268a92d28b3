package de.garvatia.dranovia.clientmodul.core.crypto.konnektor;

/**
 * Enum representing the status of the Konnektor.
 */
public enum KonnektorStatus {

    CONNECTED,
    DISCONNECTED,
    /**
     * UNCHECKED is returned when no status has been recorded for the Konnektor id.
     */
    UNCHECKED
}
