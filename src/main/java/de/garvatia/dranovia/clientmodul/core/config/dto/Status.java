package de.garvatia.dranovia.clientmodul.core.config.dto;

/**
 * Mögliche Status, die in einer {@link KonnektorStatusResponse} zurückgemeldet werden können.
 */
public enum Status {

    /**
     * OK, die Verbindung zum Konnektor kann ordnungsgemäß hergestellt werden.
     */
    OK,

    /**
     * Keine Verbindung zum Konnektor,<br> da die PTV-Version des Konnektors nicht zum Clientmodul passt.
     */
    WRONG_VERSION,

    /**
     * Die Verbindung zum Konnektor ist nicht möglich.
     */
    FAILED
}
