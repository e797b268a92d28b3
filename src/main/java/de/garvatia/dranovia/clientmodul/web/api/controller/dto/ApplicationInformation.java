/*
 * Immutable holder of the client module's version; the Swagger annotations document it as an
 * OpenAPI schema with a required version field.
 */
package de.garvatia.dranovia.clientmodul.web.api.controller.dto;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "ApplicationInformation", description = "Informationen zum Produkt")
public class ApplicationInformation {

    @Schema(description = "Version des Clientmoduls", required = true)
    private final String version;

    public ApplicationInformation(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
