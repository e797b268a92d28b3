/*
 * REST endpoints under /status stop or restart the application and report whether Konnektor
 * connections work. Lifecycle calls are delegated to ApplicationStatusService, and any exception
 * becomes a 500. Status queries first ask KonnektorStatusService whether a Konnektor is accessible
 * and only then whether it is compatible, mapping the outcome to OK, WRONG_VERSION or FAILED. An
 * exception during the check becomes a FAILED entry carrying the exception message instead of an
 * error response. Konnektor IDs and the default ID come from CmConfigService.
 */
package de.garvatia.dranovia.clientmodul.core.config;

import de.garvatia.dranovia.clientmodul.core.application.ApplicationStatusService;
import de.garvatia.dranovia.clientmodul.core.config.dto.KonnektorStatusResponse;
import de.garvatia.dranovia.clientmodul.core.config.dto.Status;
import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.KonnektorStatusService;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityScheme;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cxf.jaxrs.impl.ResponseBuilderImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
@Path("/status")
@Produces(MediaType.APPLICATION_JSON)
@Tag(name = "API_KIM_Configuration", description = "API Clientmodul-Konfiguration")
@SecurityScheme(
		name = "basicAuth",
		type = SecuritySchemeType.HTTP,
		scheme = "basic")
@SecurityRequirement(name = "basicAuth")
public class StatusResource {

	private static final Logger LOG = LoggerFactory.getLogger(StatusResource.class);

	/**
	 * Supplies the default Konnektor ID for getKonnektorStatus and the list of IDs that
	 * getAllKonnektorStatus iterates.
	 */
	@Inject
	private CmConfigService cmConfigService;

	@Inject
	private KonnektorStatusService konnektorStatusService;

	@Inject
	private ApplicationStatusService applicationStatusService;

	@POST
	@Path("/shutdown")
	@Operation(summary = "API_KIMSetShutdown", description = "Beendet das Clientmodul")
	@ApiResponses(value = {
			@ApiResponse(responseCode="204", description="Das Clientmodul wurde erfolgreich beendet"),
			@ApiResponse(responseCode = "500", description = "Serverfehler")
	})
	public void shutdownApplication(){
		// A normal return yields 204 because the method is void; any exception is replaced by a
		// 500 with a generic message.
		try {
			applicationStatusService.closeApplication();
		} catch (Exception ex) {
			throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.entity("Ein Fehler ist aufgetreten")
					.build());
		}
	}

	@POST
	@Path("/restart")
	@Operation(summary = "API_KIMSetRestart", description = "Neustart des Clientmoduls")
	@ApiResponses(value = {
			@ApiResponse(responseCode="204", description="Das Clientmodul wurde erfolgreich neugestartet"),
			@ApiResponse(responseCode = "500", description = "Serverfehler")
	})
	public void restartApplication(){
		// Same mapping as shutdownApplication: success is 204, and any exception becomes a 500
		// with a generic message.
		try {
			applicationStatusService.restartApplication();
		} catch (Exception ex) {
			throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.entity("Ein Fehler ist aufgetreten")
					.build());
		}
	}

	@GET
	@Path("/konnektor")
	@Operation(summary = "API_KIMGetKonnektorStatus", description = "Liefert den Status einer Konnektorverbindung")
	@ApiResponses(value = {
			@ApiResponse(
					responseCode="200",
					description = "Der Status der Konnektorverbindung wurde erfolgreich abgefragt.",
					content = @Content(schema = @Schema(implementation = KonnektorStatusResponse.class, description = "DTO mit dem Status der Konnektorverbindung")) ),
			@ApiResponse(responseCode = "500", description = "Serverfehler",
					content = @Content(schema = @Schema(implementation = String.class, description = "Fehlermeldung")))
	})
	public KonnektorStatusResponse getKonnektorStatus(
			@QueryParam("konnektorId") String konnektorId) {

		// Only a missing parameter falls back to the standard Konnektor; an empty value such as
		// ?konnektorId= is passed on unchanged.
		if (konnektorId == null)
			konnektorId = cmConfigService.getStandardKonnektorId();

		try {
			// isCompatible is consulted only for an accessible Konnektor, so an unreachable one
			// reports FAILED rather than WRONG_VERSION.
			if (konnektorStatusService.isAccessible(konnektorId)) {
				if(konnektorStatusService.isCompatible(konnektorId)) {
					LogTool.logOperation(LogTool.LogSeverity.INFO, "Konnektor Status API: Konnektor {} {}", konnektorId, Status.OK);
					// OK uses the three-argument constructor with a null message; the outcomes
					// below use the two-argument form, and only the catch path fills in a message.
					return new KonnektorStatusResponse(Status.OK, null, konnektorId);
				} else {
					LogTool.logOperation(LogTool.LogSeverity.INFO, "Konnektor Status API: Konnektor {} {}", konnektorId, Status.WRONG_VERSION);
					return new KonnektorStatusResponse(Status.WRONG_VERSION, konnektorId);
				}
			} else {
				LogTool.logOperation(LogTool.LogSeverity.INFO, "Konnektor Status API: Konnektor {} {}", konnektorId, Status.FAILED);
				return new KonnektorStatusResponse(Status.FAILED, konnektorId);
			}
		} catch (Exception e) {
			LogTool.logOperation(LogTool.LogSeverity.INFO, "Konnektor Status API: Konnektor {} {}", konnektorId, Status.FAILED);
			// An exception from either check still produces a normal 200 response with status
			// FAILED and the exception message as detail, so the HTTP code alone does not show the
			// failure.
			return new KonnektorStatusResponse(Status.FAILED, e.getMessage(), konnektorId);
		}
	}

	@GET
	@Path("/konnektor/all")
	@Operation(summary = "API_KIMListKonnektorStatus", description = "Liefert den Status von allen Konnektorverbindungen")
	@ApiResponses(value = {
			@ApiResponse(
					responseCode="200",
					description = "Der Status aller Konnektorverbindungen wurde erfolgreich abgefragt.",
					content = @Content(schema = @Schema(implementation = Map.class, description = "DTO mit dem Status der Konnektorverbindung")) ),
			@ApiResponse(responseCode = "500", description = "Serverfehler",
					content = @Content(schema = @Schema(implementation = String.class, description = "Fehlermeldung")))
	})
	public Response getAllKonnektorStatus() {

		// Keyed by Konnektor ID, so if getKonnektorIds repeats an ID, the later result overwrites
		// the earlier one. An empty ID list gives an empty JSON object with status 200.
		Map<String, KonnektorStatusResponse> statusMap = new HashMap<>();
		List<String> konnektorIds = cmConfigService.getKonnektorIds();

		for (String konnektorId : konnektorIds) {
			// The try sits inside the loop, so an exception for one Konnektor records FAILED for
			// that Konnektor and the loop continues with the rest.
			try {
				if (konnektorStatusService.isAccessible(konnektorId)) {
					if(konnektorStatusService.isCompatible(konnektorId)) {
						LogTool.logOperation(LogTool.LogSeverity.INFO, "Konnektor Status API: Konnektor {} {}", konnektorId, Status.OK);
						statusMap.put(konnektorId, new KonnektorStatusResponse(Status.OK, null, konnektorId));
					} else {
						LogTool.logOperation(LogTool.LogSeverity.INFO, "Konnektor Status API: Konnektor {} {}", konnektorId, Status.WRONG_VERSION);
						statusMap.put(konnektorId, new KonnektorStatusResponse(Status.WRONG_VERSION, konnektorId));
					}
				} else {
					LogTool.logOperation(LogTool.LogSeverity.INFO, "Konnektor Status API: Konnektor {} {}", konnektorId, Status.FAILED);
					statusMap.put(konnektorId, new KonnektorStatusResponse(Status.FAILED, konnektorId));
				}
			} catch (Exception e) {
				LogTool.logOperation(LogTool.LogSeverity.INFO, "Konnektor Status API: Konnektor {} {}", konnektorId, Status.FAILED);
				statusMap.put(konnektorId, new KonnektorStatusResponse(Status.FAILED, e.getMessage(), konnektorId));
			}
		}

		// Built with CXF's ResponseBuilderImpl directly; the HTTP status is always 200, whatever
		// the individual Konnektor results are.
		Response.ResponseBuilder build = new ResponseBuilderImpl().entity(statusMap).status(Response.Status.OK);

		return build.build();
	}

}
