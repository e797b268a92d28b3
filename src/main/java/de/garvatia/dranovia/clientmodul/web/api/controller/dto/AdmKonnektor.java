/*
 * Describes one configured konnektor for the admin API. The identity values mandant, client
 * system, workplace, user and konnektor id are copied from a KonnektorContext and fixed. The
 * default flag and host can still be changed through setters after creation.
 */
package de.garvatia.dranovia.clientmodul.web.api.controller.dto;

import de.garvatia.dranovia.clientmodul.core.dto.KonnektorContext;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * POJO that represents a Konnektor.
 */
@Schema(name = "AdmKonnektor", description = "POJO that represents a Konnektor.")
public class AdmKonnektor {
    private final String mandantId;
    private final String clientSystemId;
    private final String workplaceId;
    private final String userId;
    /**
     * The initial false is always overwritten by the public constructor, so passing null there
     * leaves this field null.
     */
    private Boolean isDefault = false;
    private String host;

    @Schema(required = true)
    private final String konnektorId;

    /**
     * Private, so instances can only be created through the context-based constructor below.
     */
    private AdmKonnektor(String mandantId, String clientSystemId, String workplaceId, String userId, String konnektorId) {
        this.mandantId = mandantId;
        this.clientSystemId = clientSystemId;
        this.workplaceId = workplaceId;
        this.userId = userId;
        this.konnektorId = konnektorId;
    }

    public AdmKonnektor(KonnektorContext ctx, Boolean isDefault, String host) {
        // Reads all five identity values from the context first; a null context throws
        // NullPointerException before the flag and host are set.
        this(ctx.getMandantId(), ctx.getClientSystemId(), ctx.getWorkplaceId(), ctx.getUserId(), ctx.getKonnektorId());
        this.isDefault = isDefault;
        this.host = host;
    }

    public String getUserId() {
        return userId;
    }

    public String getWorkplaceId() {
        return workplaceId;
    }

    public String getClientSystemId() {
        return clientSystemId;
    }

    public String getMandantId() {
        return mandantId;
    }

    public String getKonnektorId() {
        return konnektorId;
    }

    /**
     * Returns the boxed flag, which is null when null was passed to the constructor or setter.
     */
    public Boolean getDefault() {
        return isDefault;
    }

    public void setDefault(Boolean aDefault) {
        isDefault = aDefault;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }
}
