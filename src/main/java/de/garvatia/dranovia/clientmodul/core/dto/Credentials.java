/*
 * Mutable pair of username and password. The no-argument constructor leaves both null until the
 * setters run, while the two-argument constructor sets both at once.
 */
package de.garvatia.dranovia.clientmodul.core.dto;

/**
 * Benutzername und Passwort, z.B. für die Anmeldung am Konnektor oder den API-Benutzer.
 */
public class Credentials {

    private String username;
    private String password;

    public Credentials() {
    }

    public Credentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
