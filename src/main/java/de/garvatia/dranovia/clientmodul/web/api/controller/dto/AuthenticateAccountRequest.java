/*
 * Carries the e-mail username and password of a login request as a plain mutable bean; the Schema
 * annotations only document the JSON model and mark both fields required.
 */
package de.garvatia.dranovia.clientmodul.web.api.controller.dto;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "AuthenticateAccountRequest", description = "Zugangsdaten für den Login per Mailaccount")
public class AuthenticateAccountRequest {

    /**
     * Required in the schema only; nothing in this class rejects a null or empty value.
     */
    @Schema(description = "Account E-Mail-Adresse", required = true)
    private String username;

    @Schema(description = "Passwort des Accounts", required = true)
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
