/*
 * Every instance is tagged with CMErrorKey.DSN_ERROR. The two constructors differ only in whether
 * a cause is passed on to CMException.
 */
package de.garvatia.dranovia.clientmodul.core.mail.dsn;

import de.garvatia.dranovia.clientmodul.core.exception.CMErrorKey;
import de.garvatia.dranovia.clientmodul.core.exception.CMException;

public class DsnException extends CMException {

    public DsnException(String message) {
        super(CMErrorKey.DSN_ERROR, message);
    }

    public DsnException(String message, Throwable cause) {
        super(CMErrorKey.DSN_ERROR, message, cause);
    }
}
