/*
 * Exposes REST endpoints under /truststore to list, add and remove trusted certificates,
 * delegating all store access to SecurityConfigService. Listing inspects the raw query map, so
 * only an extendedResponse parameter with a true or false value is accepted. Adding maps the path
 * alias onto a TlsPartnerType and then attaches a connector id for every type except CLIENT. A
 * missing or empty id resolves to the standard connector from KonnektorConfigurationService.
 * Removal passes the alias through unchanged and turns an empty result into 404.
 */
package de.garvatia.dranovia.clientmodul.core.config;

import de.garvatia.dranovia.clientmodul.core.config.dto.StoreEntry;
import de.garvatia.dranovia.clientmodul.core.config.dto.TrustedCertificate;
import de.garvatia.dranovia.clientmodul.core.dto.TlsPartnerType;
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
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

@ApplicationScoped
@Path("/truststore")
@Produces(MediaType.APPLICATION_JSON)
@Tag(name = "API_KIM_Configuration", description = "API Clientmodul-Konfiguration")
@SecurityScheme(type = SecuritySchemeType.HTTP, name = "basicAuth", scheme = "basic")
@SecurityRequirement(name = "basicAuth")
public class TruststoreResource {
  public static final String EXTENDED_RESPONSE_PARAM = "extendedResponse";
  /**
   * Compared case-insensitively, so "True" or "FALSE" are accepted as well.
   */
  public static final String TRUE = "true";
  public static final String FALSE = "false";

  @Inject private SecurityConfigService securityService;
  /**
   * Used only by identifyKonnektorId to supply the standard connector id.
   */
  @Inject private KonnektorConfigurationService konnektorConfigurationService;

  @GET
  @Operation(
      summary = "API_KIMListTrustCerts",
      description = "Listet die Zertifikate des Truststores auf.")
  @ApiResponses(
      value = {
        @ApiResponse(
            responseCode = "200",
            description = "Zertifikate des Truststores wurden erfolgreich aufgelistet",
            content =
                @Content(
                    schema =
                        @Schema(
                            implementation = StoreEntry[].class,
                            description = "Beschreibung eines Truststore-Eintrags"))),
        @ApiResponse(
            responseCode = "400",
            description = "Ungültigerdas wä Parameter wurde übergeben",
            content =
                @Content(
                    schema = @Schema(implementation = String.class, description = "Fehlermeldung"))),
        @ApiResponse(
            responseCode = "500",
            description = "Serverfehler",
            content =
                @Content(
                    schema = @Schema(implementation = String.class, description = "Fehlermeldung")))
      })
  public List<StoreEntry> list(
      @Context UriInfo uriInfo,
      @Parameter(
              name = EXTENDED_RESPONSE_PARAM,
              in = ParameterIn.QUERY,
              description =
                  "Optional: Bei true werden zusätzliche Attribute (keyType, validTo) geliefert")
          @QueryParam(EXTENDED_RESPONSE_PARAM)
          String extendedResponse) {
    // Reading the full query map lets list reject parameters that no method argument binds, such
    // as ?foo=1, which @QueryParam alone would ignore.
    MultivaluedMap<String, String> params = uriInfo.getQueryParameters();
    // No parameter at all selects the one-argument listStore overload, not the boolean one.
    if (params.isEmpty()) {
      return securityService.listStore(StoreType.TRUST_STORE);
    } else if (params.size() <= 1 && params.containsKey(EXTENDED_RESPONSE_PARAM)) {
      // Only true or false in any letter case pass, so "yes" or "1" gives 400. A repeated
      // extendedResponse still counts as one key, and the bound String then holds its first value.
      if (!TRUE.equalsIgnoreCase(extendedResponse) && !FALSE.equalsIgnoreCase(extendedResponse)) {
        throw new WebApplicationException(
            Response.status(Response.Status.BAD_REQUEST)
                .entity("Ungültiger Wert für extendedResponse")
                .build());
      }

      boolean extended = TRUE.equalsIgnoreCase(extendedResponse);
      return securityService.listStore(StoreType.TRUST_STORE, extended);
    } else {
      throw new WebApplicationException(
          Response.status(Response.Status.BAD_REQUEST).entity("Unbekannter Parameter").build());
    }
  }

  @POST
  @Path("/{alias}")
  @Operation(
      summary = "API_KIMAddTrustCert",
      description = "Ergänzt den Truststore des Clientmoduls um einen Certificate Eintrag.")
  @ApiResponses(
      value = {
        @ApiResponse(
            responseCode = "200",
            description = "Zertifikat wurde erfolgreich zum Keystore hinzugefügt",
            content =
                @Content(
                    schema =
                        @Schema(
                            implementation = StoreEntry.class,
                            description = "Beschreibung eines Truststore-Eintrags"))),
        @ApiResponse(
            responseCode = "400",
            description = "Ungültige Parameter wurden übergeben",
            content =
                @Content(
                    schema = @Schema(implementation = String.class, description = "Fehlermeldung"))),
        @ApiResponse(
            responseCode = "500",
            description = "Serverfehler",
            content =
                @Content(
                    schema = @Schema(implementation = String.class, description = "Fehlermeldung")))
      })
  public StoreEntry create(
      @Parameter(
              name = "alias",
              in = ParameterIn.PATH,
              required = true,
              description =
                  "\"Die Bezeichnung unter dem der Zertifikatseintrag im Truststore angelegt werden soll. "
                      + "Mögliche Werte sind: KON, FD, CLIENT, SERVER, MALWARE\"")
          @PathParam("alias")
          String alias,
      @Parameter(
              name = "konnektorId",
              in = ParameterIn.QUERY,
              description =
                  "Die ID des Konnektors. Wenn dieser nicht übergeben wird, dann wird der Standard-Konnektor genommen.")
          @QueryParam("konnektorId")
          String konnektorId,
      @RequestBody(
              content =
                  @Content(
                      schema =
                          @Schema(
                              implementation = TrustedCertificate.class,
                              description =
                                  "Zertifikat welches im Truststore angelegt werden soll"),
                      mediaType = MediaType.APPLICATION_JSON),
              required = true)
          TrustedCertificate pemCert) {
    // An empty certificate array is rejected before the alias is checked, so a request with both
    // problems reports the empty certificate.
    if (pemCert.getCertificate().length == 0) {
      throw new WebApplicationException(
          Response.status(Response.Status.BAD_REQUEST)
              .entity("Zertifikat darf nicht leer sein")
              .build());
    } else {
      // valueOf matches constant names exactly, including case. Any other alias, for example "kon"
      // or "KON-standard-chain-0", is rejected with the 400 defined in this method.
      TlsPartnerType tlsPartnerType;
      try {
        tlsPartnerType = TlsPartnerType.valueOf(alias);
      } catch (IllegalArgumentException e) {
        throw new WebApplicationException(
            Response.status(Response.Status.BAD_REQUEST).entity("Ungültiger Alias").build());
      }
      // CLIENT entries are stored without a connector id, so konnektorId is ignored for them, and
      // every other type is stored with the id from identifyKonnektorId. In both branches the
      // original alias string is passed on, not the enum constant.
      if (TlsPartnerType.CLIENT.equals(tlsPartnerType)) {
        return securityService.addToTrustStore(
            alias, new ByteArrayInputStream(pemCert.getCertificate()));
      } else {
        return securityService.addToTrustStore(
            alias,
            new ByteArrayInputStream(pemCert.getCertificate()),
            identifyKonnektorId(konnektorId));
      }
    }
  }

  @DELETE
  @Path("/{alias}")
  @Operation(summary = "API_KIMDeleteTrustCert", description = "Entfernt einen Eintrag aus den Truststore.")
  @ApiResponses(
      value = {
        @ApiResponse(
            responseCode = "200",
            description = "Eintrag wurde erfolgreich aus dem Truststore entfernt"),
        @ApiResponse(
            responseCode = "404",
            description = "Eintrag ist nicht vorhanden",
            content =
                @Content(
                    schema = @Schema(implementation = String.class, description = "Fehlermeldung"))),
        @ApiResponse(
            responseCode = "500",
            description = "Serverfehler",
            content =
                @Content(
                    schema =
                        @Schema(implementation = String.class, description = "Fehlermeldung")))
      })
  public StoreEntry remove(
      @Parameter(
              name = "alias",
              in = ParameterIn.PATH,
              required = true,
              description =
                  "\"Vollständiger Alias, unter dem der Zertifikatseintrag im Truststore angelegt wurde. "
                      + "Der Alias kann zusätzliche Bestandteile und eine Chain-Nummer enthalten, "
                      + "z. B. MALWARE-chain-0, KON-standard-chain-0 oder CLIENT.\"")
          @PathParam("alias")
          String alias) {
    // Unlike create, the alias is not checked against TlsPartnerType, so full stored aliases with
    // extra parts and chain numbers reach removeEntry unchanged. The third argument is always null
    // here.
    Optional<StoreEntry> removedEntry =
        securityService.removeEntry(StoreType.TRUST_STORE, alias, null);

    // An empty Optional becomes 404; exceptions thrown by removeEntry are not caught in this
    // method.
    if (removedEntry.isPresent()) {
      return removedEntry.get();
    } else {
      throw new WebApplicationException(
          Response.status(Response.Status.NOT_FOUND)
              .entity("Eintrag konnte im Truststore nicht gefunden werden")
              .build());
    }
  }

  /**
   * Resolves the connector id for non-CLIENT entries: null and the empty string both fall back to
   * the standard connector. For example, ?konnektorId= uses the standard id while ?konnektorId=K2
   * keeps K2. A single space is not empty for StringUtils.isEmpty and is passed through as is.
   */
  private String identifyKonnektorId(String konnektorId) {
    if (StringUtils.isEmpty(konnektorId)) {
      return konnektorConfigurationService.getStandardKonnektorId();
    } else {
      return konnektorId;
    }
  }
}
