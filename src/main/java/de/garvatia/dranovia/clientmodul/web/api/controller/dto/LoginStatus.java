/*
 * Reports the admin-module login state: whether a JWT was already generated in the backend, plus
 * the username, konnektor id and card handle in use. It is built either from a LoginInformation
 * through of() or through its constructors and setters.
 */
package de.garvatia.dranovia.clientmodul.web.api.controller.dto;

import de.garvatia.dranovia.clientmodul.core.security.LoginInformation;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * POJO that represents a status of the login.
 */
@Schema(name = "LoginStatus", description = "Status des Logins für das Adminmodul")
public class LoginStatus {
    /**
     * Primitive boolean, so an instance created with the no-arg constructor reports false until
     * set.
     */
    @Schema(description = "Ist bereits ein JWT in Backend generiert worden", required = true)
    private boolean jwtAvailable;

    @Schema(description = "Account für das Arbeiten mit dem Adminmodul")
    private String username;

    @Schema(description = "Die Konnektor-ID für das Arbeiten mit dem Adminmodul")
    private String konnektorId;

    @Schema(description = "Card-Handle für das Arbeiten mit dem Adminmodul")
    private String cardHandle;

    /**
     * Left empty on purpose for frameworks that instantiate first and then call the setters.
     */
    public LoginStatus() {
    }

    /**
     * Argument order is jwtAvailable, username, konnektorId, cardHandle; the three strings share
     * one type, so swapped arguments would still compile.
     */
    public LoginStatus(boolean jwtAvailable, String username, String konnektorId, String cardHandle) {
        this.jwtAvailable = jwtAvailable;
        this.username=username;
        this.konnektorId = konnektorId;
        this.cardHandle = cardHandle;
    }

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

    /**
     * Copies the same four values from the login information through the setters; a null argument
     * throws NullPointerException at the first getter call.
     */
    public static LoginStatus of(LoginInformation info) {
        LoginStatus status = new LoginStatus();
        status.setUsername(info.getUsername());
        status.setJwtAvailable(info.isJwtAvailable());
        status.setKonnektorId(info.getKonnektorId());
        status.setCardHandle(info.getCardHandle());
        return status;
    }
}
