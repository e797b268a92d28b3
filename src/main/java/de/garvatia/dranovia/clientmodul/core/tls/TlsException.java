package de.garvatia.dranovia.clientmodul.core.tls;

/**
 * Fehler bei der Verwaltung von Key- und Truststore oder beim Laden von TLS-Zertifikaten.
 */
public class TlsException extends RuntimeException {

    public TlsException(String message) {
        super(message);
    }

    public TlsException(String message, Throwable cause) {
        super(message, cause);
    }
}
