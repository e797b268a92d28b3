package de.garvatia.dranovia.clientmodul.core.exception;

/**
 * Exeption des Protocol/Logging
 */
public class ProtocolConfigurationException extends CMException {
    /**
     * Konstructor
     * @param message Ausgabetext
     */
    public ProtocolConfigurationException(String message) {
        // Every logging configuration error maps to CM_LOGGING_ERROR, which is prefixed to the
        // message.
        super(CMErrorKey.CM_LOGGING_ERROR,message);
    }

    /**
     * Konstruktor mit cause
     * @param message text
     * @param cause cause
     */
    public ProtocolConfigurationException(String message, Throwable cause) {
        super(CMErrorKey.CM_LOGGING_ERROR,message, cause);
    }
}
