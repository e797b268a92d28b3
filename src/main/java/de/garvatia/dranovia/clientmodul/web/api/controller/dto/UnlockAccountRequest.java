/*
 * Carries what unlocking an account takes: the e-mail username, a new password and its repetition,
 * all three marked required in the API schema.
 */
package de.garvatia.dranovia.clientmodul.web.api.controller.dto;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "UnlockAccountRequest", description = "Informationen, die für das Entsperren eines Accounts gebraucht werden")
public class UnlockAccountRequest {

    @Schema(description = "Account E-Mail-Adresse", required = true)
    private String username;

    @Schema(description = "Neues Passwort", required = true)
    private String password;

    /**
     * Only stored here; nothing in this class compares it with the password field.
     */
    @Schema(description = "Bestätigung des neuen Passworts", required = true)
    private String confirmPassword;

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

    public String getConfirmPassword() {
        return confirmPassword;
    }

    public void setConfirmPassword(String confirmPassword) {
        this.confirmPassword = confirmPassword;
    }
}
