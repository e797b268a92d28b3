package de.garvatia.dranovia.clientmodul.core.vzd;

import de.garvatia.dranovia.clientmodul.core.exception.CMErrorKey;
import de.garvatia.dranovia.clientmodul.core.exception.CMException;

/**
 * Exception, die im Fehlerfall von VZD Services geworfen wird.
 * 
 */
public class DirectoryServiceException extends CMException {

    /**
     * Erzeugt eine CMException für den VZD, wenn ein Fehler bei der Anfrage auftritt.
     *
     * @param msg Meldung
     */
    public DirectoryServiceException(String msg) {
        // Every instance carries VZD_ERROR, so connection failures and non-unique addresses differ
        // only in message and cause.
        super(CMErrorKey.VZD_ERROR, msg);
    }

    /**
     * Erzeugt eine CMException für den VZD, wenn ein Fehler bei der Anfrage auftritt.
     *
     * @param msg Meldung
     * @param cause Ursache der Exception
     */
    public DirectoryServiceException(String msg, Throwable cause) {
        super(CMErrorKey.VZD_ERROR, msg, cause);
    }
}
