/*
 * Request body naming the card, and optionally the konnektor, to use for card authentication; a
 * plain mutable bean that checks nothing itself.
 */
package de.garvatia.dranovia.clientmodul.web.api.controller.dto;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "AuthenticateCardRequest", description = "Informationen, die für die Authentifizierung gebraucht werden")
public class AuthenticateCardRequest {

    /**
     * Optional in the schema, so this can arrive as null.
     */
    @Schema(description = "Konnektor-ID, die genutzt werden soll", required = false)
    private String konnektorId;

    /**
     * Required only in the schema description; this class does not enforce it, so null is possible
     * here too.
     */
    @Schema(description = "Karte, die genutzt werden soll", required = true)
    private String cardHandle;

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

}
