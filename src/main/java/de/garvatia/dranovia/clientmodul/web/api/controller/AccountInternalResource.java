/*
 * Exposes admin REST endpoints under /admin that unlock an account, report the product version and
 * return service certificate details as JSON. Each endpoint hands its work to an injected service
 * or properties bean and turns failures into HTTP responses. The error code of an AmException
 * becomes the response status directly. A private helper then turns that status into a message
 * from the injected message bundle and wraps it in a {"message":...} JSON body. The unlock path
 * also maps any other exception to 500, while the info path falls back to version "N/A" instead of
 * failing.
 */
package de.garvatia.dranovia.clientmodul.web.api.controller;

import de.garvatia.dranovia.clientmodul.core.am.AccountManagerMessageBundle;
import de.garvatia.dranovia.clientmodul.core.am.AmException;
import de.garvatia.dranovia.clientmodul.core.am.internal.AccountInternalService;
import de.garvatia.dranovia.clientmodul.core.util.BrandProperties;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;
import de.garvatia.dranovia.clientmodul.web.api.controller.dto.ApplicationInformation;
import de.garvatia.dranovia.clientmodul.web.api.controller.dto.FDCertificate;
import de.garvatia.dranovia.clientmodul.web.api.controller.dto.UnlockAccountRequest;
import de.garvatia.dranovia.clientmodul.web.api.util.AccountManagerErrorParseUtil;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.swagger.v3.oas.annotations.tags.Tags;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * One instance and its injected fields serve all requests; the class itself keeps no per-request
 * state.
 */
@ApplicationScoped
@Path("/admin")
@Produces(MediaType.APPLICATION_JSON)
@Tags({
    @Tag(name = "API_KIM_Adminmodul", description = "API für das Administrationsmodul"),
    @Tag(name = "AdminModuleInternal", description = "internes API für das Administrationsmodul")
})
public class AccountInternalResource {

    // Does the unlock and certificate lookups; the error codes of the AmExceptions it raises are
    // used unchanged as HTTP status codes here.
    @Inject
    private AccountInternalService accountInternalService;

    // Source of every error message text returned by both helper methods.
    @Inject
    private AccountManagerMessageBundle msgBundle;

    // Supplies the version string reported by /info.
    @Inject
    private BrandProperties brandProperties;


    // Returns void, so on success JAX-RS answers 204 with no body; every failure leaves as a
    // WebApplicationException whose response carries both the status and the JSON message.
    @POST
    @Path("/account/unlockAccount")
    @Operation(
            summary = "API_KIMAdminResetPassword",
            description = "Mit diesem Aufruf wird das Account zurückgesetzt/entsperrt")
    @ApiResponses({
            @ApiResponse(responseCode = "204", description = "Account erfolgreich entsperrt"),
            @ApiResponse(responseCode = "400", description = "Bestätigungspasswort stimmt nicht mit dem neuen Passwort überein", content = @Content(mediaType = "application/json", schema = @Schema(implementation = String.class))),
            @ApiResponse(responseCode = "401", description = "Authentifizierung fehlgeschlagen", content = @Content(mediaType = "application/json", schema = @Schema(implementation = String.class))),
            @ApiResponse(responseCode = "403", description = "Für die ausgewählte Karte wurde die eingegebene KIM E-Mail-Adresse nicht gefunden.", content = @Content(mediaType = "application/json", schema = @Schema(implementation = String.class))),
            @ApiResponse(responseCode = "404", description = "Mail Account nicht vorhanden", content = @Content(mediaType = "application/json", schema = @Schema(implementation = String.class))),
            @ApiResponse(responseCode = "420", description = "Neues Passwort entspricht nicht den Regeln", content = @Content(mediaType = "application/json", schema = @Schema(implementation = String.class))),
            @ApiResponse(responseCode = "500", description = "Server- und Konnektorfehler", content = @Content(mediaType = "application/json", schema = @Schema(implementation = String.class)))})
    @Produces(MediaType.APPLICATION_JSON)
    public void unlockAccount(
            @RequestBody(content = @Content(schema = @Schema(implementation = UnlockAccountRequest.class), mediaType = MediaType.APPLICATION_JSON), required = true)
            UnlockAccountRequest request) {
        try {
            // The three request fields are passed through as given.
            accountInternalService.unlockAccount(request.getUsername(), request.getPassword(), request.getConfirmPassword());
        } catch (AmException e) {
            // The error code sets the status unchanged and also selects the message. For example,
            // code 420 yields status 420 with the policy-not-fulfilled text, and 409 yields the
            // conflict text.
            throw new WebApplicationException(
                Response.status(e.getErrorCode())
                        .entity(determineErrorMessage(e.getErrorCode(), e))
                        .build()
            );
        } catch (Exception e) {
            // Any other exception is reported as 500, so determineErrorMessage always picks the
            // internal-server-error text here, whatever the exception's own message says.
            throw new WebApplicationException(
                Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(determineErrorMessage(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), e))
                    .build()
            );
        }
    }

    @GET
    @Path("/info")
    @Operation(
            summary = "API_KIMAdminGetInfo",
            description = "Liefert aktuelle Informationen des Produkts."
    )
    @ApiResponses(@ApiResponse(responseCode = "200", description = "Die Abfrage war erfolgreich", content = @Content(schema = @Schema(implementation = ApplicationInformation.class))))
    @Produces(MediaType.APPLICATION_JSON)
    public Response getApplicationInformation() {
        // If reading the version throws, the error is logged and the endpoint still answers 200
        // with version N/A, so no failure status comes from this path.
        try {
            return Response.ok(new ApplicationInformation(brandProperties.getCmVersion())).build();
        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace.
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Ein Fehler ist aufgetreten: " + e.getMessage());
            return Response.ok(new ApplicationInformation("N/A")).build();
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/fachdienstzertifikat-info")
    @Operation(
            summary = "API_KIMAdminGetClientCertInfo",
            description = "Liefert Fachdienst Zertifikatsdetails."
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Zertifikatsdetails abgerufen.", content = @Content(mediaType = "application/json", schema = @Schema(implementation = FDCertificate.class))),
            @ApiResponse(responseCode = "401", description = "Authentifizierung fehlgeschlagen", content = @Content(mediaType = "application/json", schema = @Schema(implementation = String.class))),
            @ApiResponse(responseCode = "404", description = "Kein Zertifikat vorhanden.", content = @Content(mediaType = "application/json", schema = @Schema(implementation = String.class))),
            @ApiResponse(responseCode = "500", description = "Internal Server Error", content = @Content(mediaType = "application/json", schema = @Schema(implementation = String.class)))
    })
    public FDCertificate getFachdienstCertificateDetails() {
        // Only AmException is mapped here; other exceptions propagate out of the method unmapped,
        // unlike in unlockAccount.
        try {
            return new FDCertificate(accountInternalService.getFachdienstCertificateDetails());
        } catch (AmException ex) {
            // The status is again the error code itself, but the body uses the
            // certificate-specific message set. For example, 404 gives the certificate-not-found
            // text rather than the account-not-found one.
            throw new WebApplicationException(
                    Response.status(ex.getErrorCode())
                            .entity(determineCertErrorMessage(ex.getErrorCode()))
                            .build()
            );
        }
    }

    // Maps an HTTP status to a bundle message and wraps it as a JSON object. Codes outside the
    // listed cases, such as 503, fall to the unknown-error text. The exception is read only for
    // 400: its message goes through maybeExtractErrorMessage and the result is embedded in the
    // bad-request text.
    private String determineErrorMessage(int errorCode, Exception e) {
        String message = "";
        switch (errorCode) {
            case HttpServletResponse.SC_BAD_REQUEST:
                message = msgBundle.kimAmAccountBadRequest(AccountManagerErrorParseUtil.maybeExtractErrorMessage(e.getMessage()));
                break;
            case HttpServletResponse.SC_UNAUTHORIZED:
                message = msgBundle.kimAmAccountUnauthorized();
                break;
            case HttpServletResponse.SC_FORBIDDEN:
                message = msgBundle.kimAmAccountForbidden();
                break;
            case HttpServletResponse.SC_NOT_FOUND:
                // Uses the internal service-not-found text, which differs from the
                // certificate-not-found text chosen for 404 in determineCertErrorMessage.
                message = msgBundle.kimInternalAmServiceNotFound();
                break;
            case HttpServletResponse.SC_REQUEST_TIMEOUT:
                message = msgBundle.kimAmAccountRequestTimeout();
                break;
            case HttpServletResponse.SC_CONFLICT:
                message = msgBundle.kimAmAccountConflict();
                break;
            // 420 and 422 have no HttpServletResponse constant, so they are written as literals;
            // 420 is the status documented above for a new password that breaks the rules.
            case 420:
                message = msgBundle.kimAmAccountPolicyNotFulfilled();
                break;
            case 422:
                message = msgBundle.kimAmAccountUnprocessable();
                break;
            case HttpServletResponse.SC_INTERNAL_SERVER_ERROR:
                message = msgBundle.kimAmAccountInternalServerError();
                break;
            case HttpServletResponse.SC_BAD_GATEWAY:
                message = msgBundle.kimAmAccountBadGateway();
                break;
            default:
                message = msgBundle.kimAmAccountUnknownError();
                break;
        }

        // The message is inserted with JSON string escaping; a message abc gives {"message":"abc"}.
        return String.format("{\"message\":\"%s\"}", StringEscapeUtils.escapeJson(message));
    }

    // Certificate variant with fewer cases: only 401, 404 and 500 get specific texts, while 400,
    // 403 and every other code fall to the unknown-error message. It takes no exception, so no
    // detail from the failure reaches the response body.
    private String determineCertErrorMessage(int errorCode) {
        String message = "";
        switch (errorCode) {
            case HttpServletResponse.SC_UNAUTHORIZED:
                message = msgBundle.kimAmAccountUnauthorized();
                break;
            case HttpServletResponse.SC_NOT_FOUND:
                message = msgBundle.kimAmFDCertificateNotFound();
                break;
            case HttpServletResponse.SC_INTERNAL_SERVER_ERROR:
                message = msgBundle.kimAmAccountInternalServerError();
                break;
            default:
                message = msgBundle.kimAmAccountUnknownError();
                break;
        }
        return String.format("{\"message\":\"%s\"}", message);
    }
}
