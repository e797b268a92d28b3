/*
 * Plain bean holding a user name and a password. The @Schema annotations only describe the fields
 * for the OpenAPI document and do not change how the object is read or written.
 */
package de.garvatia.dranovia.clientmodul.core.config.dto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Benutzername und Passwort
 */
@Schema(name = "Credential", description = "Benutzername und Passwort")
public class Credential {

    @Schema(description = "Benutzername")
    private String username;
    @Schema(description = "Passwort")
    private String password;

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
