/*
 * REST endpoints under /config read and write single configuration properties by key. Reads go
 * straight to the property map of CmConfigService. Writes first find a ConfigurationService bean
 * that knows the key and let it validate the value, then save through CmConfigService and try to
 * write the old value back if the save fails. Both paths reject the same two key prefixes with
 * 403, but only after the existence check, so an unknown key gets 404 even if it carries a blocked
 * prefix. Every failure is signalled by throwing WebApplicationException with a German plain-text
 * entity.
 */
package de.garvatia.dranovia.clientmodul.core.config;

import de.garvatia.dranovia.clientmodul.core.config.dto.PropertyEntry;
import de.garvatia.dranovia.clientmodul.core.config.dto.PropertyValue;
import de.garvatia.dranovia.clientmodul.util.be.config.ConfigurationService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityScheme;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.Any;
import jakarta.enterprise.inject.Instance;
import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
@Path("/config")
@Produces(MediaType.APPLICATION_JSON)
@Tag(name = "API_KIM_Configuration", description = "API Clientmodul-Konfiguration")
@SecurityScheme(
		name = "basicAuth",
		type = SecuritySchemeType.HTTP,
		scheme = "basic")
@SecurityRequirement(name = "basicAuth")
public class ConfigurationResource {

	private static final Logger LOG = LoggerFactory.getLogger(ConfigurationResource.class);

	/**
	 * Source of property values for reads, and the store every accepted update is written to,
	 * whichever service validated it.
	 */
	@Inject
	private CmConfigService cmConfigService;

	@Inject
	@Any
	private Instance<ConfigurationService> propertyConfigurationServices;

	@GET
	@Path("/{propertyKey}")
	@Operation(summary = "API_KIMGetProperty", description = "Lädt den derzeit konfigurierten Wert für das angegebene Config Property.")
	@ApiResponses(value = {
			@ApiResponse(
					responseCode="200",
					description = "Den derzeitigen Wert des Properties.",
					content = @Content(schema = @Schema(implementation = PropertyEntry.class, description = "Der Entry des abgefragten Properties, bestehend aus propertyKey und propertyValue")) ),
			@ApiResponse(
					responseCode="404",
					description="Das Property existiert nicht.",
					content = @Content(schema = @Schema(implementation = String.class, description = "Fehlermeldung"))),
			@ApiResponse(responseCode = "500", description = "Serverfehler",
					content = @Content(schema = @Schema(implementation = String.class, description = "Fehlermeldung")))
	})
	public PropertyEntry retrieveProperty(@PathParam("propertyKey") @Parameter(name = "propertyKey", in = ParameterIn.PATH, description = "Der Name des auszulesenden Properties", required = true) String propertyKey) {

		// The whole map is fetched on each call, and a key mapped to null is treated like an
		// absent key, giving 404.
		Map<String, String> props = cmConfigService.getProperties();
		String currentValue = props.get(propertyKey);

		if(currentValue == null) {
			throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND)
					.entity("Das Property existiert nicht")
					.build());
		}
		// startsWith on the second prefix also blocks any key that extends it, e.g.
		// clientmodul.core.general.kim.1_0.maxMailSizeX; updateProperty blocks the same two
		// prefixes.
		if(propertyKey.startsWith("clientmodul.core.konnektor.") || propertyKey.startsWith("clientmodul.core.general.kim.1_0.maxMailSize")) {
			throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN)
					.entity("Das Property kann nicht über diese REST-Schnittstelle gelesen werden.")
					.build());
		}

		return new PropertyEntry(propertyKey, currentValue);
	}

	@PUT
	@Path("/{propertyKey}")
	@Operation(summary = "API_KIMSetProperty", description = "Setzt das Config Property auf den übergebenen Wert.")
	@ApiResponses(value = {
			@ApiResponse(responseCode="204", description="Das Property wurde erfolgreich gesetzt."),
			@ApiResponse(
					responseCode="400",
					description="Es wurde kein neuer Wert für das Property mitübergeben oder der neue Wert ist nicht valide.",
					content = @Content(schema = @Schema(implementation = String.class, description = "Fehlermeldung"))),
			@ApiResponse(
					responseCode="404",
					description="Das Property existiert nicht.",
					content = @Content(schema = @Schema(implementation = String.class, description = "Fehlermeldung"))),
			@ApiResponse(responseCode = "500", description = "Serverfehler",
					content = @Content(schema = @Schema(implementation = String.class, description = "Fehlermeldung")))
	})
	public void updateProperty(@PathParam("propertyKey") @Parameter(name = "propertyKey", in = ParameterIn.PATH, description = "Der Name des Properties, das aktualisiert werden soll", required = true) String propertyKey,
							   PropertyValue propertyValue) {

		LOG.debug("Update Property " + propertyKey + " : " + propertyValue);

		// a property can also be managed by another configuration service
		Optional<ConfigurationService> managingServiceOpt = propertyConfigurationServices.stream()
				.filter(service -> service.isKnownProperty(propertyKey)).findFirst();

		// Whether a key exists for writing is decided by the ConfigurationService beans, not by
		// the CmConfigService map that retrieveProperty reads.
		if(managingServiceOpt.isEmpty()){
			LOG.debug("Property not found: " + propertyKey);
			throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND)
					.entity("Das Property existiert nicht")
					.build());
		}

		if(propertyKey.startsWith("clientmodul.core.konnektor.") || propertyKey.startsWith("clientmodul.core.general.kim.1_0.maxMailSize")) {
			LOG.debug("Property cannot be updated via REST-Call: " + propertyKey);
			throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN)
					.entity("Das Property kann nicht über diese REST-Schnittstelle gesetzt werden.")
					.build());
		}

		// A missing request body (null propertyValue) short-circuits to false and yields 400
		// without calling the validator; only the service that claimed the key judges the value.
		boolean validProperty = propertyValue != null && managingServiceOpt.get().isValidProperty(propertyKey, propertyValue.getValue());
		if(!validProperty) {
			LOG.debug("Bad request. Value is not valid: " + propertyValue);
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
					.entity("Der neue Wert ist nicht valide.")
					.build());
		}
		// Read before saving so the old value can be written back if the save throws; null here
		// means the key had no stored value, and then nothing is restored.
		String valueBeforeUpdate = cmConfigService.getProperties().get(propertyKey);
		try {
			// The save goes to CmConfigService even when another ConfigurationService validated
			// the key; the singleton map passes only this one entry.
			cmConfigService.saveProperties(Collections.singletonMap(propertyKey, propertyValue.getValue()));
			LOG.debug("Wrote " + propertyKey + ": " + propertyValue.getValue());
		} catch ( Exception e) {
			// The previous value is written back only if one existed. If that restoring save throws
			// too, it is logged and the 500 response built below is still returned.
			if(valueBeforeUpdate != null) {
				try {
					cmConfigService.saveProperties(Collections.singletonMap(propertyKey, valueBeforeUpdate));
				} catch (Exception restoreException) {
					LOG.debug("Couldn't restore previous value of " + propertyKey);
				}
			}
			LOG.debug("Couldn't save new value: " + propertyValue);
			// Whatever the save failed with, the client sees a 500 with a fixed message, and the
			// original exception is not included in the response.
			throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.entity("Der neue Wert konnte nicht gesetzt werden.")
					.build());
		}
	}

}
