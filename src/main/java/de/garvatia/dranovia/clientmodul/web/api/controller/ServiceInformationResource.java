/*
 * Answers GET /ServiceInformation/{username} by loading service information for that user, mapping
 * it to ServiceInformationDto and returning it with status 200. On failure the status code picks a
 * localized message from the injected bundle, and the message is wrapped in a small JSON object of
 * the form {"message":"..."}. An AmException supplies its own status code. Any other exception is
 * reported as 500.
 */
package de.garvatia.dranovia.clientmodul.web.api.controller;

import de.garvatia.dranovia.clientmodul.core.am.AccountManagerMessageBundle;
import de.garvatia.dranovia.clientmodul.core.am.AmException;
import de.garvatia.dranovia.clientmodul.core.am.account.ServiceInformationService;
import de.garvatia.dranovia.clientmodul.web.api.controller.dto.ServiceInformationDto;
import de.garvatia.dranovia.clientmodul.web.api.mapper.ServiceInformationMapper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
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
import jakarta.ws.rs.core.Response.Status;

/**
 * ServiceInformation resource of the administration APIs. The APIs are documented using the OpenAPI annotations
 * "io.swagger.v3.oas.annotations".
 */
@ApplicationScoped
@Path("/ServiceInformation")
@Produces({MediaType.APPLICATION_JSON})
@Tags({
        // The second tag groups this endpoint together with the other internal admin-module APIs
        // in the OpenAPI document.
        @Tag(name = "API_KIM_SI", description = "API Dranovia Service Information für Administrationsmodul"),
        @Tag(name = "AdminModuleInternal", description = "internes API für das Administrationsmodul")
})
public class ServiceInformationResource {
    @Inject
    private ServiceInformationService serviceInformationService;
    // Supplies the localized error texts; determineErrorMessage depends on it for every error
    // response.
    @Inject
    private AccountManagerMessageBundle msgBundle;

    @GET
    @Path("/{username}")
    @Produces({MediaType.APPLICATION_JSON})
    @Operation(summary = "API_KIM_SI_GetServiceInfo", description = "Liefert aktuelle Informationen des Fachdienstes.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Die Abfrage war erfolgreich",
                    content = @Content(schema = @Schema(implementation = ServiceInformationDto.class))),
            @ApiResponse(responseCode = "401", description = "Authentifizierung fehlgeschlagen",
                    content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = String.class))),
            @ApiResponse(responseCode = "404", description = "ServiceInformation nicht vorhanden",
                    content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = String.class))),
            @ApiResponse(responseCode = "500", description = "Server- und Konnektorfehler",
                    content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = String.class)))
    })
    public Response getServiceInformation(
            @PathParam("username")
            @Parameter(name = "username", in = ParameterIn.PATH, description = "Benutzername des angemeldeten Benutzers", required = true)
            String username) {
        try {
            // The service result is mapped to the DTO before the response is built, so a mapping
            // failure also falls into the catch branches below.
            return Response.ok(ServiceInformationMapper.mapServiceInformationToDto(serviceInformationService.getServiceInformation(username))).build();
        } catch (AmException e) {
            // The exception's error code is used both as the HTTP status and as the message
            // selector. For example, 404 sends status 404 with the not-found text, while a code
            // such as 403 keeps its status but gets the unknown-error text.
            throw new WebApplicationException(Response.status(e.getErrorCode()).entity(determineErrorMessage(e.getErrorCode())).build());
        } catch (Exception e) { //NOSONAR
            // No detail of the exception reaches the client; the body always carries the
            // internal-server-error text.
            throw new WebApplicationException(Response.status(Status.INTERNAL_SERVER_ERROR).entity(determineErrorMessage(Status.INTERNAL_SERVER_ERROR.getStatusCode())).build());
        }
    }

    // Turns an HTTP status code into the localized message and wraps it as a single-field JSON
    // string.
    private String determineErrorMessage(int errorCode) {
        String message;

        // Only 401, 404, 500 and 502 have their own texts; every other code falls to default.
        switch (errorCode) {
            case 401:
                message = msgBundle.kimAmAccountUnauthorized();
                break;
            case 404:
                message = msgBundle.kimAmServiceInformationNotFound();
                break;
            case 500:
                message = msgBundle.kimAmAccountInternalServerError();
                break;
            case 502:
                message = msgBundle.kimAmAccountBadGateway();
                break;
            default:
                message = msgBundle.kimAmAccountUnknownError();
        }

        // The text is inserted between the quotes without escaping, so the body stays valid JSON
        // only while the text holds no double quote or backslash; text abc yields
        // {"message":"abc"}.
        return String.format("{\"message\":\"%s\"}", message);
    }

}
