/*
 * Serves the REST endpoints under /keystore that list, add, delete, export and generate entries in
 * the client module's keystore. Each handler first checks its path, query and body input. It
 * rejects disallowed combinations of partner type and entry type with 403 and incomplete input
 * with 400. It then calls SecurityConfigService, passing a connector id that identifyKonnektorId
 * resolves, which falls back to the standard connector when none is given. Service failures and
 * missing entries become WebApplicationException responses whose body is a German message text.
 * The class keeps no mutable state of its own beyond the two injected services.
 */
package de.garvatia.dranovia.clientmodul.core.config;

import de.garvatia.dranovia.clientmodul.core.config.dto.Credential;
import de.garvatia.dranovia.clientmodul.core.config.dto.GenerateServerCertificate;
import de.garvatia.dranovia.clientmodul.core.config.dto.PrivateKey;
import de.garvatia.dranovia.clientmodul.core.config.dto.StoreEntry;
import de.garvatia.dranovia.clientmodul.core.dto.TlsPartnerType;
import de.garvatia.dranovia.clientmodul.core.exception.CMErrorKey;
import de.garvatia.dranovia.clientmodul.core.exception.CMException;
import de.garvatia.dranovia.clientmodul.core.exception.StoreException;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;
import de.garvatia.dranovia.clientmodul.util.be.tls.StoreType;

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
import jakarta.inject.Inject;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the API endpoints for operations on the keystore
 *
 */
@ApplicationScoped
@Path("/keystore")
@Produces({MediaType.APPLICATION_JSON})
@Tag(name = "API_KIM_Configuration", description = "API Clientmodul-Konfiguration")
@SecurityScheme(name = "basicAuth", type = SecuritySchemeType.HTTP, scheme = "basic")
@SecurityRequirement(name = "basicAuth")
public class KeystoreResource
{
    // Name of the only query parameter that list accepts. The same constant binds the @QueryParam,
    // so the manual check of the raw query map and the injected argument always refer to the same
    // key.
    public static final String EXTENDED_RESPONSE_PARAM = "extendedResponse";
    // Compared with equalsIgnoreCase in list, so "TRUE" and "True" are accepted as well.
    public static final String TRUE = "true";
    // Only checked to tell a valid false apart from garbage. A value equal to it, ignoring case,
    // yields extended = false rather than a 400 response.
    public static final String FALSE = "false";

    // Used only in generate, to write the full stack trace of a CMException next to the LogTool
    // operation entry.
    private static final Logger LOG = LoggerFactory.getLogger(KeystoreResource.class);

    // Receives every store operation: listing, adding private keys and credentials, removing,
    // exporting and generating the server certificate.
    @Inject
    private SecurityConfigService securityService;

    // Consulted only by identifyKonnektorId to supply the default connector id.
    @Inject
    private KonnektorConfigurationService konnektorConfigurationService;

    /**
     * Lists the entries of the keystore.
     * It is possible to give optional query parameter "extendedResponse" with value "true"
     * to get all details of a keystore entry
     *
     * @param extendedResponse Value must be equal to "true" or "false" (case-insensitive)
     * @return List of keystore entries
     */
    @GET
    @Operation(summary = "API_KIMListKeyCerts",
            description = "Listet die Einträge des Keystores auf.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",
                    description = "Einträge des Keystores wurden erfolgreich aufgelistet",
                    content = @Content(schema = @Schema(implementation = StoreEntry[].class,
                            description = "Beschreibung eines Keystore-Eintrags"))),
            @ApiResponse(responseCode = "400",
                    description = "Ungültiger Parameter wurde übergeben",
                    content = @Content(schema = @Schema(implementation = String.class,
                            description = "Fehlermeldung"))),
            @ApiResponse(responseCode = "500",
                    description = "Serverfehler",
                    content = @Content(schema = @Schema(implementation = String.class,
                            description = "Fehlermeldung")))
    })
    public List<StoreEntry> list(
            @Context UriInfo uriInfo,
            @QueryParam(EXTENDED_RESPONSE_PARAM)
            @Parameter(name = "extendedResponse",
                    in = ParameterIn.QUERY,
                    description = "Optional: Bei true werden zusätzliche Attribute (keyType, validTo) geliefert")
            String extendedResponse)
    {
        // The raw query map is read in addition to the injected argument because JAX-RS silently
        // ignores undeclared parameters. Only this map reveals unknown keys such as ?foo=1, which
        // must be rejected with 400.
        MultivaluedMap<String, String> params = uriInfo.getQueryParameters();
        // A request without any query string takes the else branch and uses the service's default
        // listing, without an explicit detail flag.
        if (!params.isEmpty())
        {
            // Passes only when the map holds exactly one distinct key and that key is
            // extendedResponse. For example, ?extendedResponse=true&sort=x has size 2 and
            // ?verbose=true lacks the key; both get 400 "Unbekannter Parameter".
            if (!(params.size() <= 1 && params.containsKey(EXTENDED_RESPONSE_PARAM)))
            {
                throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Unbekannter Parameter").build());
            }

            // The parameter is present but its value must be true or false ignoring case.
            // ?extendedResponse= gives an empty string and ?extendedResponse=yes gives "yes"; both
            // fail here and end in 400 naming the parameter.
            if (TRUE.equalsIgnoreCase(extendedResponse) || FALSE.equalsIgnoreCase(extendedResponse))
            {
                // At this point the value is known to be one of the two literals, so a single
                // case-insensitive comparison with TRUE decides the flag. For example, "False"
                // gives false.
                boolean extended = TRUE.equalsIgnoreCase(extendedResponse);
                // The two-argument overload lets the service add the extra attributes when
                // extended is true.
                return securityService.listStore(StoreType.KEY_STORE, extended);
            }
            else
                throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Ungültiger Wert für " + EXTENDED_RESPONSE_PARAM)
                        .build());
        }
        else
        {
            // The single-argument overload leaves the level of detail to the service's default for
            // the keystore.
            return securityService.listStore(StoreType.KEY_STORE);
        }
    }

    /**
     * Adds a new privatekey to the clientmodul's keystore
     *
     * @param tlsPartnerType Partnertype für den ein Zertifikat im Keystore hinzugefügt werden soll.
     * @param privateKey PrivateKey der im Keystore angelegt werden soll
     * @return Beschreibung des angelegten Keystore-Eintrags
     */
    @POST
    @Path("/{tlsPartnerType}/cert")
    @Operation(summary = "API_KIMAddKeyCert",
            description = "Ergänzt den Keystore des Clientmoduls um einen PrivateKey Eintrag.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",
                    description = "PrivateKeys wurde erfolgreich zum Keystore hinzugefügt",
                    content = @Content(schema = @Schema(implementation = StoreEntry.class,
                            description = "Beschreibung eines Keystore-Eintrags"))),
            @ApiResponse(responseCode = "400",
                    description = "Ungültige Parameter wurden übergeben",
                    content = @Content(schema = @Schema(implementation = String.class,
                            description = "Fehlermeldung"))),
            @ApiResponse(responseCode = "500",
                    description = "Serverfehler",
                    content = @Content(schema = @Schema(implementation = String.class,
                            description = "Fehlermeldung")))
    })
    public StoreEntry create(
            @PathParam("tlsPartnerType")
                    @Parameter(name = "tlsPartnerType",
                            in = ParameterIn.PATH,
                            required = true,
                            description = "Der Partnertype unter dem der PrivateKey Eintrag im Keystore angelegt werden soll.")
                    TlsPartnerType tlsPartnerType,
            @QueryParam("konnektorId")
            @Parameter(name = "konnektorId",
                    in = ParameterIn.QUERY,
                    description = "Die ID des Konnektors. Wenn dieser nicht übergeben wird, dann wird der Standard-Konnektor genommen.")
                    String konnektorId,
            @RequestBody(content = @Content(schema = @Schema(implementation = PrivateKey.class,
                    description = "PrivateKey der im Keystore angelegt werden soll"),
                    mediaType = MediaType.APPLICATION_JSON), required = true)
            PrivateKey privateKey) throws IOException
    {
        // Private key and certificate uploads are refused for API_USER with 403 before the request
        // body is inspected at all. Every other partner type continues to the content check.
        if (TlsPartnerType.API_USER.equals(tlsPartnerType))
        {
            throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN).entity("Operation nicht erlaubt").build());
        }

        // StringUtils.isEmpty treats both null and "" as empty, so the password must have at least
        // one character. The certificate bytes must be a non-empty array. The bytes are wrapped in
        // a ByteArrayInputStream so the service reads them as a stream, together with the resolved
        // connector id.
        if (!StringUtils.isEmpty(privateKey.getPassword()) && privateKey.getBase64Cert().length != 0)
        {
            // private key and certificate given
            return securityService.addToKeystore(tlsPartnerType, privateKey.getPassword(),
                    new ByteArrayInputStream(privateKey.getBase64Cert()), identifyKonnektorId(konnektorId));
        }
        else
        {
            // Reached when the password is empty or the certificate array has length 0. It answers
            // 400 without calling the service.
            throw new WebApplicationException(
                Response.status(Response.Status.BAD_REQUEST)
                        .entity("Zertifikat und Passwort dürfen nicht leer sein").build());
        }
    }

    /**
     * Adds a new username and the corresponding password to the keystore
     * @param tlsPartnerType Partnertype für den ein Credential im Keystore hinzugefügt werden soll.
     * @param credential Credentials die im Keystore angelegt werden soll
     * @return Beschreibung des angelegten Keystore-Eintrags
     */
    @POST
    @Path("/{tlsPartnerType}/pass")
    @Operation(summary = "API_KIMAddKeyCredentials",
            description = "Ergänzt den Keystore des Clientmoduls um einen Credential Eintrag.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",
                    description = "Credentials wurden erfolgreich zum Keystore hinzugefügt",
                    content = @Content(schema = @Schema(implementation = StoreEntry.class,
                            description = "Beschreibung eines Keystore-Eintrags"))),
            @ApiResponse(responseCode = "400",
                    description = "Ungültige Parameter wurden übergeben",
                    content = @Content(schema = @Schema(implementation = String.class,
                            description = "Fehlermeldung"))),
            @ApiResponse(responseCode = "403",
                    description = "Operation nicht erlaubt",
                    content = @Content(schema = @Schema(implementation = String.class,
                            description = "Fehlermeldung"))),
            @ApiResponse(responseCode = "500",
                    description = "Serverfehler",
                    content = @Content(schema = @Schema(implementation = String.class,
                            description = "Fehlermeldung")))
    })
    public StoreEntry create(
            @PathParam("tlsPartnerType")
            @Parameter(name = "tlsPartnerType",
                    in = ParameterIn.PATH,
                    required = true,
                    description = "Der Partnertype unter dem der Credentials Eintrag im Keystore angelegt werden soll.")
            TlsPartnerType tlsPartnerType,
            @QueryParam("konnektorId")
            @Parameter(name = "konnektorId",
                    in = ParameterIn.QUERY,
                    description = "Die ID des Konnektors. Wenn dieser nicht übergeben wird, dann wird der Standard-Konnektor genommen.")
                    String konnektorId,
            @RequestBody(content = @Content(schema = @Schema(implementation = Credential.class,
                    description = "Credentials die im Keystore angelegt werden soll"),
                    mediaType = MediaType.APPLICATION_JSON), required = true)
                    Credential credential)
    {
        // Credential entries are refused for SERVER with 403. Unlike the certificate upload,
        // API_USER is allowed here.
        if (TlsPartnerType.SERVER.equals(tlsPartnerType))
        {
            throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN).entity("Operation nicht erlaubt").build());
        }

        // Both username and password must be non-null and non-empty. For example, username "admin"
        // with password "" fails and ends in 400.
        if (!StringUtils.isEmpty(credential.getUsername()) && !StringUtils.isEmpty(credential.getPassword()))
        {
            // Uses the username/password overload of addToKeystore, as opposed to the stream-based
            // overload used for private keys.
            return securityService.addToKeystore(tlsPartnerType, credential.getUsername(), credential.getPassword(),
                    identifyKonnektorId(konnektorId));
        }
        else
        {
            // Answered when either field is missing, without touching the keystore.
            throw new WebApplicationException(
                Response.status(Response.Status.BAD_REQUEST)
                        .entity("Benutzername und Passwort dürfen nicht leer sein").build());
        }
    }

    /**
     * Deletes an entry from the keystore of the clientmodul.
     *
     * @param type The entry type (private key or credentials)
     * @param konnektorId Optional: Id des Konnektors, dessen Schlüssel gelöscht werden soll.
     *         Wenn nicht gegeben, dann wird die Standard-Konnektor-ID verwendet.
     * @return a detailed description of the deleted entry
     */
    @DELETE
    @Path("/{tlsPartnerType}/{type}")
    @Operation(summary = "API_KIMDeleteKeyEntry",
            description = "Entfernt einen Eintrag aus den Keystore.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",
                    description = "Eintrag wurde erfolgreich aus dem Keystore entfernt",
                    content = @Content(schema = @Schema(implementation = StoreEntry.class,
                            description = "Beschreibung des entfernten Keystore-Eintrags"))),
            @ApiResponse(responseCode = "403",
                    description = "Operation nicht erlaubt",
                    content = @Content(schema = @Schema(implementation = String.class,
                            description = "Fehlermeldung"))),
            @ApiResponse(responseCode = "404",
                    description = "Eintrag im Keystore nicht vorhanden",
                    content = @Content(schema = @Schema(implementation = String.class,
                            description = "Fehlermeldung"))),
            @ApiResponse(responseCode = "500",
                    description = "Serverfehler",
                    content = @Content(schema = @Schema(implementation = String.class,
                            description = "Fehlermeldung")))
    })
    public StoreEntry remove(
            @PathParam("tlsPartnerType")
            @Parameter(name = "tlsPartnerType",
                    in = ParameterIn.PATH,
                    required = true,
                    description = "Der Partnertype für den ein Eintrag im Keystore entfernt werden soll.")
                    TlsPartnerType tlsPartnerType,
            @PathParam("type") @Parameter(name = "type",
                    in = ParameterIn.PATH,
                    required = true,
                    description = "Die Art des Eintrags (PrivateKey oder Credentials)") StoreEntry.Type type,
            @QueryParam("konnektorId")
            @Parameter(name = "konnektorId",
                    in = ParameterIn.QUERY,
                    description = "Die ID des Konnektors. Wenn dieser nicht übergeben wird, dann wird der Standard-Konnektor genommen.")
                    String konnektorId)
    {
        // SERVER entries can never be deleted, whatever the type. API_USER entries may be deleted
        // only when the type is not cert. For example, DELETE /keystore/API_USER/cert gets 403,
        // while DELETE /keystore/API_USER/pass reaches the service.
        if (TlsPartnerType.SERVER.equals(tlsPartnerType)
                || (TlsPartnerType.API_USER.equals(tlsPartnerType) && StoreEntry.Type.cert.equals(type)))
        {
            throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN).entity("Operation nicht erlaubt").build());
        }
        else
        {
            // The service reports the outcome as an Optional. An empty result means no entry
            // matched this partner type, type and connector combination.
            Optional<StoreEntry> removedEntry = securityService.removeEntryFromKeystore(
                    tlsPartnerType, type, identifyKonnektorId(konnektorId));
            // Presence of a value means the entry existed and was removed, so its description is
            // returned to the caller.
            if(removedEntry.isPresent())
            {
                return removedEntry.get();  // status code 200. Return removed entry
            }
            else
            {
                // An empty Optional is translated into 404 rather than a successful empty body, so
                // clients can tell a missing entry from a deletion.
                throw new WebApplicationException(
                        Response.status(Response.Status.NOT_FOUND).entity("Eintrag konnte im Keystore nicht gefunden werden").build());
            }
        }
    }

    /**
     * Exports a TLS certificate stored in the clientmodul's keystore in PEM format.
     *
     * @param konnektorId Optional: ID des Konnektors, für den das Zertifikat exportiert werden soll.
     *         Wenn nicht gegeben, dann wird die Standard-Konnektor-ID verwendet.
     * @return Zertifikate im PEM Format
     */
    @GET
    @Path("/{tlsPartnerType}/export")
    @Operation(summary = "API_KIMExportKeyCert",
            description = "Exportiert ein Zertifikat im PEM Format.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",
                    description = "Zertifikat wurde erfolgreich exportiert",
                    content = @Content(schema = @Schema(implementation = String.class, description = "Zertifikat"))),
            @ApiResponse(responseCode = "403",
                    description = "Falscher TLS-Partnertyp",
                    content = @Content(schema = @Schema(implementation = String.class, description = "Fehlermeldung"))),
            @ApiResponse(responseCode = "404",
                    description = "Keinen Zertifikat gefunden",
                    content = @Content(schema = @Schema(implementation = String.class, description = "Fehlermeldung"))),
            @ApiResponse(responseCode = "500",
                    description = "Serverfehler",
                    content = @Content(schema = @Schema(implementation = String.class, description = "Fehlermeldung")))
    })
    public String export(
            @PathParam("tlsPartnerType")
                @Parameter(name = "tlsPartnerType",
                        in = ParameterIn.PATH,
                        required = true,
                        description = "Der Partnertype für den zu exportierenden Eintrag. Unterstützt werden: SERVER")
                    TlsPartnerType tlsPartnerType,
            @QueryParam("konnektorId")
                @Parameter(name = "konnektorId",
                        in = ParameterIn.QUERY,
                        description = "Die ID des Konnektors. Wenn dieser nicht übergeben wird, dann wird der Standard-Konnektor genommen.")
                String konnektorId)
    {
        // Both the partner type check and the service call sit inside the try, so the CMException
        // handler below can translate their error keys into HTTP statuses.
        try
        {
            // Only the SERVER certificate can be exported. Any other partner type, for example
            // API_USER, is rejected before the service is called.
            if (!tlsPartnerType.equals(TlsPartnerType.SERVER))
            {
                // Raised with KS_EXPORT_FORBIDDEN, the key the error handling below translates
                // into 403, carrying this message as the body.
                throw new StoreException(CMErrorKey.KS_EXPORT_FORBIDDEN, "Es können nur die Server-HTTPS-Zertifikate exportiert werden");
            }
            // Returns the PEM text produced by the service for the resolved connector.
            return securityService.exportCertificate(tlsPartnerType, identifyKonnektorId(konnektorId));
        }
        catch (CMException e)
        {
            // The error key decides the status: KS_EXPORT_FORBIDDEN gives 403, KS_EXPORT_NOT_FOUND
            // gives 404, and any other key falls through to 500. Each response uses the exception
            // message as its body.
            if (e.getCmErrorKey().equals(CMErrorKey.KS_EXPORT_FORBIDDEN))
                throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN).entity(e.getMessage()).build());
            // The not-found key is checked only after the forbidden key. A CMException matching
            // neither falls through to the 500 below.
            if (e.getCmErrorKey().equals(CMErrorKey.KS_EXPORT_NOT_FOUND))
                throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).entity(e.getMessage()).build());
            // Default for every CMException whose key is neither forbidden nor not found.
            throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build());
        }
        catch (Exception e)
        {
            // Any other exception, including runtime errors from the service, becomes 500 with its
            // message. Unlike generate, nothing is logged here.
            throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build());
        }
    }

    /**
     * Generates new TLS server certificate for Clientmodul.
     *
     * @return an empty response (status 204) on success
     */
    @POST
    @Path("/generateServerCert")
    @Operation(summary = "API_KIMGenerateSrvCert",
            description = "Generiert ein neues TLS-Serverzertifikat für das Clientmodul.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204",
                    description = "Zertifikat wurde erfolgreich erstellt",
                    content = @Content(schema = @Schema(implementation = String.class, description = "Zertifikat"))),
            @ApiResponse(responseCode = "400",
                    description = "Ungültige Parameter wurden übergeben",
                    content = @Content(schema = @Schema(implementation = String.class,
                            description = "Fehlermeldung"))),
            @ApiResponse(responseCode = "500",
                    description = "Serverfehler",
                    content = @Content(schema = @Schema(implementation = String.class,
                            description = "Fehlermeldung")))
    })
    public Response generate(
            @RequestBody(content = @Content(schema = @Schema(implementation = GenerateServerCertificate.class,
                    description = "Benutzerdefiniertes Zertifikat generieren"),
                    mediaType = MediaType.APPLICATION_JSON),required = true)
            GenerateServerCertificate certificateRequest)
    {
        try
        {
            // Passes the requested common name, the validity end and the string value of the
            // requested key type. The service performs the actual validation and reports bad input
            // through CMErrorKey values.
            securityService.generateServerCertificate(certificateRequest.getCertificateCN(),
                    certificateRequest.getValidTo(), certificateRequest.getKeyType().getValue());
            // Success carries no body, so the response is built explicitly as 204 instead of
            // returning an entity.
            return Response.noContent().build();
        }
        catch (CMException e)
        {
            // Only CMException failures are written to the operation log and the application log.
            // Exceptions caught by the generic handler below are turned into 500 without logging
            // here.
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Fehler beim Generieren eines neuen TLS Serverzertifikats");
            LOG.error(ExceptionUtils.getStackTrace(e));
            // An invalid CN format or an invalid validity date counts as a client input error and
            // is answered with 400. Every other CMException key ends as 500.
            if (List.of(CMErrorKey.KS_INVALID_CN_FORMAT, CMErrorKey.KS_INVALID_UNTIL).contains(e.getCmErrorKey()))
            {
                throw new WebApplicationException(
                        Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build());
            }
            // Fallback for CMException keys that are not input errors. The exception message is
            // still sent as the body.
            throw new WebApplicationException(
                    Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build());
        }
        catch (Exception e)
        {
            // Catches anything that is not a CMException and maps it to 500 with the exception
            // message.
            throw new WebApplicationException(
                Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build());
        }
    }

    // Resolves the connector id for the add, delete and export endpoints. A null or empty value,
    // for example ?konnektorId=, is replaced by the standard connector id from the configuration
    // service. Any other value is passed on unchanged, without checking here that such a connector
    // exists.
    private String identifyKonnektorId(String konnektorId)
    {
        if (StringUtils.isEmpty(konnektorId))
            return konnektorConfigurationService.getStandardKonnektorId();
        return konnektorId;
    }
}
