/*
 * Logout request body with a single optional flag.
 */
package de.garvatia.dranovia.clientmodul.web.api.controller.dto;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "LogoutRequest", description = "Request mit Flags für den Logout")
public class LogoutRequest {

    /**
     * Object-typed, so a request that leaves the flag out sends null rather than false, and code
     * reading it has to handle null.
     */
    @Schema(description = "Flag, ob auch der JWT und Konnektor-ID sowie CardHandle gelöscht werden sollen", required = false)
    private Boolean clearToken;

    public Boolean getClearToken() {
        return clearToken;
    }

    public void setClearToken(Boolean clearToken) {
        this.clearToken = clearToken;
    }

}
