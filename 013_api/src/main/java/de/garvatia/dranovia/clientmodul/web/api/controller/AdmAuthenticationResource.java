/*
 * REST endpoints under /admin/authentication that pass card selection, PIN verification, account
 * login, login-status queries and logout to the injected AuthenticationService and turn its
 * results into HTTP responses. Per the operation descriptions, the card must be authenticated
 * first and the returned cookie sent on every later call, so the account login and the other calls
 * use the same session. When the service throws an AmException, its error code becomes the HTTP
 * status and determineErrorMessage supplies a JSON message body. Any other exception is logged and
 * becomes a 500. The card and PIN endpoints differ: they never call determineErrorMessage and give
 * their own fixed responses.
 */
package de.garvatia.dranovia.clientmodul.web.api.controller;

import de.garvatia.dranovia.clientmodul.core.am.AccountManagerMessageBundle;
import de.garvatia.dranovia.clientmodul.core.am.AmException;
import de.garvatia.dranovia.clientmodul.core.exception.KonnektorClientException;
import de.garvatia.dranovia.clientmodul.core.security.AuthenticationService;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;
import de.garvatia.dranovia.clientmodul.web.api.controller.dto.AdmAccount;
import de.garvatia.dranovia.clientmodul.web.api.controller.dto.AuthenticateAccountRequest;
import de.garvatia.dranovia.clientmodul.web.api.controller.dto.AuthenticateCardRequest;
import de.garvatia.dranovia.clientmodul.web.api.controller.dto.LoginStatus;
import de.garvatia.dranovia.clientmodul.web.api.controller.dto.LogoutRequest;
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
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.cxf.jaxrs.ext.ResponseStatus;

/**
 * Controller-Klasse für Verwaltung der Authentifizierungsdaten.
 */
@ApplicationScoped
@Path("/admin/authentication")
@Produces(MediaType.APPLICATION_JSON)
@Tags({ @Tag(name = "API_KIM_Adminmodul", description = "API für das Administrationsmodul"),
        @Tag(name = "AdminModuleInternal", description = "internes API für das Administrationsmodul") })
public class AdmAuthenticationResource {

    /**
     * Service für die Authentifizierung.
     */
    @Inject
    private AuthenticationService authService;

    /**
     * Message Bundle.
     */
    @Inject
    private AccountManagerMessageBundle msgBundle;

    /**
     * Authentifizierung mit Konnektor und Karte. Hier wird am AM authentifiziert und der JWT in der Session hinterlegt.
     * Dabei wird ein Cookie zurück gegeben, mit dem der Client sich identifizieren kann.
     *
     * @param request der Request
     * @return Antwort des Servers
     */
    @POST
    @Path("/")
    @ResponseStatus(Response.Status.NO_CONTENT)
    @Operation(summary = "API_KIMAdminAuthenticateCard", description = "Authentifizierung mit Konnektor und Karte. Dabei wird der JWT erzeugt, mit dem man den AccountManager aufruft. Der JWT wird nicht zurückgegeben sondern in ihrer Session im Clientmodul gespeichert. Für die Zuordnung der Session wird hier ein Cookie (KIMPLUSADM) zurückgegeben, der ab jetzt für die korrekte Zuordnung ihrer Aufrufe zu der passenden Session dient. Daher muss der Cookie bei jedem Aufruf übergeben werden.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "Authentifizierung war erfolgreich"),
            @ApiResponse(responseCode = "400", description = "Validierungsfehler", content = @Content(schema = @Schema(implementation = String.class))),
            @ApiResponse(responseCode = "500", description = "Server- und Konnektorfehler", content = @Content(schema = @Schema(implementation = String.class))) })
    public Response authenticateCard(@RequestBody(required = true, content = @Content(schema = @Schema(implementation = AuthenticateCardRequest.class), mediaType = MediaType.APPLICATION_JSON)) AuthenticateCardRequest request) {
        // Unlike the other endpoints, there is no AmException branch here. Every failure,
        // including an account-manager error, ends as a 500 with an empty body, so clients cannot
        // tell the causes apart.
        try {
            this.authService.authenticateCard(request.getKonnektorId(), request.getCardHandle());
            return Response.noContent().build();
        } catch (Exception ex) {
            // Only the exception message is logged, not the stack trace. The server log is the
            // only place the cause of a failed card authentication is recorded.
            LogTool.LogSeverity severity = LogTool.LogSeverity.ERROR;
            LogTool.logOperation(severity, "Ein Fehler ist aufgetreten: " + ex.getMessage());
            throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).build());
        }
    }

    /**
     * Liefert den aktuellen Authentifizierungsstatus zurück.
     *
     * @return Authentifizierungsstatus
     */
    @GET
    @Path("/status")
    @Operation(summary = "API_KIMAdminGetAuthStatus", description = "Ermöglicht die Abfrage des aktuellen Loginstatus. Es muss der passende Cookie KIMPLUSADM übergeben werden, damit die Sessionzuordnung funktioniert.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Die Abfrage war erfolgreich", content = @Content(schema = @Schema(implementation = LoginStatus.class))),
            @ApiResponse(responseCode = "401", description = "Authentifizierung fehlgeschlagen", content = @Content(schema = @Schema(implementation = String.class))),
            @ApiResponse(responseCode = "500", description = "Serverfehler", content = @Content(schema = @Schema(implementation = String.class))) })
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLoginStatus() {
        try {
            // The service's status value is wrapped by LoginStatus.of into the DTO the API
            // documents for the 200 response.
            return Response.ok(LoginStatus.of(this.authService.getLoginStatus())).build();
        } catch (AmException e) {
            // The account manager's error code is used directly as the HTTP status. For example,
            // code 404 gives status 404 with the text from kimAmAccountNotFound as
            // {"message":"…"}.
            throw new WebApplicationException(Response.status(e.getErrorCode())
                    .entity(determineErrorMessage(e.getErrorCode(), e)).build());
        } catch (Exception e) {
            // This catch must come after the AmException catch, because Java rejects a catch for a
            // subtype placed after its supertype. Everything that is not an AmException arrives
            // here.
            LogTool.LogSeverity severity = LogTool.LogSeverity.ERROR;
            LogTool.logOperation(severity, "Ein Fehler ist aufgetreten: " + e.getMessage());
            // Passing 500 makes determineErrorMessage pick kimAmAccountInternalServerError.
            // Because that method logs as well, this path writes two error log entries for one
            // failure.
            throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(determineErrorMessage(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), e))
                    .build());
        }
    }

    /**
     * Löscht die Authentifizierungsdaten aus der Session.
     *
     * @param request der Request
     * @return Statuscode
     */
    @POST
    @Path("/logout")
    @Operation(summary = "API_KIMAdminLogout", description = "Löscht die Authentifizierungsdaten aus der Session. Wenn clearToken gesetzt ist, dann wird auch der JWT aus der Session gelöscht. "
            + "Wird das Flag nicht gesetzt, dann wird nur Username und Passwort gelöscht mit denen man am AccountManager authentifiziert ist. "
            + "Es muss der passende "
            + "Cookie KIMPLUSADM übergeben werden, damit die Sessionzuordnung funktioniert.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "Logout war erfolgreich"),
            @ApiResponse(responseCode = "500", description = "Serverfehler", content = @Content(schema = @Schema(implementation = String.class))) })
    @ResponseStatus(Response.Status.NO_CONTENT)
    public Response logout(@RequestBody(required = false, content = @Content(schema = @Schema(implementation = LogoutRequest.class), mediaType = MediaType.APPLICATION_JSON)) LogoutRequest request) {
        try {
            // The default false means that a missing body or a missing flag clears only the stored
            // credentials and keeps the token, as the operation description says.
            boolean clearToken = false;
            // The body is declared optional, so request itself can be null. Both checks are needed
            // before the Boolean is unboxed, or a NullPointerException would turn a valid logout
            // into a 500.
            if (request != null && request.getClearToken() != null) {
                clearToken = request.getClearToken();
            }
            this.authService.logout(clearToken);
            return Response.noContent().build();
        } catch (AmException e) {
            throw new WebApplicationException(Response.status(e.getErrorCode())
                    .entity(determineErrorMessage(e.getErrorCode(), e)).build());
        } catch (Exception e) {
            LogTool.LogSeverity severity = LogTool.LogSeverity.ERROR;
            LogTool.logOperation(severity, "Ein Fehler ist aufgetreten: " + e.getMessage());
            throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(determineErrorMessage(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), e)).build());
        }
    }

    /**
     * Führt die PIN Verifikation der Karte durch.
     *
     * @param request der Request
     * @return Antwort des Servers
     */
    @POST
    @Path("/verify-card-pin")
    @Operation(summary = "API_KIMAdminVerifyCardPIN", description = "Mit diesem Aufruf wird die Verifizierung der Karten-PIN am Konnektor aufgerufen. Dann wird die PIN-Eingabe am Kartenterminal gestartet")
    @ResponseStatus(Response.Status.NO_CONTENT)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "PIN-Verifizierung war erfolgreich"),
            @ApiResponse(responseCode = "401", description = "PIN-Eingabe nicht erfolgreich", content = @Content(schema = @Schema(implementation = String.class))),
            @ApiResponse(responseCode = "500", description = "Server- und Konnektorfehler", content = @Content(schema = @Schema(implementation = String.class))) })
    public Response verifyCardPin(@RequestBody(required = true, content = @Content(schema = @Schema(implementation = AuthenticateCardRequest.class), mediaType = MediaType.APPLICATION_JSON)) AuthenticateCardRequest request) {
        // The same request DTO as authenticateCard is reused, because the PIN check needs the same
        // connector id and card handle.
        try {
            this.authService.verifyPin(request.getKonnektorId(), request.getCardHandle());
            return Response.noContent().build();
        } catch (Exception ex) {
            // Only a KonnektorClientException is treated as a failed PIN entry. Any other
            // exception is treated as a server fault.
            if (ex instanceof KonnektorClientException) {
                LogTool.LogSeverity severity = LogTool.LogSeverity.ERROR;
                LogTool.logOperation(severity, "PIN-Eingabe nicht erfolgreich: " + ex.getMessage());
                // The 401 body is fixed plain text rather than the JSON message used elsewhere,
                // and the exception detail appears only in the log.
                throw new WebApplicationException(
                        Response.status(Response.Status.UNAUTHORIZED).entity("PIN-Eingabe nicht erfolgreich").build());
            } else {
                LogTool.LogSeverity severity = LogTool.LogSeverity.ERROR;
                LogTool.logOperation(severity, "Ein Fehler ist aufgetreten: " + ex.getMessage());
                // As in authenticateCard, no error text is sent to the client here.
                throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).build());
            }
        }
    }

    /**
     * Authentifizierung mit Mail-Account und Passwort.
     *
     * @param request der Username und das Passwort
     * @return Info des angemeldeten Accounts
     */
    @POST
    @Path("/account")
    @Operation(summary = "API_KIMAdminAuthenticateAccount", description = "Diese Methode stellt den Login per Mailaccount dar. Dabei muss vorher die passende Karte mit API_KIMAdminAuthenticateCard ausgewählt werden und der dabei zurückgegebene Cookie (KIMPLUSADM) wieder übergeben werden.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Authentifizierung war erfolgreich", content = @Content(schema = @Schema(implementation = AdmAccount.class))),
            @ApiResponse(responseCode = "401", description = "Nicht authentifiziert", content = @Content(schema = @Schema(implementation = String.class))),
            @ApiResponse(responseCode = "500", description = "Server- und Konnektorfehler", content = @Content(schema = @Schema(implementation = String.class))),
            @ApiResponse(responseCode = "502", description = "VZD nicht erreichbar bzw. liefert Fehler", content = @Content(schema = @Schema(implementation = String.class))) })
    @Produces(MediaType.APPLICATION_JSON)
    public AdmAccount authenticateAccount(@RequestBody(required = true, content = @Content(schema = @Schema(implementation = AuthenticateAccountRequest.class), mediaType = MediaType.APPLICATION_JSON)) AuthenticateAccountRequest request) {
        try {
            // The service's account result is wrapped in AdmAccount. The method returns the entity
            // directly instead of a Response, so the framework supplies the success status.
            return new AdmAccount(this.authService.authenticateAccount(request.getUsername(), request.getPassword()));
        } catch (AmException e) {
            throw new WebApplicationException(Response.status(e.getErrorCode())
                    .entity(determineErrorMessage(e.getErrorCode(), e)).build());
        } catch (Exception e) {
            // Account-manager errors are handled by the catch above. This branch covers everything
            // else, for example connector or runtime failures, and ends as a 500.
            LogTool.LogSeverity severity = LogTool.LogSeverity.ERROR;
            LogTool.logOperation(severity, "Ein Fehler ist aufgetreten: " + e.getMessage());
            throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(determineErrorMessage(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), e)).build());
        }
    }

    // Converts a status code into a localized message from the bundle and returns it as a
    // single-field JSON object string, which callers set as the response entity. It is also used
    // by the endpoints' own 500 paths, which pass 500 explicitly.
    private String determineErrorMessage(int errorCode, Exception e) {
        // This initial value is always overwritten, because the default case also assigns a
        // message.
        String message = "";
        switch (errorCode) {
        // Only 400 adds detail: the account manager's text is taken from the exception message by
        // maybeExtractErrorMessage and put into the bad-request message. The other codes use fixed
        // bundle texts.
        case 400:
            message = msgBundle
                    .kimAmAccountBadRequest(AccountManagerErrorParseUtil.maybeExtractErrorMessage(e.getMessage()));
            break;
        case 401:
            message = msgBundle.kimAmAccountUnauthorized();
            break;
        case 404:
            message = msgBundle.kimAmAccountNotFound();
            break;
        case 409:
            message = msgBundle.kimAmAccountConflict();
            break;
        // 420 is not a standard HTTP status but has its own message here for an unmet policy.
        case 420:
            message = msgBundle.kimAmAccountPolicyNotFulfilled();
            break;
        case 422:
            message = msgBundle.kimAmAccountUnprocessable();
            break;
        case 500:
            message = msgBundle.kimAmAccountInternalServerError();
            break;
        case 502:
            message = msgBundle.kimAmAccountBadGateway();
            break;
        // Any code not listed gets the generic unknown-error text. For example, an AmException
        // with code 403 produces kimAmAccountUnknownError while the response status stays 403.
        default:
            message = msgBundle.kimAmAccountUnknownError();
            break;
        }
        // Every call logs at ERROR level, so callers that logged already, such as the catch-all
        // branches, produce a second entry with the resolved message.
        LogTool.logOperation(LogTool.LogSeverity.ERROR, "Ein Fehler ist aufgetreten: " + message);
        // escapeJson escapes quotes, backslashes and control characters, so bundle text or
        // extracted account-manager text cannot break the hand-built JSON. For example, a message
        // containing a double quote becomes an escaped double quote, and {"message":"…"} stays
        // valid.
        return String.format("{\"message\":\"%s\"}", StringEscapeUtils.escapeJson(message));
    }
}
