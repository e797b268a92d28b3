/*
 * Serves the administration module's read-only konnektor endpoints under /admin/konnektor: list
 * configured konnektors, check whether one konnektor is usable, list its cards, and read one
 * card's PIN status. Each handler passes its path values to the injected InternalKonnektorService,
 * then turns the result into API objects through the mappers or the AdmCard copy constructor.
 * Failures never leave a handler as raw exceptions. They are rethrown as WebApplicationException
 * carrying a finished Response. A KonnektorClientException becomes 406 or 404 with its error key
 * name as the body, and any other exception becomes 500 with the full stack trace text as the
 * body.
 */
package de.garvatia.dranovia.clientmodul.web.api.controller;

import de.garvatia.dranovia.clientmodul.core.exception.KonnektorClientException;
import de.garvatia.dranovia.clientmodul.core.internal.InternalKonnektorService;
import de.garvatia.dranovia.clientmodul.web.api.controller.dto.AdmCard;
import de.garvatia.dranovia.clientmodul.web.api.controller.dto.AdmKonnektor;
import de.garvatia.dranovia.clientmodul.web.api.mapper.AdmCardMapper;
import de.garvatia.dranovia.clientmodul.web.api.mapper.AdmKonnektorMapper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.swagger.v3.oas.annotations.tags.Tags;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Konnektor resource of the administration APIs. The APIs are documented using the OpenAPI annotations
 * "io.swagger.v3.oas.annotations".
 */
@ApplicationScoped
@Path("/admin/konnektor")
@Produces({MediaType.APPLICATION_JSON})
@Tags({
        // Both tags put every endpoint of this class into the public admin-module group and the
        // internal group of the generated OpenAPI document.
        @Tag(name = "API_KIM_Adminmodul", description = "API für das Administrationsmodul"),
        @Tag(name = "AdminModuleInternal", description = "internes API für das Administrationsmodul")
})
public class AdmKonnektorResource {
    // Filled by CDI injection; the class keeps no other state, so all data comes from this service
    // on each request.
    @Inject
    private InternalKonnektorService internalKonnektorService;

    // The empty path binds this handler to the class path itself, so a plain GET on
    // /admin/konnektor lands here.
    @GET
    @Path("")
    @Operation(summary = "API_KIMAdminListKonnektors", description = "Eine liste der derzeit konfigurierten Konnektoren")
    @Produces({MediaType.APPLICATION_JSON})
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Die Konnektor-Liste erfolgreich geladen",
                    content = @Content(mediaType = MediaType.APPLICATION_JSON, array = @ArraySchema(schema =
                    @Schema(implementation = AdmKonnektor.class)))),
            @ApiResponse(responseCode = "500", description = "Serverfehler",
                    content = @Content(schema = @Schema(implementation = String.class)))
    })
    public List<AdmKonnektor> listKonnektors() {
        try {
            // The whole service result goes to the mapper in one call; whatever list the mapper
            // returns, including an empty one, is sent as JSON with status 200.
            return AdmKonnektorMapper.mapKonnektorContextToAdmKonnektor(internalKonnektorService.getKonnektors());
        } catch (Exception ex) {
            // Any exception from the service or the mapper ends here; ExceptionUtils renders the
            // full stack trace as a string, and JAX-RS sends this prebuilt 500 response unchanged.
            throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity
                    (ExceptionUtils.getStackTrace(ex)).build());
        }
    }

    @GET
    @Path("{konnektorId}/status")
    @Operation(summary = "API_KIMAdminGetKonnektorStatus", description = "Status des Konnektors abrufen.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "Der Konnektor wurde gefunden und kann benutzt werden"),
            @ApiResponse(responseCode = "406", description = "Der Konnektor kann nicht benutzt werden",
                    content = @Content(schema = @Schema(implementation = String.class))),
            @ApiResponse(responseCode = "500", description = "Serverfehler",
                    content = @Content(schema = @Schema(implementation = String.class)))
    })
    public Response validateKonnektor(
            @PathParam("konnektorId")
            @Parameter(name = "konnektorId", in = ParameterIn.PATH, description = "Die ID des Konnektors", required = true)
            String konnektorId) {
        try {
            // The service signals the result only by throwing or not; a normal return means the
            // konnektor can be used.
            internalKonnektorService.validateKonnektor(konnektorId);
        } catch (KonnektorClientException ex) {
            // Client-side failures become 406; the body is the name() of the exception's error
            // key, or the literal NOT_ACCEPTABLE when the exception carries no key.
            throw new WebApplicationException(Response.status(Response.Status.NOT_ACCEPTABLE).entity
                    (ex.getCmErrorKey() != null ? ex.getCmErrorKey().name() : "NOT_ACCEPTABLE").build());
        } catch (Exception ex) {
            // Because KonnektorClientException is caught above, only other exceptions reach this
            // branch and produce a 500 with the stack trace.
            throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity
                    (ExceptionUtils.getStackTrace(ex)).build());
        }
        // Success is reported as 204 with no body, matching the documented "found and usable"
        // response.
        return Response.noContent().build();
    }

    @GET
    @Path("{konnektorId}/cards")
    @Operation(summary = "API_KIMAdminGetCards", description = "Karten abrufen")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Die Karten-Liste erfolgreich geladen",
                    content = @Content(mediaType = MediaType.APPLICATION_JSON, array = @ArraySchema(schema =
                    @Schema(implementation = AdmCard.class)))),
            @ApiResponse(responseCode = "500", description = "Serverfehler",
                    content = @Content(schema = @Schema(implementation = String.class)))
    })
    public List<AdmCard> listCards(
            @PathParam("konnektorId")
            @Parameter(name = "konnektorId", in = ParameterIn.PATH, description = "Die ID des Konnektors", required = true)
            String konnektorId) {
        // Same error handling as the konnektor list: every failure, including one from the mapper,
        // becomes a 500 with the stack trace.
        try {
            // The card list for the given konnektor is mapped in one call into AdmCard objects for
            // the JSON array.
            return AdmCardMapper.mapCardDTOToAdmCard(internalKonnektorService.listCards(konnektorId));
        } catch (Exception ex) {
            throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity
                    (ExceptionUtils.getStackTrace(ex)).build());
        }
    }

    // Only 200 and 404 are documented here, but the catch-all branch below can still answer 500.
    @GET
    @Operation(summary = "API_KIMAdminGetCardPinStatus", description = "PinStatus der Karte abrufen.")
    @Path("{konnektorId}/card/{cardHandle}/status")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",
                    description = "PinStatus zur Karte wurde gefunden",
                    content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = AdmCard.class))),
            @ApiResponse(responseCode = "404", description = "Karte konnte nicht gefunden werden",
                    content = @Content(schema = @Schema(implementation = String.class)))
    })
    public AdmCard checkPinStatus(
            @PathParam("konnektorId")
            @Parameter(name = "konnektorId", in = ParameterIn.PATH, description = "Die ID des Konnektors", required = true)
            String konnektorId,
            @PathParam("cardHandle")
            @Parameter(name = "cardHandle", in = ParameterIn.PATH, description = "CardHandle als ID der Karte", required = true)
            String cardHandle) {
        try {
            // The service result feeds the AdmCard copy constructor. That constructor dereferences
            // the card type and slot id, so a null in either throws inside this try and ends as a
            // 500.
            return new AdmCard(internalKonnektorService.getCardPinStatus(konnektorId, cardHandle));
        } catch (KonnektorClientException ex) {
            // A client-side failure here is reported as 404. The body is the error key's name(),
            // or the literal NOT_FOUND when no key is set.
            throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).entity
                    (ex.getCmErrorKey() != null ? ex.getCmErrorKey().name() : "NOT_FOUND").build());
        } catch (Exception ex) {
            throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity
                    (ExceptionUtils.getStackTrace(ex)).build());
        }
    }
}
