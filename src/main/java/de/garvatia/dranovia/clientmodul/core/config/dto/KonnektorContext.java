/*
 * Call context of a connector, made of four string identifiers for user, mandant, workplace and
 * client system, and held in a KonnektorConfiguration under ctx. The schema marks all four as
 * required, yet the class has only the implicit constructor and plain setters. Each field
 * therefore stays null until it is set, and no value is checked.
 */
package de.garvatia.dranovia.clientmodul.core.config.dto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Aufrufkontext eines Konnektors.
 */
@Schema(name = "KonnektorContext", title = "KonnektorContext", description = "Aufrufkontext des Konnektors")
public class KonnektorContext {

    @Schema(description = "User-ID", required = true)
    private String contextUserId;
    @Schema(description = "Mandant-ID", required = true)
    private String contextMandantId;
    @Schema(description = "Arbeitsplatz-ID", required = true)
    private String contextWorkplaceId;
    @Schema(description = "Clientsystem-ID", required = true)
    private String contextClientId;

    /**
     * Each getter returns the field as stored, so an unset ID comes back as null rather than as an
     * empty string.
     */
    public String getContextUserId() {
        return contextUserId;
    }

    public void setContextUserId(String contextUserId) {
        this.contextUserId = contextUserId;
    }

    public String getContextMandantId() {
        return contextMandantId;
    }

    public void setContextMandantId(String contextMandantId) {
        this.contextMandantId = contextMandantId;
    }

    public String getContextWorkplaceId() {
        return contextWorkplaceId;
    }

    public void setContextWorkplaceId(String contextWorkplaceId) {
        this.contextWorkplaceId = contextWorkplaceId;
    }

    public String getContextClientId() {
        return contextClientId;
    }

    public void setContextClientId(String contextClientId) {
        this.contextClientId = contextClientId;
    }

}
