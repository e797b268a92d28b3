package de.garvatia.dranovia.clientmodul.core.config.dto;

/**
 * Typ der Authentifizierung.
 */
public enum AuthType {
    /**
     * Authentifizierung über X.509-Zertifikat
     */
    CERTIFICATE,
    /**
     * Authentifizierung über Benutzername/Passwort
     */
    PASSWORD,
    /**
     * keine Änderung
     */
    NO_CHANGE,
    /**
     * keine
     */
    NONE
}
