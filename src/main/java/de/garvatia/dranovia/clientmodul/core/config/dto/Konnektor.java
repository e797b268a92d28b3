/*
 * Pairs a connector's ID with its configured URL for a GET query. Instances are built through the
 * two-argument constructor, and the setters allow later changes.
 */
package de.garvatia.dranovia.clientmodul.core.config.dto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Basic-Informationen über einen Konnektor.
 */
@Schema(name = "Konnektor", title = "Konnektor", description = "Darstellung eines Konnektors bei einer GET-Abfrage")
public class Konnektor {

    @Schema(description = "Die Konnektor-ID")
    private String konnektorId;
    @Schema(description = "Die konfigurierte URL des Konnektors")
    private String url;

    /**
     * No no-argument constructor exists, so instances come only from this one.
     */
    public Konnektor(String konnektorId, String url) {
        this.konnektorId = konnektorId;
        this.url = url;
    }

    public String getKonnektorId() { return konnektorId;  }

    public void setKonnektorId(String konnektorId) { this.konnektorId = konnektorId;
    }

    public String getUrl() { return url; }

    public void setUrl(String url) { this.url = url; }
}
