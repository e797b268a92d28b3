/*
 * Handles the admin login flow over REST: selecting a card at the connector, verifying its PIN at
 * the card terminal, logging in with a mail account, querying the login status and logging out.
 * Each endpoint makes one call to the injected AuthenticationService and keeps no state of its
 * own. Per the operation descriptions, the login data lives in the caller's session, which is
 * matched by a cookie, so the card must be authenticated before the account login. Failures become
 * WebApplicationException responses. Most go through determineErrorMessage, which picks a
 * localized text by status code, logs it and returns it as a JSON message object.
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
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.Strings;
import org.apache.cxf.jaxrs.ext.ResponseStatus;

/**
 * Session-based admin login endpoints that delegate to AuthenticationService. Where AmException is
 * caught, its error code becomes the HTTP status with a JSON message body. Other exceptions become
 * 500, except on verify-card-pin, where a KonnektorClientException becomes 401.
 */
@ApplicationScoped
@Path("/admin/authentication")
@Produces(MediaType.APPLICATION_JSON)
@Tags({
    // Both tags are listed, so each endpoint of this class appears under both groups in the
    // generated OpenAPI documentation.
    @Tag(name = "API_KIM_Adminmodul", description = "API für das Administrationsmodul"),
    @Tag(name = "AdminModuleInternal", description = "internes API für das Administrationsmodul")
})
public class AdmAuthenticationResource {

    // Clients never see "registered" from authenticateAccount: that value, in any letter case, is
    // replaced by "active" before the account is returned.
    private static final String REG_STAT_REGISTERED = "registered";
    private static final String REG_STAT_ACTIVE = "active";

    // Each of the five endpoints makes exactly one call to this service. The rest of each method
    // only wraps the result or maps a failure to a response.
    @Inject
    private AuthenticationService authService;

    // Read only by determineErrorMessage. The card and PIN endpoints build their error responses
    // without it, so they take no texts from the bundle.
    @Inject
    private AccountManagerMessageBundle msgBundle;


    // The @ResponseStatus annotation and the explicit noContent response below both give 204 on
    // success.
    @POST
    @Path("/")
    @ResponseStatus(Response.Status.NO_CONTENT)
    @Operation(
            summary = "API_KIMAdminAuthenticateCard",
            description = "Authentifizierung mit Konnektor und Karte. Dabei wird der JWT erzeugt, mit dem man den AccountManager aufruft. Der JWT wird nicht zurückgegeben sondern in ihrer Session im Clientmodul gespeichert. Für die Zuordnung der Session wird hier ein Cookie (KIMPLUSADM) zurückgegeben, der ab jetzt für die korrekte Zuordnung ihrer Aufrufe zu der passenden Session dient. Daher muss der Cookie bei jedem Aufruf übergeben werden."
    )
    @ApiResponses({
            // Only 204, 400 and 500 are documented. A 400 can only come from a
            // WebApplicationException thrown by the service, because the method itself builds only
            // 204 and 500.
            @ApiResponse(responseCode = "204", description = "Authentifizierung war erfolgreich"),
            @ApiResponse(responseCode = "400", description = "Validierungsfehler", content = @Content(schema = @Schema(implementation = String.class))),
            @ApiResponse(responseCode = "500", description = "Server- und Konnektorfehler", content = @Content(schema = @Schema(implementation = String.class)))})
    public Response authenticateCard(
            @RequestBody(content = @Content(schema = @Schema(implementation = AuthenticateCardRequest.class), mediaType = MediaType.APPLICATION_JSON), required = true)
            AuthenticateCardRequest request) {
        try {
            // The service's own answer (400 for a blank card handle) passes through; every other
            // exception is logged and answered with 500 and an empty body. No AmException status
            // is passed through on this endpoint.
            authService.authenticateCard(request.getKonnektorId(), request.getCardHandle());
            return Response.noContent().build();
        } catch (WebApplicationException ex) {
            // This catch must stay before the generic one. WebApplicationException is also an
            // Exception, so without this catch the service's chosen status and body would be
            // replaced by a bare 500.
            throw ex;
        } catch (Exception ex) {
            // Only the message text is logged, not the exception itself, so no stack trace is
            // recorded and a null message is logged as the word null.
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Ein Fehler ist aufgetreten: " + ex.getMessage());
            throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).build());
        }
    }

    // Answers 200 with the status the service reports, converted by LoginStatus.of. Per the
    // description, the cookie must be sent so that the right session is read.
    @GET
    @Path("/status")
    @Operation(
            summary = "API_KIMAdminGetAuthStatus",
            description = "Ermöglicht die Abfrage des aktuellen Loginstatus. Es muss der passende Cookie KIMPLUSADM übergeben werden, damit die Sessionzuordnung funktioniert."
    )
    @ApiResponses({
            // Only 200, 401 and 500 are documented, but the AmException branch uses whatever code
            // the exception carries. For example, a 502 reaches the client as 502 with the
            // bad-gateway text.
            @ApiResponse(responseCode = "200", description = "Die Abfrage war erfolgreich", content = @Content(schema = @Schema(implementation = LoginStatus.class))),
            @ApiResponse(responseCode = "401", description = "Authentifizierung fehlgeschlagen", content = @Content(schema = @Schema(implementation = String.class))),
            @ApiResponse(responseCode = "500", description = "Serverfehler", content = @Content(schema = @Schema(implementation = String.class)))})
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLoginStatus() {
        try {
            // An AmException is not logged in its own catch block, but determineErrorMessage logs
            // the mapped message. The generic branch therefore logs twice: once with the raw text
            // and once with the mapped text.
            return Response.ok(LoginStatus.of(authService.getLoginStatus())).build();
        } catch (AmException e) {
            // Worked case: an AmException with code 401 yields status 401 with the unauthorized
            // text in the message object. The exception message is not used, because only code 400
            // reads it.
            throw new WebApplicationException(
                    Response.status(e.getErrorCode())
                            .entity(determineErrorMessage(e.getErrorCode(), e))
                            .build());
        } catch (Exception e) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Ein Fehler ist aufgetreten: " + e.getMessage());
            // Passing 500 makes determineErrorMessage pick the internal-server-error text. The
            // client therefore gets a JSON body here, unlike the empty 500 from authenticateCard
            // and verifyCardPin.
            throw new WebApplicationException(
                    Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                            .entity(determineErrorMessage(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), e))
                            .build());
        }
    }

    // The request body is optional here (required = false), which is why the flag below is read
    // with null checks on both the body and the field.
    @POST
    @Path("/logout")
    @Operation(
            summary = "API_KIMAdminLogout",
            description = "Löscht die Authentifizierungsdaten aus der Session. Wenn clearToken gesetzt ist, dann wird auch der JWT aus der Session gelöscht. Wird das Flag nicht gesetzt, dann wird nur Username und Passwort gelöscht mit denen man am AccountManager authentifiziert ist. Es muss der passende Cookie KIMPLUSADM übergeben werden, damit die Sessionzuordnung funktioniert."
    )
    @ApiResponses({
            @ApiResponse(responseCode = "204", description = "Logout war erfolgreich"),
            @ApiResponse(responseCode = "500", description = "Serverfehler", content = @Content(schema = @Schema(implementation = String.class)))})
    @ResponseStatus(Response.Status.NO_CONTENT)
    public Response logout(
            @RequestBody(content = @Content(schema = @Schema(implementation = LogoutRequest.class), mediaType = MediaType.APPLICATION_JSON), required = false)
            LogoutRequest request) {
        try {
            // A missing body, a missing flag or false all count as false. Only an explicit true
            // asks the service to clear the token as well.
            final boolean clearToken = (request != null && request.getClearToken() != null && request.getClearToken());
            // Only the flag is passed on. What the session loses for true or false is decided by
            // the service.
            authService.logout(clearToken);
            return Response.noContent().build();
        } catch (AmException e) {
            // Same pass-through as getLoginStatus: the AmException code becomes the status and
            // selects the message text.
            throw new WebApplicationException(
                    Response.status(e.getErrorCode())
                            .entity(determineErrorMessage(e.getErrorCode(), e))
                            .build());
        } catch (Exception e) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Ein Fehler ist aufgetreten: " + e.getMessage());
            throw new WebApplicationException(
                    Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                            .entity(determineErrorMessage(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), e))
                            .build());
        }
    }

    // Takes the same AuthenticateCardRequest as authenticateCard and passes its connector id and
    // card handle to the service. Per the description, the service then starts PIN entry at the
    // card terminal.
    @POST
    @Path("/verify-card-pin")
    @Operation(
            summary = "API_KIMAdminVerifyCardPIN",
            description = "Mit diesem Aufruf wird die Verifizierung der Karten-PIN am Konnektor aufgerufen. Dann wird die PIN-Eingabe am Kartenterminal gestartet"
    )
    @ResponseStatus(Response.Status.NO_CONTENT)
    @ApiResponses({
            // The documented 401 is produced only for a KonnektorClientException, in the catch
            // below. No AmException status is passed through on this endpoint.
            @ApiResponse(responseCode = "204", description = "PIN-Verifizierung war erfolgreich"),
            @ApiResponse(responseCode = "401", description = "PIN-Eingabe nicht erfolgreich",content = @Content(schema = @Schema(implementation = String.class))),
            @ApiResponse(responseCode = "500", description = "Server- und Konnektorfehler", content = @Content(schema = @Schema(implementation = String.class)))})
    public Response verifyCardPin(
            @RequestBody(content = @Content(schema = @Schema(implementation = AuthenticateCardRequest.class), mediaType = MediaType.APPLICATION_JSON), required = true)
            AuthenticateCardRequest request) {
        try {
            // Unlike authenticateCard, this method has no separate catch for
            // WebApplicationException. One thrown by the service therefore reaches the catch below
            // and is handled there like any other exception.
            authService.verifyPin(request.getKonnektorId(), request.getCardHandle());
            return Response.noContent().build();
        } catch (Exception ex) {
            // A KonnektorClientException counts as a failed PIN entry and gets 401 with a
            // plain-text body, not the JSON envelope. Every other exception gets 500 with an empty
            // body.
            if (ex instanceof KonnektorClientException) {
                // The log line carries the exception's message, while the client receives only the
                // fixed text.
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "PIN-Eingabe nicht erfolgreich: " + ex.getMessage());
                throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity("PIN-Eingabe nicht erfolgreich").build());
            }
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Ein Fehler ist aufgetreten: " + ex.getMessage());
            throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).build());
        }
    }

    // Per the description, the card must already be selected through authenticateCard and the same
    // cookie sent, so this login runs in that session.
    @POST
    @Path("/account")
    @Operation(
            summary = "API_KIMAdminAuthenticateAccount",
            description = "Diese Methode stellt den Login per Mailaccount dar. Dabei muss vorher die passende Karte mit API_KIMAdminAuthenticateCard ausgewählt werden und der dabei zurückgegebene Cookie (KIMPLUSADM) wieder übergeben werden."
    )
    @ApiResponses({
            // The documented 502 matches the bad-gateway case in determineErrorMessage. The 401
            // and 500 codes map to the unauthorized and internal-error texts.
            @ApiResponse(responseCode = "200", description = "Authentifizierung war erfolgreich", content = @Content(schema = @Schema(implementation = AdmAccount.class))),
            @ApiResponse(responseCode = "401", description = "Nicht authentifiziert", content = @Content(schema = @Schema(implementation = String.class))),
            @ApiResponse(responseCode = "500", description = "Server- und Konnektorfehler", content = @Content(schema = @Schema(implementation = String.class))),
            @ApiResponse(responseCode = "502", description = "VZD nicht erreichbar bzw. liefert Fehler", content = @Content(schema = @Schema(implementation = String.class)))})
    @Produces(MediaType.APPLICATION_JSON)
    public AdmAccount authenticateAccount(
            @RequestBody(content = @Content(schema = @Schema(implementation = AuthenticateAccountRequest.class), mediaType = MediaType.APPLICATION_JSON), required = true)
            AuthenticateAccountRequest request) {
        try {
            // The service result is wrapped in an AdmAccount. The registration-status check below
            // runs on this wrapper, which is the object the client receives.
            AdmAccount result = new AdmAccount(authService.authenticateAccount(request.getUsername(),request.getPassword()));
            // The comparison ignores case and is null-safe, so "Registered" becomes "active",
            // while a null regStat stays null.
            if (Strings.CI.equals(result.getRegStat(), REG_STAT_REGISTERED)) {
                result.setRegStat(REG_STAT_ACTIVE);
            }
            return result;
        } catch (AmException e) {
            // Example: an AmException with code 404 gives status 404 with the account-not-found
            // text, and determineErrorMessage logs that text at ERROR.
            throw new WebApplicationException(
                    Response.status(e.getErrorCode())
                            .entity(determineErrorMessage(e.getErrorCode(), e))
                            .build());
        } catch (Exception e) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Ein Fehler ist aufgetreten: " + e.getMessage());
            // Any other failure ends here as 500, including one raised while building the
            // AdmAccount or rewriting its status.
            throw new WebApplicationException(
                    Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                            .entity(determineErrorMessage(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), e))
                            .build());
        }
    }

    // This mapping differs from AccountInternalResource: 404 uses the account-not-found text, and
    // 403 and 408 have no case here, so they get the unknown-error message. Only 400 adds text
    // from the exception.
    private String determineErrorMessage(int errorCode, Exception e) {
        // Every case and the default assign message, so the empty initial value never reaches the
        // log or the body.
        String message = "";
        switch (errorCode) {
            case HttpServletResponse.SC_BAD_REQUEST:
                // Only this case reads the exception: its message goes through
                // maybeExtractErrorMessage, and the result is placed into the bad-request text.
                // Every caller passes the caught exception, so e is not null here.
                message = msgBundle.kimAmAccountBadRequest(AccountManagerErrorParseUtil.maybeExtractErrorMessage(e.getMessage()));
                break;
            case HttpServletResponse.SC_UNAUTHORIZED:
                message = msgBundle.kimAmAccountUnauthorized();
                break;
            case HttpServletResponse.SC_NOT_FOUND:
                message = msgBundle.kimAmAccountNotFound();
                break;
            case HttpServletResponse.SC_CONFLICT:
                message = msgBundle.kimAmAccountConflict();
                break;
            // 420 is not a registered HTTP status. It gets the same password-policy text as in
            // AccountInternalResource.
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
            // Any code without a case lands here. For example, an AmException with code 503 gives
            // the client status 503 with the unknown-error text, because the caller keeps the
            // original status.
            default:
                message = msgBundle.kimAmAccountUnknownError();
                break;
        }

        // Logs the mapped message on every call at ERROR level, including for AmException paths
        // that are not logged anywhere else.
        LogTool.logOperation(LogTool.LogSeverity.ERROR, "Ein Fehler ist aufgetreten: " + message);
        // escapeJson keeps the body valid JSON when a text holds quotes or backslashes. For
        // example, the text a"b becomes {"message":"a\"b"}.
        return String.format("{\"message\":\"%s\"}", StringEscapeUtils.escapeJson(message));
    }
}
