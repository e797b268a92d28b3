/*
 * Holds a recipient email address, lower-cased on construction with German locale rules but not by
 * setEmail.
 */
package de.garvatia.dranovia.clientmodul.core.dto;

import java.util.Locale;

public class Recipient {

    private String email;

    public Recipient(String mail) {
        this.email = mail.toLowerCase(Locale.GERMAN);
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }


}
