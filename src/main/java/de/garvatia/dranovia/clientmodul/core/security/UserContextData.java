/*
 * Holds one user's session values. The JWT and the password are kept as Base64-encoded byte arrays
 * and decoded back to strings on each get, while the other fields are plain strings.
 */
package de.garvatia.dranovia.clientmodul.core.security;

import java.util.Base64;

public class UserContextData {

    private String ipAddress;
    private byte[] jwt;
    private String email;
    private String konnektorId;
    private String cardHandle;
    private byte[] password;

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getJwt() {
        // A null field returns null; otherwise the stored bytes are Base64-decoded and turned into
        // a String with the platform default charset, matching what the setter encoded.
        return jwt == null ? null : new String(Base64.getDecoder().decode(jwt));
    }

    public void setJwt(String jwt) {
        // Null is stored as null; otherwise "abc", for example, is kept as the bytes of "YWJj".
        this.jwt = jwt == null ? null : Base64.getEncoder().encode(jwt.getBytes());
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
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

    public String getPassword() {
        return password == null ? null : new String(Base64.getDecoder().decode(password));
    }

    public void setPassword(String password) {
        this.password = password == null ? null : Base64.getEncoder().encode(password.getBytes());
    }

}
