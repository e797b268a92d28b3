/*
 * REST endpoints under /truststore list, add and remove certificates in the client module's
 * truststore through SecurityConfigService. list accepts no query parameter other than
 * extendedResponse and chooses between the plain and the extended listing overload. create checks
 * that the certificate bytes are not empty, parses the alias as a TlsPartnerType, and stores
 * CLIENT entries without a Konnektor ID and all others under the requested or default Konnektor.
 * create and remove share identifyKonnektorId, which falls back to the standard Konnektor from
 * KonnektorConfigurationService when no ID is given. Invalid input is rejected by throwing
 * WebApplicationException with 400, and a missing entry with 404.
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

/**
 * Truststore Management API
 */
@ApplicationScoped
@Path("/truststore")
@Produces(MediaType.APPLICATION_JSON)
@Tag(name = "API_KIM_Configuration", description = "API Clientmodul-Konfiguration")
@SecurityScheme(
		name = "basicAuth",
		type = SecuritySchemeType.HTTP,
		scheme = "basic")
@SecurityRequirement(name = "basicAuth")
public class TruststoreResource {

	public static final String EXTENDED_RESPONSE_PARAM = "extendedResponse";

	/**
	 * TRUE and FALSE are compared case-insensitively in list, so TRUE, True and true are all
	 * accepted.
	 */
	public static final String TRUE = "true";

	public static final String FALSE = "false";

	/**
	 * Performs all truststore reads and writes; this class only checks request parameters and maps
	 * empty results to HTTP errors.
	 */
	@Inject
	private SecurityConfigService securityService;

	/**
	 * Used only by identifyKonnektorId to look up the default Konnektor ID.
	 */
	@Inject
	private KonnektorConfigurationService konnektorConfigurationService;

	@GET()
	@Operation(summary = "API_KIMListTrustCerts", description = "Listet die Zertifikate des Truststores auf.")
	@ApiResponses(value = {
			@ApiResponse(
					responseCode="200",
					description = "Zertifikate des Truststores wurden erfolgreich aufgelistet",
					content = @Content(schema = @Schema(implementation = StoreEntry[].class, description = "Beschreibung eines Truststore-Eintrags")) ),
			@ApiResponse(
					responseCode="400",
					description="Ungültigerdas wä Parameter wurde übergeben",
					content = @Content(schema = @Schema(implementation = String.class, description = "Fehlermeldung")) ),
			@ApiResponse(
					responseCode = "500",
					description = "Serverfehler",
					content = @Content(schema = @Schema(implementation = String.class, description = "Fehlermeldung")))
	})
	public List<StoreEntry> list(@Context UriInfo uriInfo,
								 @QueryParam("extendedResponse")
								 @Parameter(name = "extendedResponse", in = ParameterIn.QUERY,
										 description = "Optional: Bei true werden zusätzliche Attribute (keyType, validTo) geliefert")
								 String extendedResponse) {

		// The raw query map is inspected so that unknown parameters can be rejected, which binding
		// through @QueryParam alone would silently ignore.
		MultivaluedMap<String, String> params = uriInfo.getQueryParameters();
		if (!params.isEmpty()) {
			// size counts distinct parameter names. For example, ?foo=1 or
			// ?extendedResponse=true&foo=1 give 400 Unbekannter Parameter, while
			// ?extendedResponse=yes passes this check and is rejected by the next branch.
			if (params.size() > 1 || !params.containsKey(EXTENDED_RESPONSE_PARAM)) {
				throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
						.entity("Unbekannter Parameter")
						.build());
			} else if (!TRUE.equalsIgnoreCase(extendedResponse) &&
						!FALSE.equalsIgnoreCase(extendedResponse)) {
				throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
						.entity("Ungültiger Wert für extendedResponse")
						.build());
			} else {

				// At this point the value is true or false in any letter case;
				// ?extendedResponse=FALSE still selects the two-argument overload, with false.
				boolean extended = TRUE.equalsIgnoreCase(extendedResponse);
				return securityService.listStore(StoreType.TRUST_STORE, extended);
			}
		} else {
			// With no query parameters at all, the one-argument overload is used.
			return securityService.listStore(StoreType.TRUST_STORE);
		}
	}

	@POST
	@Path("/{alias}")
	@Operation(summary = "API_KIMAddTrustCert", description = "Ergänzt den Truststore des Clientmoduls um einen Certificate Eintrag.")
	@ApiResponses(value = {
			@ApiResponse(
					responseCode = "200",
					description = "Zertifikat wurde erfolgreich zum Keystore hinzugefügt",
					content = @Content(schema = @Schema(implementation = StoreEntry.class, description = "Beschreibung eines Truststore-Eintrags")) ),
			@ApiResponse(
					responseCode = "400",
					description="Ungültige Parameter wurden übergeben",
					content = @Content(schema = @Schema(implementation = String.class, description = "Fehlermeldung")) ),
			@ApiResponse(
					responseCode = "500",
					description = "Serverfehler",
					content = @Content(schema = @Schema(implementation = String.class, description = "Fehlermeldung")))
	})
	public StoreEntry create(@PathParam("alias")
							 @Parameter(name = "alias", in = ParameterIn.PATH, required = true,
									 description = "\"Die Bezeichnung unter dem der Zertifikatseintrag im Truststore angelegt werden " +
											 "soll. Mögliche Werte sind: KON, FD, CLIENT, SERVER, MALWARE\"")
							 String alias,
							 @QueryParam("konnektorId")
							 @Parameter(name = "konnektorId", in = ParameterIn.QUERY,
									 description = "Die ID des Konnektors. Wenn dieser nicht übergeben wird, dann wird der " +
											 "Standard-Konnektor genommen.")
							 String konnektorId,
							 @RequestBody(required = true,
									 content = @Content(mediaType = MediaType.APPLICATION_JSON,
											 schema = @Schema(implementation = TrustedCertificate.class, description = "Zertifikat welches im Truststore angelegt werden soll")))
							 TrustedCertificate pemCert) {

		//Paramtersicherung
		if(pemCert.getCertificate().length == 0) {
			// The empty-byte check runs before the alias is parsed, so a request that is wrong in
			// both ways reports the empty certificate.
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
					.entity("Zertifikat darf nicht leer sein")
					.build());
		}

		// CLIENT-Zertifikate werden ohne Konnektor-ID abgelegt
		TlsPartnerType tlsPartnerType;
		try {
			tlsPartnerType = TlsPartnerType.valueOf(alias);
		} catch (IllegalArgumentException e) {
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
					.entity("Ungültiger Alias")
					.build());
		}
		// valueOf above is case-sensitive and throws IllegalArgumentException for any alias that
		// is not a TlsPartnerType constant name. This method maps that to a 400 response.
		// CLIENT entries are stored without a Konnektor ID; every other type is bound to the given
		// or standard Konnektor.
		if(TlsPartnerType.CLIENT.equals(tlsPartnerType)) {
			// The raw alias string, already checked to be a TlsPartnerType name, is used as the
			// store alias, and the certificate bytes are wrapped in a stream for the service.
			return securityService.addToTrustStore(alias, new java.io.ByteArrayInputStream(pemCert.getCertificate()));
		} else
			return securityService.addToTrustStore(alias, new java.io.ByteArrayInputStream(pemCert.getCertificate()),
					identifyKonnektorId(konnektorId));
	}

	@DELETE
	@Path("/{alias}")
	@Operation(summary = "API_KIMDeleteTrustCert", description = "Entfernt einen Eintrag aus den Truststore.")
	@ApiResponses(value = {
			@ApiResponse(
					responseCode = "200",
					description = "Eintrag wurde erfolgreich aus dem Truststore entfernt"),
			@ApiResponse(
					responseCode = "404",
					description = "Eintrag ist nicht vorhanden",
					content = @Content(schema = @Schema(implementation = String.class, description = "Fehlermeldung"))),
			@ApiResponse(
					responseCode = "500",
					description = "Serverfehler",
					content = @Content(schema = @Schema(implementation = String.class, description = "Fehlermeldung")))
	})
	public StoreEntry remove(@PathParam("alias")
							 @Parameter(name = "alias", in = ParameterIn.PATH, required = true,
									 description = "\"Die Bezeichnung unter dem der Zertifikatseintrag im Truststore angelegt werden " +
											 "soll. Mögliche Werte sind: KON, FD, CLIENT, SERVER, MALWARE\"")
							 String alias,
							 @QueryParam("konnektorId")
							 @Parameter(name = "konnektorId", in = ParameterIn.QUERY,
									 description = "Die ID des Konnektors. Wenn dieser nicht übergeben wird, dann wird der " +
											 "Standard-Konnektor genommen.")
							 String konnektorId) {
		// The alias is not checked against TlsPartnerType here; it goes to removeEntry together
		// with a resolved Konnektor ID, and an empty Optional becomes a 404.
		Optional<StoreEntry> removedEntry = securityService.removeEntry(StoreType.TRUST_STORE, alias, identifyKonnektorId(konnektorId));
		if (removedEntry.isPresent())
			return removedEntry.get();
		else
			throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND)
					.entity("Eintrag konnte im Truststore nicht gefunden werden")
					.build());
	}


	/**
	 * StringUtils.isEmpty is true for null and for "", so both a missing ?konnektorId and
	 * ?konnektorId= resolve to the standard Konnektor, while a value made of spaces is kept as
	 * given.
	 */
	private String identifyKonnektorId(String konnektorId){
		if(StringUtils.isEmpty(konnektorId)){
			return konnektorConfigurationService.getStandardKonnektorId();
		}
		return konnektorId;
	}

}
