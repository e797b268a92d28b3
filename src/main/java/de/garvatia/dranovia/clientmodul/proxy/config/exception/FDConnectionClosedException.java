/*
 * Unchecked exception that carries another throwable as its cause.
 */
package de.garvatia.dranovia.clientmodul.proxy.config.exception;

public class FDConnectionClosedException extends RuntimeException {
    public FDConnectionClosedException(Throwable ex) {
        super(ex);
    }
}
