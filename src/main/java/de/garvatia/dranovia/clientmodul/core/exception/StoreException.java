/*
 * CMException subtype for store failures, with constructors taking the key alone, key and message,
 * or key, message and cause. StoreExceptionMapper chooses the HTTP status from the key.
 */
package de.garvatia.dranovia.clientmodul.core.exception;

public class StoreException extends CMException {
    public StoreException(CMErrorKey errorKey) {
        super(errorKey);
    }

    public StoreException(final CMErrorKey errorKey,
                          final String message,
                          final Throwable cause) {
        super(errorKey, message, cause);
    }

    public StoreException(final CMErrorKey errorKey,
                          final String message) {
        super(errorKey, message);
    }
}
