/*
 * Exposes a JSON REST resource under /config for reading and changing single configuration
 * properties, with HTTP basic authentication declared in the API description. Reads take the
 * current value from the map returned by CmConfigService. Writes first find which injected
 * ConfigurationService recognises the key, let that service validate the value, and then store it
 * through CmConfigService. Keys starting with the konnektor prefix or the maxMailSize key are
 * refused with 403 on both reads and writes. Each failure is reported by throwing a
 * WebApplicationException that carries a German plain-text message and the matching HTTP status.
 */
package de.garvatia.dranovia.clientmodul.core.config;

import static jakarta.ws.rs.core.Response.Status.BAD_REQUEST;
import static jakarta.ws.rs.core.Response.Status.FORBIDDEN;
import static jakarta.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;
import static jakarta.ws.rs.core.Response.Status.NOT_FOUND;

import de.garvatia.dranovia.clientmodul.core.config.dto.PropertyEntry;
import de.garvatia.dranovia.clientmodul.core.config.dto.PropertyValue;
import de.garvatia.dranovia.clientmodul.util.be.config.ConfigurationService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityScheme;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.Any;
import jakarta.enterprise.inject.Instance;
import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST-Schnittstelle fuer die Konfiguration
 */
@ApplicationScoped
@Path(value = "/config")
@Produces("application/json")
@Tag(name = "API_KIM_Configuration", description = "API Clientmodul-Konfiguration")
@SecurityScheme(name = "basicAuth", type = SecuritySchemeType.HTTP, scheme = "basic")
@SecurityRequirement(name = "basicAuth")
public class ConfigurationResource {
    /**
     * Used only for debug messages on the update path; retrieveProperty logs nothing.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationResource.class);

    /**
     * Supplies current values for reads and receives the new value on writes, so both endpoints
     * depend on it.
     */
    @Inject
    private CmConfigService cmConfigService;
    /**
     * Holds all ConfigurationService beans regardless of qualifier; updateProperty asks each one
     * whether it knows a key and uses the first that does for validation.
     */
    @Inject
    @Any
    private Instance<ConfigurationService> propertyConfigurationServices;


    /**
     * Returns the key and its value wrapped in a PropertyEntry. The existence check runs before
     * the blacklist, so an unknown blocked key gives 404 and a known blocked key gives 403.
     */
    @GET
    @Path(value = "/{propertyKey}")
    @Operation(summary = "API_KIMGetProperty", description = "Lädt den derzeit konfigurierten Wert für das angegebene Config Property.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Den derzeitigen Wert des Properties.", content = @Content(
                    schema = @Schema(implementation = PropertyEntry.class, description = "Der Entry des abgefragten Properties, bestehend aus propertyKey und propertyValue"))),
            @ApiResponse(responseCode = "404", description = "Das Property existiert nicht.", content = @Content(
                    schema = @Schema(implementation = String.class, description = "Fehlermeldung"))),
            @ApiResponse(responseCode = "500", description = "Serverfehler", content = @Content(
                    schema = @Schema(implementation = String.class, description = "Fehlermeldung")))
    })
    public PropertyEntry retrieveProperty(@PathParam("propertyKey")
                                          @Parameter(name = "propertyKey", in = ParameterIn.PATH, description = "Der Name des auszulesenden Properties", required = true)
                                          String propertyKey) {
        var props = cmConfigService.getProperties();
        var currentValue = props.get(propertyKey);
        // A key that is absent from the map, or mapped to null, counts as nonexistent.
        if (currentValue == null) {
            throw new WebApplicationException(
                Response.status(NOT_FOUND)
                    .entity("Das Property existiert nicht")
                    .build()
            );
        }

        // Blacklist (hart kodiert).
        var isBlocked = propertyKey.startsWith("clientmodul.core.konnektor.")
            || propertyKey.startsWith("clientmodul.core.general.kim.1_0.maxMailSize");

        // The match is by prefix, so "clientmodul.core.konnektor.url" is blocked, as is any key
        // that merely begins with the maxMailSize name. These are the same two prefixes that
        // updateProperty checks.
        if (isBlocked) {
            throw new WebApplicationException(
                Response.status(FORBIDDEN)
                    .entity("Das Property kann nicht über diese REST-Schnittstelle gelesen werden.")
                    .build()
            );
        }

        return new PropertyEntry(propertyKey, currentValue);
    }

    /**
     * Runs its checks in a fixed order: missing value (400), no managing service (404), blacklist
     * (403), value rejected by the managing service (400), save failure (500). On success the
     * method returns nothing, which JAX-RS sends as 204.
     */
    @PUT
    @Path(value = "/{propertyKey}")
    @Consumes("application/json")
    @Operation(summary = "API_KIMSetProperty", description = "Setzt das Config Property auf den übergebenen Wert.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "Das Property wurde erfolgreich gesetzt."),
            @ApiResponse(responseCode = "400", description = "Es wurde kein neuer Wert für das Property mitübergeben oder der neue Wert ist nicht valide.", content = @Content(
                    schema = @Schema(implementation = String.class, description = "Fehlermeldung"))),
            @ApiResponse(responseCode = "404", description = "Das Property existiert nicht.", content = @Content(
                    schema = @Schema(implementation = String.class, description = "Fehlermeldung"))),
            @ApiResponse(responseCode = "500", description = "Serverfehler", content = @Content(
                    schema = @Schema(implementation = String.class, description = "Fehlermeldung")))
    })
    public void updateProperty(
            @PathParam("propertyKey")
            @Parameter(name = "propertyKey", in = ParameterIn.PATH, description = "Der Name des Properties, das aktualisiert werden soll", required = true)
            String propertyKey,
            @RequestBody(required = true, content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = PropertyValue.class)))
            PropertyValue propertyValue
    ) {
        // Covers both an absent body and a body whose value is null, and runs before any lookup.
        if (propertyValue == null || propertyValue.getValue() == null) {
            LOG.debug("Bad request. No property value supplied for {}", propertyKey);
            throw new WebApplicationException(
                Response.status(BAD_REQUEST)
                    .entity("Es wurde kein neuer Wert für das Property übergeben.")
                    .build()
            );
        }

        LOG.debug("Update Property " + propertyKey + " : " + propertyValue);
        // For writes, existence is decided by the ConfigurationService beans, not by the map that
        // retrieveProperty reads. If several beans know the key, the first in the stream's order
        // is used.
        var managingServiceOpt = propertyConfigurationServices.stream()
            .filter(ps -> ps.isKnownProperty(propertyKey))
            .findFirst();
        if (managingServiceOpt.isEmpty()) {
            LOG.debug("Property not found: " + propertyKey);
            throw new WebApplicationException(Response.status(NOT_FOUND)
                .entity("Das Property existiert nicht")
                .build()
            );
        }

        // Blacklist (hart kodiert).
        boolean isBlocked = propertyKey.startsWith("clientmodul.core.konnektor.")
            || propertyKey.startsWith("clientmodul.core.general.kim.1_0.maxMailSize");

        if (isBlocked) {
            LOG.debug("Property cannot be updated via REST-Call: " + propertyKey);
            throw new WebApplicationException(
                Response.status(FORBIDDEN)
                    .entity("Das Property kann nicht über diese REST-Schnittstelle gesetzt werden.")
                    .build()
            );
        }

        // Validation is left to the service that claimed the key; this resource applies no rules
        // of its own to the value.
        boolean validProperty = managingServiceOpt.get().isValidProperty(propertyKey, propertyValue.getValue());
        if (!validProperty) {
            LOG.debug("Bad request. Value is not valid: " + propertyValue);
            throw new WebApplicationException(Response.status(BAD_REQUEST)
                .entity("Der neue Wert ist nicht valide.")
                .build());
        }

        try {
            // Only this one key is passed to saveProperties. Any exception from it becomes a 500
            // with a generic message, and the exception itself is neither logged nor rethrown.
            cmConfigService.saveProperties(Collections.singletonMap(propertyKey, propertyValue.getValue()));
            LOG.debug("Wrote " + propertyKey + ": " + propertyValue.getValue());
        } catch (Exception e) {
            LOG.debug("Couldn't save new value: " + propertyValue);
            throw new WebApplicationException(Response.status(INTERNAL_SERVER_ERROR)
                .entity("Der neue Wert konnte nicht gesetzt werden.")
                .build());
        }
    }
}
