/*
 * Exposes a JSON REST resource under /konnektor for creating, listing, reading, updating and
 * deleting Konnektor connection settings, and for trusting a Konnektor's TLS server certificate by
 * fingerprint. Settings are kept as flat key/value properties in CmConfigService, with one key per
 * setting and Konnektor id built by the KonnektorConfigParam helpers. Server certificates go to
 * the truststore, and client certificates or credentials go to the keystore. Create and update
 * validate the input, write the store entries, then save the properties, and answer with
 * loadConfiguration, which rebuilds the view from properties and stores. Failures leave as
 * WebApplicationException with a status and a German message; unexpected exceptions are mapped to
 * a generic 500.
 */
package de.garvatia.dranovia.clientmodul.core.config;

import de.garvatia.dranovia.clientmodul.core.config.dto.AuthType;
import de.garvatia.dranovia.clientmodul.core.config.dto.ClientAuthCertificate;
import de.garvatia.dranovia.clientmodul.core.config.dto.Konnektor;
import de.garvatia.dranovia.clientmodul.core.config.dto.KonnektorConfiguration;
import de.garvatia.dranovia.clientmodul.core.config.dto.KonnektorContext;
import de.garvatia.dranovia.clientmodul.core.config.dto.RequestServerCertificate;
import de.garvatia.dranovia.clientmodul.core.config.dto.ServerCertificate;
import de.garvatia.dranovia.clientmodul.core.config.dto.StoreEntry;
import de.garvatia.dranovia.clientmodul.core.config.validation.PropertyValidator;
import de.garvatia.dranovia.clientmodul.core.dto.Credentials;
import de.garvatia.dranovia.clientmodul.core.dto.TlsPartnerType;
import de.garvatia.dranovia.clientmodul.core.mail.util.CertificateUtils;
import de.garvatia.dranovia.clientmodul.core.tls.CertificateDownloadService;
import de.garvatia.dranovia.clientmodul.core.tls.KeyManagerService;
import de.garvatia.dranovia.clientmodul.core.tls.TlsException;
import de.garvatia.dranovia.clientmodul.core.tls.TrustManagerService;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;
import de.garvatia.dranovia.clientmodul.util.be.tls.StoreType;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityScheme;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

import static de.garvatia.dranovia.clientmodul.core.config.KonnektorConfigParam.getIsStandardKonnektorKey;
import static de.garvatia.dranovia.clientmodul.core.config.KonnektorConfigParam.getKonnektorClientSystemId;
import static de.garvatia.dranovia.clientmodul.core.config.KonnektorConfigParam.getKonnektorMandantId;
import static de.garvatia.dranovia.clientmodul.core.config.KonnektorConfigParam.getKonnektorTlsAuthKey;
import static de.garvatia.dranovia.clientmodul.core.config.KonnektorConfigParam.getKonnektorUriKey;
import static de.garvatia.dranovia.clientmodul.core.config.KonnektorConfigParam.getKonnektorUserId;
import static de.garvatia.dranovia.clientmodul.core.config.KonnektorConfigParam.getKonnektorWorkplaceId;

/**
 * Stateless apart from the injected services, so one application-scoped instance serves all
 * requests; every endpoint is documented for OpenAPI and requires HTTP basic auth.
 */
@ApplicationScoped
@Path("/konnektor")
@Produces(MediaType.APPLICATION_JSON)
@Tag(name = "API_KIM_Configuration", description = "API Clientmodul-Konfiguration")
@SecurityScheme(name = "basicAuth", type = SecuritySchemeType.HTTP, scheme = "basic")
@SecurityRequirement(name = "basicAuth")
public class KonnektorResource {

    /**
     * Property store for Konnektor settings; holds the list of known ids, the standard Konnektor
     * id, and the per-id keys read and written here.
     */
    @Inject
    private CmConfigService cmConfigService;

    /**
     * Edits keystore and truststore entries directly: adding from raw bytes, removing by type or
     * alias, and listing entries for detectAuthType.
     */
    @Inject
    private SecurityConfigService securityService;

    /**
     * Reads the client private key entry shown by loadConfiguration and stores or reads
     * username/password credentials under the KON partner type.
     */
    @Inject
    private KeyManagerService keyManagerService;

    /**
     * Reads the trusted server certificate shown by loadConfiguration and stores the certificate
     * accepted by importServerCertificate.
     */
    @Inject
    private TrustManagerService trustManagerService;

    /**
     * Fetches the certificates a TLS server presents at a host and port; importServerCertificate
     * uses it and then picks one by fingerprint.
     */
    @Inject
    private CertificateDownloadService certificateDownloadService;

    /**
     * Creates a Konnektor; the checks run in a fixed order and each one fails before anything is
     * stored. For example, an empty id gives 400, an id with disallowed characters gives 404, and
     * an id that already exists gives 409. Only after these pass are the context and URL checked
     * and the stores written.
     */
    @POST
    @Operation(summary = "API_KIMAddKonnektor", description = "Legt einen neuen Konnektor an.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Der Konnektor wurde erfolgreich angelegt",
                    content = @Content(schema = @Schema(implementation = KonnektorConfiguration.class))),
            @ApiResponse(responseCode = "400", description = "Beim Anlegen des Konnektors gab es Validierungsfehler",
                    content = @Content(schema = @Schema(implementation = String.class, description = "Fehlermeldung"))),
            @ApiResponse(responseCode = "404", description = "Konnektor ID enthält nicht erlaubte Zeichen",
                    content = @Content(schema = @Schema(implementation = String.class, description = "Fehlermeldung"))),
            @ApiResponse(responseCode = "409", description = "Ein Konnektor mit dieser ID existiert bereits",
                    content = @Content(schema = @Schema(implementation = String.class, description = "Fehlermeldung"))),
            @ApiResponse(responseCode = "412", description = "Fingerprint  stimmt nicht überein",
                    content = @Content(schema = @Schema(implementation = String.class, description = "Fehlermeldung"))),
            @ApiResponse(responseCode = "500", description = "Serverfehler",
                    content = @Content(schema = @Schema(implementation = String.class, description = "Fehlermeldung")))})
    public Response createKonnektor(@RequestBody(
            content = @Content(schema = @Schema(implementation = KonnektorConfiguration.class), mediaType = MediaType.APPLICATION_JSON),
            required = true) KonnektorConfiguration konnektorConfiguration) {

        // Checked first, because the later checks and every property key are built from this id.
        if (!PropertyValidator.validateKonnektorIdNotEmpty(konnektorConfiguration.getId())) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Konnektor konnte nicht per API angelegt werden, " +
                    "da die Konnektor-ID nicht leer sein darf");
            throw new WebApplicationException(
                    Response.status(Response.Status.BAD_REQUEST).entity("Konnektor ID darf nicht leer sein").build());
        }

        // Answered with 404 and not 400, matching the documented response codes of this operation.
        if (!PropertyValidator.validateKonnektorIdCharacters(konnektorConfiguration.getId())) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Konnektor konnte nicht per API angelegt werden, " +
                    "da die Konnektor-ID nicht erlaubte Zeichen enthält");
            throw new WebApplicationException(
                    Response.status(Response.Status.NOT_FOUND).entity("Konnektor ID enthält nicht erlaubte Zeichen").build());
        }

        // A true result from validateUniqueKonnektorId is handled as the id already being
        // configured, so the request is refused with 409.
        if (PropertyValidator.validateUniqueKonnektorId(cmConfigService, konnektorConfiguration.getId())) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Konnektor konnte nicht per API angelegt werden, da " +
                    "die Konnektor-ID bereits existiert");
            throw new WebApplicationException(Response.status(Response.Status.CONFLICT)
                    .entity("Ein Konnektor mit dieser ID existiert bereits").build());
        }

        // Rejects a call context with empty values; the else branch that follows holds all
        // remaining validation and the writes.
        if (PropertyValidator.validateKonnektorContextIsEmpty(konnektorConfiguration.getCtx())) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Konnektor konnte nicht per API angelegt werden, da " +
                    "der Aufrufkontext leere Werte enthält");
            throw new WebApplicationException(
                    Response.status(Response.Status.BAD_REQUEST).entity("Der Aufrufkontext des Konnektors enthält leere Werte").build());
        } else {
            // validateHttpsUri returns an error message, or an empty or null string when the URL
            // is acceptable; isNotEmpty covers both of the accepted cases.
            String validateHttpsUri = PropertyValidator.validateHttpsUri(konnektorConfiguration.getUrl());
            if(StringUtils.isNotEmpty(validateHttpsUri)){
                throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(validateHttpsUri).build());
            }

            // Same contract as the URI check: a non-empty result is the message sent back with
            // 400.
            String validateKonnektorProperties = PropertyValidator.validateKonnektorProperties(konnektorConfiguration);
            if(StringUtils.isNotEmpty(validateKonnektorProperties)){
                throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(validateKonnektorProperties).build());
            }
            // From here on, any exception other than WebApplicationException is turned into a
            // generic 500 by the catch below.
            try {
                // Collects every property of the new Konnektor so that they are persisted together
                // in one saveProperties call.
                Map<String, String> konnektorProperties = new HashMap<>();
                konnektorProperties.put(getKonnektorUriKey(konnektorConfiguration.getId()), konnektorConfiguration.getUrl());
                // Written from the request first; it may be forced to "true" below when this is
                // the first Konnektor.
                konnektorProperties.put(getIsStandardKonnektorKey(konnektorConfiguration.getId()), String.valueOf(konnektorConfiguration.isDefaultFlag()));
                // A request without an auth type throws here, and the catch below answers that
                // with 500. The name stored is the one sent, taken before updateClientAuthCert
                // runs.
                konnektorProperties.put(getKonnektorTlsAuthKey(konnektorConfiguration.getId()), konnektorConfiguration.getAuthType().name());
                konnektorProperties.put(getKonnektorClientSystemId(konnektorConfiguration.getId()), konnektorConfiguration.getCtx().getContextClientId());
                konnektorProperties.put(getKonnektorWorkplaceId(konnektorConfiguration.getId()), konnektorConfiguration.getCtx().getContextWorkplaceId());
                konnektorProperties.put(getKonnektorMandantId(konnektorConfiguration.getId()), konnektorConfiguration.getCtx().getContextMandantId());

                // A missing user id is stored as an empty string so that the property key always
                // exists. For example, a context with userId null stores "" under the user-id key.
                String contextUserId = konnektorConfiguration.getCtx().getContextUserId() == null ? "" : konnektorConfiguration.getCtx().getContextUserId();
                konnektorProperties.put(getKonnektorUserId(konnektorConfiguration.getId()), contextUserId);

                // The truststore and keystore are written before the properties. A failure in
                // either helper throws its own 500 and stops the properties from being saved.
                updateServerCertificate(konnektorConfiguration);
                updateClientAuthCert(konnektorConfiguration);


                // The new Konnektor becomes the standard one if the request asks for it, or if no
                // Konnektor is configured yet. For example, with zero existing ids and defaultFlag
                // false, the flag is still stored as "true".
                if (konnektorConfiguration.isDefaultFlag() || cmConfigService.getKonnektorIds().isEmpty()) {
                    konnektorProperties.put(getIsStandardKonnektorKey(konnektorConfiguration.getId()), "true");
                    // Asks the config service to reset the current standard flag, passing the new
                    // id, before the new properties are saved.
                    cmConfigService.setCurrentStandardKonnektorFalse(konnektorConfiguration.getId());
                }
                cmConfigService.saveProperties(konnektorProperties);
            } catch (Exception ex) {
                // Rethrows WebApplicationException unchanged so that statuses and messages chosen
                // deeper down, such as the helper-specific 500 messages, reach the client.
                if (ex instanceof WebApplicationException) {
                    throw ex;
                }else {
                    throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Ein Fehler ist aufgetreten").build());
                }
            }
        }

        // Answers with the configuration as re-read from properties and stores, not with the
        // request body. Passwords and certificate bytes are therefore not echoed back.
        konnektorConfiguration = loadConfiguration(konnektorConfiguration.getId());
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Konnektor wurde erfolgreich per API angelegt");
        return Response.ok(konnektorConfiguration).build();
    }

    /**
     * Lists every configured Konnektor as an id/URL pair; any failure while reading the properties
     * becomes a 500.
     */
    @GET
    @Operation(summary = "API_KIMListKonnektors", description = "Eine liste der derzeit konfigurierten Konnektoren")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Der Konnektor wurde erfolgreich angelegt",
                    content = @Content(mediaType = MediaType.APPLICATION_JSON,
                            array = @ArraySchema(schema = @Schema(implementation = Konnektor.class)))),
            @ApiResponse(responseCode = "500", description = "Serverfehler",
                    content = @Content(schema = @Schema(implementation = String.class, description = "Fehlermeldung")))})
    public List<Konnektor> getKonnektors() {
        try {
            List<Konnektor> konnektors = new ArrayList<>();
            List<String> konnektorIds = cmConfigService.getKonnektorIds();
            // The URL is looked up per id under its URI key; a Konnektor without that key appears
            // with a null URL.
            konnektorIds.forEach(id -> konnektors.add(
                    new Konnektor(id, cmConfigService.getProperty(KonnektorConfigParam.getKonnektorUriKey(id)))
            ));
            return konnektors;
        } catch (Exception ex) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Konnektoren konnten nicht per API ausgegeben werden");
            throw new WebApplicationException(
                    Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Ein Fehler ist aufgetreten").build());
        }
    }


    /**
     * Returns one Konnektor's configuration as rebuilt by loadConfiguration, which does not
     * include certificate contents or credentials.
     */
    @GET
    @Path("{konnektorId}")
    @Operation(summary = "API_KIMGetKonnektor", description = "Lädt die Konfiguration eines bestimmten Konnektors")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Die Konfiguration zu einem bestimmten Konnektor jedoch ohne die konfigurierten Zertifikate",
                    content = @Content(schema = @Schema(implementation = KonnektorConfiguration.class))),
            @ApiResponse(responseCode = "404", description = "Konnektor existiert nicht",
                    content = @Content(schema = @Schema(implementation = String.class, description = "Fehlermeldung"))),
            @ApiResponse(responseCode = "500", description = "Serverfehler",
                    content = @Content(schema = @Schema(implementation = String.class, description = "Fehlermeldung"))) })
    public KonnektorConfiguration getKonnektor(@PathParam("konnektorId") @Parameter(
            name = "konnektorId", in = ParameterIn.PATH, description = "Die ID des Konnektors", required = true) String konnektorId) {

        // loadConfiguration returns null only for an unknown id, so null maps to 404; read errors
        // inside it already raise 500.
        KonnektorConfiguration config = loadConfiguration(konnektorId);
        if (config != null) {
            return config;
        }else {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Konnektor konnte nicht per API ausgegeben werden, " +
                    "da die Konnektor-ID nicht existiert");
            throw new WebApplicationException(
                    Response.status(Response.Status.NOT_FOUND).entity("Konnektor existiert nicht").build());
        }
    }

    /**
     * Deletes a Konnektor's properties and its keystore and truststore entries; an unknown id
     * gives 404 and the standard Konnektor gives 405.
     */
    @DELETE
    @Path("{konnektorId}")
    @Operation(summary = "API_KIMDeleteKonnektor", description = "Löscht den angegebenen Konnektor")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "Der Konnektor wurde erfolgreich gelöscht"),
            @ApiResponse(responseCode = "404", description = "Konnektor existiert nicht",
                    content = @Content(schema = @Schema(implementation = String.class, description = "Fehlermeldung"))),
            @ApiResponse(responseCode = "500", description = "Serverfehler",
                    content = @Content(schema = @Schema(implementation = String.class, description = "Fehlermeldung"))) })
    public Response deleteKonnektor(@PathParam("konnektorId") @Parameter(
            name = "konnektorId", in = ParameterIn.PATH, description = "Die ID des Konnektors", required = true) String konnektorId) {

        // The existence check comes first, so an unknown id is reported as 404 even if it would
        // also match other rules.
        try {
            if (!cmConfigService.getKonnektorIds().contains(konnektorId)) {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Konnektor konnte nicht per API gelöscht werden, da " +
                        "die Konnektor-ID nicht existiert.");
                throw new WebApplicationException(
                        Response.status(Response.Status.NOT_FOUND).entity("Konnektor ID existiert nicht.").build());
            }

            // The standard Konnektor cannot be removed, because doing so would leave the
            // configuration without a standard entry.
            if (cmConfigService.getStandardKonnektorId().equals(konnektorId)) {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Der Standard-Konnektor kann nicht per API " +
                        "gelöscht werden");
                throw new WebApplicationException(Response.status(Response.Status.METHOD_NOT_ALLOWED).entity("Loeschen des Standard Konnektors nicht erlaubt").build());
            }

            //DELETE KOnnektor property
            cmConfigService.deleteKonnektorProperties(konnektorId);

            //DELETE Konnektor from keystore
            securityService.removeEntry(StoreType.KEY_STORE, "KON", konnektorId);
            //DELETE Konnektor fromtruststore
            securityService.removeAllTruststoreEntries(konnektorId);
            // Logged only after the properties, the keystore entry and all truststore entries for
            // this id have been removed.
            LogTool.logOperation(LogTool.LogSeverity.INFO, String.format("Konnektor %s wurde per API ausgegeben", konnektorId));
            // Success is 204 with no body.
            return Response.noContent().build();

        } catch (Exception ex) {
            // Keeps the 404 and 405 responses raised above instead of turning them into 500.
            if(ex instanceof WebApplicationException){
                throw ex;
            }else {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Konnektor konnte nicht per API gelöscht werden");
                throw new WebApplicationException(
                        Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Ein Fehler ist aufgetreten").build());
            }
        }
    }

    /**
     * Updates an existing Konnektor; the id in the path is authoritative and the URL may be
     * omitted to keep the stored one.
     */
    @PUT
    @Path("{konnektorId}")
    @Operation(summary = "API_KIMSetKonnektor", description = "Aktualisiert die Konfiguration eines bestehenden Konnektors.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Der Konnektor wurde erfolgreich aktualisiert.",
                    content = @Content(schema = @Schema(implementation = KonnektorConfiguration.class))),
            @ApiResponse(responseCode = "400", description = "Beim Aktualisieren des Konnektors gab es Validierungsfehler.",
                    content = @Content(schema = @Schema(implementation = String.class, description = "Fehlermeldung"))),
            @ApiResponse(responseCode = "404", description = "Konnektor existiert nicht.",
                    content = @Content(schema = @Schema(implementation = String.class, description = "Fehlermeldung"))),
            @ApiResponse(responseCode = "412", description = "Fingerprint  stimmt nicht überein",
                    content = @Content(schema = @Schema(implementation = String.class, description = "Fehlermeldung"))),
            @ApiResponse(responseCode = "500", description = "Serverfehler",
                    content = @Content(schema = @Schema(implementation = String.class, description = "Fehlermeldung"))) })
    public Response modifyKonnektor(@PathParam("konnektorId") @Parameter(
            name = "konnektorId", in = ParameterIn.PATH, description = "Die ID des Konnektors", required = true) String konnektorId,
            @RequestBody(content = @Content(schema = @Schema(implementation = KonnektorConfiguration.class, description = "Credentials die im Keystore angelegt werden soll"), mediaType =  MediaType.APPLICATION_JSON), required = true) KonnektorConfiguration konnektorConfiguration) {

        // Any exception other than WebApplicationException in this block becomes a generic 500 in
        // the catch below.
        try {
            // Only ids that already exist can be updated; creation goes through the POST endpoint.
            if (!cmConfigService.getKonnektorIds().contains(konnektorId)) {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Konnektor konnte nicht per API aktualisiert werden, da " +
                        "die Konnektor-ID nicht existiert");
                throw new WebApplicationException(
                        Response.status(Response.Status.NOT_FOUND).entity("Konnektor ID existiert nicht.").build());
            }
            // The path id overrides any id in the body, so the store helpers and the final reload
            // use the path id.
            konnektorConfiguration.setId(konnektorId);
            // The stored properties are loaded and then edited with Map.replace, which only
            // changes keys that already exist; no new keys are added on update.
            Map<String, String> konnektorProps = cmConfigService.getKonnektorProperties(konnektorId);

            // The current standard Konnektor must stay standard: a request with defaultFlag false
            // for it is refused with 400.
            if (cmConfigService.getStandardKonnektorId().equals(konnektorId) && !konnektorConfiguration.isDefaultFlag()) {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Konnektor konnte nicht per API aktualisiert werden, da " +
                        "der Konnektor weiterhin Standard-konnektor sein muss");
                throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Default FALSE ist nicht erlaubt fur Standard Konnektor").build());
            }

            // Promotes a non-standard Konnektor to standard when asked. The previous standard is
            // reset below, just before saving.
            if (!cmConfigService.getStandardKonnektorId().equals(konnektorId)) {
                if (konnektorConfiguration.isDefaultFlag()) {
                    konnektorProps.replace(getIsStandardKonnektorKey(konnektorId), "true");
                }
            }

            // The context is checked before the store helpers run, so a rejected request leaves
            // the keystore and truststore unchanged.
            if (PropertyValidator.validateKonnektorContextIsEmpty(konnektorConfiguration.getCtx())) {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Konnektor konnte nicht per API aktualisiert werden, da " +
                        "der Aufrufkontext leere Werte enthält");
                throw new WebApplicationException(
                        Response.status(Response.Status.BAD_REQUEST).entity("Der Aufrufkontext des Konnektors enthält leere Werte").build());
            }

            if (StringUtils.isNotBlank(konnektorConfiguration.getUrl())) {
                String validateHttpsUri = PropertyValidator.validateHttpsUri(konnektorConfiguration.getUrl());
                if (StringUtils.isNotEmpty(validateHttpsUri)) {
                    throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(validateHttpsUri).build());
                }
            }

                // The certificate entries are written before the properties are replaced. A
                // failure in either helper stops the update with its own 500.
                updateServerCertificate(konnektorConfiguration);
                updateClientAuthCert(konnektorConfiguration);

                // Must follow updateClientAuthCert: for a NO_CHANGE request, detectAuthType has
                // already replaced the auth type with the one found in the keystore, and that
                // resolved type is what gets stored.
                konnektorProps.replace(getKonnektorTlsAuthKey(konnektorId), konnektorConfiguration.getAuthType().name());
                konnektorProps.replace(getKonnektorClientSystemId(konnektorId), konnektorConfiguration.getCtx().getContextClientId());
                konnektorProps.replace(getKonnektorWorkplaceId(konnektorId), konnektorConfiguration.getCtx().getContextWorkplaceId());
                konnektorProps.replace(getKonnektorMandantId(konnektorId), konnektorConfiguration.getCtx().getContextMandantId());
                // A null user id becomes an empty string, as in createKonnektor.
                konnektorProps.replace(getKonnektorUserId(konnektorId), konnektorConfiguration.getCtx().getContextUserId() == null ? "" : konnektorConfiguration.getCtx().getContextUserId());
                if (StringUtils.isNotBlank(konnektorConfiguration.getUrl())) {
                    konnektorProps.replace(getKonnektorUriKey(konnektorId), konnektorConfiguration.getUrl());
                }

            // Checked against the standard id as it stood before this save, so the reset only
            // happens when the standard actually moves to this Konnektor.
            if (konnektorConfiguration.isDefaultFlag() && !cmConfigService.getStandardKonnektorId().equals(konnektorId)) {
                cmConfigService.setCurrentStandardKonnektorFalse(konnektorId);
            }
            // All edited keys are saved in one call after every check and store write has
            // succeeded.
            cmConfigService.saveProperties(konnektorProps);
            LogTool.logOperation(LogTool.LogSeverity.INFO, String.format("Konnektor %s wurde per API aktualisiert", konnektorId));

        }catch(Exception ex){
                // Preserves the 404 and 400 responses and the helper-specific 500 messages.
                if(ex instanceof WebApplicationException){
                    throw ex;
                } else {
                    LogTool.logOperation(LogTool.LogSeverity.ERROR, "Konnektor konnte nicht per API aktualisiert werden");
                    throw new WebApplicationException(
                            Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Ein Fehler ist aufgetreten").build());
                }
            }
        // Like create, the response is the configuration re-read from storage.
        konnektorConfiguration = loadConfiguration(konnektorConfiguration.getId());
        return Response.ok(konnektorConfiguration).build();
        }

    /**
     * Downloads the certificates presented by the Konnektor's URL and trusts the one whose
     * fingerprint matches the request. A bad fingerprint format gives 400, no match or a malformed
     * URL gives 412, and other errors give 500.
     */
    @POST
    @Path("{konnektorId}/requestServerCertificate")
    @Operation(summary = "API_KIMRequestKonnektorCertificate", description = "Installiert den Serverzertifikat des Konnektors in den Truststore.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Dem Zertifikat wird jetzt vertraut.",
                    content = @Content(schema = @Schema(implementation = ServerCertificate.class))),
            @ApiResponse(responseCode = "400", description = "Eingabefehler.",
                    content = @Content(schema = @Schema(implementation = String.class, description = "Fehlermeldung"))),
            @ApiResponse(responseCode = "412", description = "Fingerprint stimmt nicht überein",
                    content = @Content(schema = @Schema(implementation = String.class, description = "Fehlermeldung"))),
            @ApiResponse(responseCode = "500", description = "Serverfehler",
                    content = @Content(schema = @Schema(implementation = String.class, description = "Fehlermeldung"))) })
    public Response requestServerCertificate(@PathParam("konnektorId") @Parameter(
            name = "konnektorId", in = ParameterIn.PATH, description = "Die ID des Konnektors", required = true) String konnektorId,
            @RequestBody(content = @Content(schema = @Schema(implementation = RequestServerCertificate.class, description = "Fingerprint des Zertifikates"), mediaType =  MediaType.APPLICATION_JSON), required = true) RequestServerCertificate requestServerCertificate) {

        try {


            // Format is checked before any network access, so an invalid fingerprint never
            // triggers a download.
            if (!PropertyValidator.validateFingerprintForCertificate(requestServerCertificate)) {
                throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Das Format des angegebenen Fingerprint ist nicht korrekt").build());
            }

            // Strips surrounding whitespace, spaces and line breaks. For example, "AB CD\r\nEF"
            // becomes "ABCDEF" before it is compared.
            String fp = requestServerCertificate.getFingerprint().trim().replaceAll(" ", "").replaceAll("\r", "").replaceAll("\n", "");

            // Also stores the matching certificate in the truststore under this Konnektor id
            // before returning it.
            X509Certificate cert = importServerCertificate(konnektorId, fp);

            ServerCertificate result = new ServerCertificate();
            // Only the subject DN of the accepted certificate is returned to the caller.
            result.setCertificateDn(cert.getSubjectDN().getName());


            return Response.ok(result).build();
        }catch (Exception ex){
            // Rethrows the 400, 412 or other status chosen below; anything else, including
            // fingerprint computation errors wrapped in RuntimeException, becomes 500.
            if(ex instanceof WebApplicationException){
                throw ex;
            }else {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Zertifikat konnte nicht geladen werden");
                throw new WebApplicationException(
                        Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Ein Fehler ist aufgetreten").build());
            }
        }

    }

    //PRIVATE METHQODS

    private KonnektorConfiguration loadConfiguration(String konnektorId) {

        // Rebuilds a KonnektorConfiguration from the stored properties plus keystore and
        // truststore data. An unknown id returns null, while any failure while reading a known id
        // becomes a 500 instead of a partial result.
        if (cmConfigService.getKonnektorIds().contains(konnektorId)) {
            try {
                Map<String, String> konnektorProps = cmConfigService.getKonnektorProperties(konnektorId);

                KonnektorConfiguration konnektorConfiguration = new KonnektorConfiguration();
                konnektorConfiguration.setId(konnektorId);

                // The URL is copied as stored; no key means a null URL.
                konnektorConfiguration.setUrl(konnektorProps.get(getKonnektorUriKey(konnektorId)));


                String authType = konnektorProps.get(getKonnektorTlsAuthKey(konnektorId));
                // A missing auth type stays null. A stored value that is not an AuthType constant
                // makes valueOf throw, which the catch below turns into 500.
                konnektorConfiguration.setAuthType(authType != null ? AuthType.valueOf(authType) : null);

                // parseBoolean gives false for a missing key or any text other than "true" in any
                // letter case.
                konnektorConfiguration.setDefaultFlag(Boolean.parseBoolean(konnektorProps.get(getIsStandardKonnektorKey(konnektorId))));

                // An empty ServerCertificate is always set, so callers see a non-null object even
                // when nothing is trusted yet; the DN is filled only if the truststore has an
                // entry for this id.
                ServerCertificate serverCertificate = new ServerCertificate();

                Optional<Certificate> certOpt = trustManagerService.getCertificate(TlsPartnerType.KON, konnektorId);
                if (certOpt.isPresent()) {
                    X509Certificate certificate = (X509Certificate) certOpt.get();
                    serverCertificate.setCertificateDn(certificate.getSubjectDN().getName());
                }

                konnektorConfiguration.setServerCertificate(serverCertificate);

                KonnektorContext ctx = new KonnektorContext();
                ctx.setContextClientId(konnektorProps.get(getKonnektorClientSystemId(konnektorId)));
                ctx.setContextMandantId(konnektorProps.get(getKonnektorMandantId(konnektorId)));
                ctx.setContextWorkplaceId(konnektorProps.get(getKonnektorWorkplaceId(konnektorId)));
                ctx.setContextUserId(konnektorProps.get(getKonnektorUserId(konnektorId)));
                konnektorConfiguration.setCtx(ctx);

                // The client certificate DN is reported only for CERTIFICATE auth, and only when a
                // private key entry exists for this id.
                ClientAuthCertificate clientAuthCertificate = new ClientAuthCertificate();

                if (AuthType.CERTIFICATE.equals(konnektorConfiguration.getAuthType())) {
                    Optional<KeyStore.PrivateKeyEntry> entryOpt = keyManagerService.getPrivateKeyEntry(TlsPartnerType.KON, konnektorId);
                    if (entryOpt.isPresent()) {
                        X509Certificate certificate = (X509Certificate) entryOpt.get().getCertificate();
                        clientAuthCertificate.setCertDn(certificate.getSubjectDN().getName());
                    }
                    konnektorConfiguration.setClientAuthCertificate(clientAuthCertificate);
                }else if(AuthType.PASSWORD.equals(konnektorConfiguration.getAuthType())) {
                    konnektorConfiguration.setCredentials(null);
                }

                // Each successful read is logged, including the reload that follows create and
                // update.
                LogTool.logOperation(LogTool.LogSeverity.INFO, String.format("Konnektor %s wurde per API ausgegeben", konnektorId));
                return konnektorConfiguration;
            }catch(Exception ex){
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Konnektor konnte nicht per API ausgegeben werden");
                throw new WebApplicationException(
                        Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Ein Fehler ist aufgetreten").build());
            }
        } else {
            // Null tells callers that the id is unknown; getKonnektor maps it to 404 and
            // importServerCertificate maps it to 400.
            return null;
        }
    }

    /**
     * Adds the Base64-encoded server certificate from the request to the truststore under this
     * Konnektor id, when one is given. Without a certificate the truststore is left untouched.
     * Decoding or store errors become a 500 with a message specific to the server certificate.
     */
    private void updateServerCertificate(KonnektorConfiguration konnektorConfiguration) {
        try {
            // Both the wrapper object and its certificate text must be present; a configuration
            // without a server certificate skips this step silently.
            if (konnektorConfiguration.getServerCertificate() != null && konnektorConfiguration.getServerCertificate().getCertificate() != null) {
                byte[] cert = Base64.getDecoder().decode(konnektorConfiguration.getServerCertificate().getCertificate());
                securityService.addToTrustStoreByString("KON", cert, konnektorConfiguration.getId());
            }
        } catch (Exception ex) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Bei der Aktualisierung des Serverzertifikats per API ist ein Fehler aufgetreten");
            throw new WebApplicationException(
                    Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Bei der Aktualisierung des Serverzertifikats des Konnektors per API ist ein Fehler aufgetreten").build());
        }
    }

    /**
     * Makes the keystore match the requested auth type. CERTIFICATE installs the client
     * certificate and removes any stored password entry, PASSWORD stores credentials and removes
     * any certificate entry, NONE removes both, and NO_CHANGE resolves the type from the keystore.
     * Any failure, including a missing auth type, becomes a 500 with a client-auth-specific
     * message.
     */
    private void updateClientAuthCert(KonnektorConfiguration konnektorConfiguration) {
        try {
            // getAuthType must not be null here: the equals call on it throws, and the catch turns
            // that into 500.
            if (konnektorConfiguration.getAuthType().equals(AuthType.CERTIFICATE)) {

                // CERTIFICATE requires a clientAuthCertificate with Base64 content. The decoded
                // bytes are passed as a stream together with the supplied password.
                byte[] cert = Base64.getDecoder().decode(konnektorConfiguration.getClientAuthCertificate().getBase64Cert());

                securityService.addToKeystore(TlsPartnerType.KON, konnektorConfiguration.getClientAuthCertificate().getPassword(), new ByteArrayInputStream(cert), konnektorConfiguration.getId());
                //JUst In case user has uploaded username whereas auth=CERTIFICATE
                securityService.removeEntryFromKeystore(TlsPartnerType.KON, StoreEntry.Type.pass, konnektorConfiguration.getId());
            } else if (konnektorConfiguration.getAuthType().equals(AuthType.PASSWORD)) {
                // Copies only username and password into a fresh Credentials object; a PASSWORD
                // request without credentials throws here and is answered with 500.
                Credentials credentials = new Credentials();
                credentials.setUsername(konnektorConfiguration.getCredentials().getUsername());
                credentials.setPassword(konnektorConfiguration.getCredentials().getPassword());
                keyManagerService.addCredentials(TlsPartnerType.KON, credentials, konnektorConfiguration.getId());
                //JUst In case user has uploaded clientCert whereas auth=PASSWORD
                securityService.removeEntryFromKeystore(TlsPartnerType.KON, StoreEntry.Type.cert, konnektorConfiguration.getId());
            } else if (konnektorConfiguration.getAuthType().equals(AuthType.NONE)) {
                // Removes both entry types so that no client authentication material remains for
                // this Konnektor.
                securityService.removeEntryFromKeystore(TlsPartnerType.KON, StoreEntry.Type.cert, konnektorConfiguration.getId());
                securityService.removeEntryFromKeystore(TlsPartnerType.KON, StoreEntry.Type.pass, konnektorConfiguration.getId());
            } else if (konnektorConfiguration.getAuthType().equals(AuthType.NO_CHANGE)) {
                // Leaves the stores as they are and only rewrites the auth type on the passed
                // object, which modifyKonnektor then persists.
                detectAuthType(konnektorConfiguration);
            }
        } catch (Exception ex) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Bei der Aktualisierung des ClientAuth-Zertifikats per API ist ein Fehler aufgetreten");
            throw new WebApplicationException(
                    Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Bei der Aktualisierung des ClientAuth-Zertifikats des Konnektors per API ist ein Fehler aufgetreten").build());
        }
    }

    /**
     * Finds the keystore entry whose alias is "KON-" followed by the id; for id "k1" that is
     * "KON-k1". A certificate entry gives CERTIFICATE, and any other entry gives PASSWORD only if
     * credentials can be read for the id, otherwise the type stays as it was. With no entry the
     * type becomes NONE.
     */
    private void detectAuthType(KonnektorConfiguration konnektorConfiguration) {
        securityService.listStore(StoreType.KEY_STORE).stream()
                .filter(storeEntry -> storeEntry.getAlias().equals("KON-".concat(konnektorConfiguration.getId())))
                .findAny()
                .ifPresentOrElse(entry -> {
                    if (entry.getType().equals(StoreEntry.Type.cert)) {
                        konnektorConfiguration.setAuthType(AuthType.CERTIFICATE);
                    } else {
                        keyManagerService.getCredentials(TlsPartnerType.KON, konnektorConfiguration.getId())
                                .ifPresent(credentials -> konnektorConfiguration.setAuthType(AuthType.PASSWORD));
                    }
                }, () -> konnektorConfiguration.setAuthType(AuthType.NONE));
    }

    /**
     * Downloads the certificates served at the Konnektor's stored URL and trusts the first one
     * whose fingerprint equals the given one, ignoring letter case. An unknown id gives 400, and
     * no match or a malformed URL gives 412 with the exception message.
     */
    private X509Certificate importServerCertificate(String konnektorId, String fingerprint) {
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Es wird versucht ein Serverzertifikat herunterzuladen...");

        KonnektorConfiguration config = loadConfiguration(konnektorId);
        if (config == null) {
            throw new WebApplicationException(
                    Response.status(Response.Status.BAD_REQUEST).entity("Konnektor-Konfiguration konnte nicht geladen werden").build());
        }

        String uri = config.getUrl();
        // Normalised the same way as in requestServerCertificate, so callers may pass the
        // fingerprint with spaces or line breaks.
        String receivedFingerprint = fingerprint.trim().replaceAll(" ", "")
                .replaceAll("\r", "")
                .replaceAll("\n", "");
        URL url = null;

        try {
            url = new URL(uri);
            int port = url.getPort() == -1 ? 443 : url.getPort();
            Optional<X509Certificate> foundCertificate = certificateDownloadService
                    .downloadCertificates(url.getHost(), port)
                    .stream()
                    .filter(cert -> {
                        // Fingerprint errors cannot be thrown as checked exceptions inside the
                        // lambda, so they are wrapped. They escape the catch below and end as a
                        // 500 in the calling endpoint.
                        try {
                            String fp = CertificateUtils.getCertificateFingerprint(cert);
                            return StringUtils.equalsIgnoreCase(fp, receivedFingerprint);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    })
                    .findFirst();

            if (foundCertificate.isPresent()) {
                LogTool.logOperation(LogTool.LogSeverity.INFO, "Serverzertifikat gefunden. Wird gespeichert...");
                // The matching certificate is stored under this Konnektor id, which is the same
                // key loadConfiguration reads its DN from.
                trustManagerService.addCertificate(TlsPartnerType.KON, foundCertificate.get(), konnektorId);
                LogTool.logOperation(LogTool.LogSeverity.INFO, "Es wurde ein neues Serverzertifikat ins" +
                        " Truststore aufgenommen");
                return foundCertificate.get();
            } else {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Es konnte kein Zertifikat mit dem übergebenen " +
                        "Fingerprint gefunden werden");
                // Thrown as TlsException so that the catch below answers 412 with this message.
                throw new TlsException("Es wurde kein Server-Zertifikat mit dem angegebenen Fingerprint bereitgestellt");
            }
        }catch (TlsException|MalformedURLException e){
            // Only TlsException and MalformedURLException are mapped to 412 here; other exceptions
            // pass through to the caller's generic handling.
            throw new WebApplicationException(Response.status(Response.Status.PRECONDITION_FAILED).entity(e.getMessage()).build());
        }
    }
}
