package de.garvatia.dranovia.clientmodul.proxy.util;

/**
 * The login name given by the mail client cannot be parsed into its parts.
 */
public class InvalidUsernameException extends RuntimeException {

    public InvalidUsernameException(String message) {
        super(message);
    }

    public InvalidUsernameException(String message, Throwable cause) {
        super(message, cause);
    }
}
