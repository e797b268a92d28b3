/*
 * Checked exception whose German message embeds the e-mail address that could not be found.
 */
package de.garvatia.dranovia.clientmodul.core.vzd;

public class EmailNotFoundInVzdException extends Exception {
    public EmailNotFoundInVzdException(String emailAddress) {
        super(String.format("Die E-Mail-Adresse %s konnte im VZD nicht gefunden werden", emailAddress));
    }
}
