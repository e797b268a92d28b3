package de.garvatia.dranovia.clientmodul.core.mail;

import de.garvatia.dranovia.clientmodul.core.dto.KonnektorContext;

/**
 * Anmeldedaten einer Mail-Client-Sitzung: KIM-Adresse und Passwort beim Fachdienst, der
 * Konnektorkontext aus dem Benutzernamen und der Mailserver des Fachdienstes, an den die Sitzung
 * weitergereicht wird.
 */
public class LoginContext {

    private String username;
    private String password;
    private KonnektorContext konnektorContext;
    private String remoteHost;
    private int remotePort;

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

    /**
     * Drops the password once the session no longer needs it, e.g. when the client disconnects.
     */
    public void disposePassword() {
        this.password = null;
    }

    public KonnektorContext getKonnektorContext() {
        return konnektorContext;
    }

    public void setKonnektorContext(KonnektorContext konnektorContext) {
        this.konnektorContext = konnektorContext;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }
}
