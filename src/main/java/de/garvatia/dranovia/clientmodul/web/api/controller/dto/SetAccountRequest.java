/*
 * Holds the settings for one account sent in an API request: the e-mail username, which the schema
 * marks required, plus an optional password, message retention time and kim+ version.
 */
package de.garvatia.dranovia.clientmodul.web.api.controller.dto;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "SetAccountRequest", description = "Einstellungen eines Accounts")
public class SetAccountRequest {

    @Schema(description = "Account E-Mail-Adresse", required = true)
    private String username;

    @Schema(description = "Passwort des Accounts")
    private String password;

    /**
     * An Integer so that an omitted value stays null; no range or unit is checked in this class.
     */
    @Schema(description = "Aufbewahrungsdauer der Nachrichten")
    private Integer dataTimeToLive;

    @Schema(description = "kim+ Version")
    private String kimVersion;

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

    public Integer getDataTimeToLive() {
        return dataTimeToLive;
    }

    public void setDataTimeToLive(Integer dataTimeToLive) {
        this.dataTimeToLive = dataTimeToLive;
    }

    public String getKimVersion() {
        return kimVersion;
    }

    public void setKimVersion(String kimVersion) {
        this.kimVersion = kimVersion;
    }
}
