/*
 * CMException subtype for REST server failures that passes an error key, message and cause
 * unchanged to its superclass.
 */
package de.garvatia.dranovia.clientmodul.core.exception;

public class RestServerException extends CMException {
    public RestServerException(final CMErrorKey cmErrorKey,
                               final String message,
                               final Throwable cause) {
        super(cmErrorKey, message, cause);

    }
}
