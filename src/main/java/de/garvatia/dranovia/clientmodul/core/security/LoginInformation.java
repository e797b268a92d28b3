/*
 * Mutable snapshot of login state: whether a JWT is present, the Konnektor id, the card handle and
 * the username. It holds no logic, so jwtAvailable stays false and the strings stay null until a
 * caller sets them.
 */
package de.garvatia.dranovia.clientmodul.core.security;

public class LoginInformation {

    private boolean jwtAvailable;
    private String konnektorId;
    private String cardHandle;
    private String username;

    public boolean isJwtAvailable() {
        return jwtAvailable;
    }

    public void setJwtAvailable(boolean jwtAvailable) {
        this.jwtAvailable = jwtAvailable;
    }

    public String getKonnektorId() {
        return konnektorId;
    }

    public void setKonnektorId(String konnektorId) {
        this.konnektorId = konnektorId;
    }

    public String getCardHandle() {
        return cardHandle;
    }

    public void setCardHandle(String cardHandle) {
        this.cardHandle = cardHandle;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
