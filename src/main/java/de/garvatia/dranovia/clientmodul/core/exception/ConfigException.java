package de.garvatia.dranovia.clientmodul.core.exception;

/**
 * Fehler beim Lesen, Prüfen oder Speichern der Konfiguration.
 */
public class ConfigException extends RuntimeException {

    public ConfigException(String message) {
        super(message);
    }

    public ConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
