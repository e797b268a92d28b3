/*
 * Exposes REST endpoints under /status that trigger shutdown and restart through
 * ApplicationStatusService and report connector state through KonnektorStatusService. Both status
 * endpoints classify a connector the same way: not accessible, or any exception during the check,
 * gives FAILED. Accessible but not compatible gives WRONG_VERSION, and otherwise the result is OK.
 * Each outcome is logged at INFO via LogTool. The single-connector endpoint falls back to the
 * standard id from CmConfigService, while the list endpoint walks every id CmConfigService reports
 * and returns a map keyed by id.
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

/**
 * Every endpoint sits under /status and answers in JSON; the SecurityScheme and
 * SecurityRequirement annotations declare HTTP basic auth named basicAuth for the generated
 * OpenAPI description.
 */
@ApplicationScoped
@Path("/status")
@Produces(MediaType.APPLICATION_JSON)
@Tag(name = "API_KIM_Configuration", description = "API Clientmodul-Konfiguration")
@SecurityScheme(type = SecuritySchemeType.HTTP, name = "basicAuth", scheme = "basic")
@SecurityRequirement(name = "basicAuth")
public class StatusResource {
  private static final Logger LOG = LoggerFactory.getLogger(StatusResource.class);

  /**
   * Supplies the standard connector id when no konnektorId is given, and the full id list walked
   * by getAllKonnektorStatus.
   */
  @Inject private CmConfigService cmConfigService;

  /**
   * Queried in a fixed order per connector: isAccessible first, and isCompatible only after a
   * positive answer.
   */
  @Inject private KonnektorStatusService konnektorStatusService;

  @Inject private ApplicationStatusService applicationStatusService;

  @POST
  @Path("/shutdown")
  @Operation(summary = "API_KIMSetShutdown", description = "Beendet das Clientmodul")
  @ApiResponses(
      value = {
        @ApiResponse(
            responseCode = "202",
            description = "Das Beenden des Clientmoduls wurde eingeleitet"),
        @ApiResponse(responseCode = "500", description = "Serverfehler")
      })
  public Response shutdownApplication() {
    // Success is answered with 202 Accepted, which only confirms that closeApplication returned.
    // Any exception from it is logged and turned into a 500 whose fixed body does not carry the
    // exception text.
    try {
      applicationStatusService.closeApplication();
      return Response.accepted().build();
    } catch (Exception ex) {
      LOG.error("Fehler beim Beenden des Clientmoduls", ex);
      throw new WebApplicationException(
          Response.status(Response.Status.INTERNAL_SERVER_ERROR)
              .entity("Ein Fehler ist aufgetreten")
              .build());
    }
  }

  @POST
  @Path("/restart")
  @Operation(summary = "API_KIMSetRestart", description = "Neustart des Clientmoduls")
  @ApiResponses(
      value = {
        @ApiResponse(
            responseCode = "202",
            description = "Der Neustart des Clientmoduls wurde eingeleitet"),
        @ApiResponse(responseCode = "409", description = "Ein Neustart ist bereits aktiv"),
        @ApiResponse(
            responseCode = "500",
            description = "Serverfehler – Launcher nicht gefunden oder nicht startbar")
      })
  public Response restartApplication() {
    // Catch order matters: IllegalStateException must be handled before the general Exception
    // clause, otherwise it would end up as a 500 instead of the documented 409.
    try {
      applicationStatusService.restartApplication();
      return Response.accepted().build();
    } catch (IllegalStateException ex) {
      // Racing: zweiter Aufruf während eines aktiven Restarts
      LOG.warn("Paralleler Restart-Aufruf abgelehnt: {}", ex.getMessage());
      throw new WebApplicationException(
          Response.status(Response.Status.CONFLICT).entity("Ein Neustart ist bereits aktiv").build());
    } catch (Exception ex) {
      // Launcher nicht gefunden oder nicht startbar
      LOG.error("Fehler beim Starten des Restart-Vorgangs", ex);
      // Unlike shutdown, the 500 body includes the exception message, e.g. a message "x" gives
      // "Restart fehlgeschlagen: x", and a null message yields the text "null".
      throw new WebApplicationException(
          Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Restart fehlgeschlagen: " + ex.getMessage()).build());
    }
  }

  @GET
  @Path("/konnektor")
  @Operation(
      summary = "API_KIMGetKonnektorStatus",
      description = "Liefert den Status einer Konnektorverbindung")
  @ApiResponses(
      value = {
        @ApiResponse(
            responseCode = "200",
            description = "Der Status der Konnektorverbindung wurde erfolgreich abgefragt.",
            content =
                @Content(
                    schema =
                        @Schema(
                            implementation = KonnektorStatusResponse.class,
                            description = "DTO mit dem Status der Konnektorverbindung"))),
        @ApiResponse(
            responseCode = "500",
            description = "Serverfehler",
            content =
                @Content(
                    schema = @Schema(implementation = String.class, description = "Fehlermeldung"))),
      })
  public KonnektorStatusResponse getKonnektorStatus(
      @QueryParam("konnektorId") String konnektorId) {
    // Only a missing parameter triggers the fallback. An empty value such as ?konnektorId= is
    // passed on as the empty string, whereas TruststoreResource.identifyKonnektorId also replaces
    // empty ids.
    if (konnektorId == null) {
      konnektorId = cmConfigService.getStandardKonnektorId();
    }

    try {
      // Compatibility is checked only for an accessible connector, so an unreachable one is FAILED
      // without a version check. OK uses the three-argument constructor with a null message, while
      // WRONG_VERSION and FAILED use the two-argument one.
      if (konnektorStatusService.isAccessible(konnektorId)) {
        if (konnektorStatusService.isCompatible(konnektorId)) {
          LogTool.logOperation(LogTool.LogSeverity.INFO, "Konnektor Status API: Konnektor {} {}", konnektorId, Status.OK);
          return new KonnektorStatusResponse(Status.OK, null, konnektorId);
        } else {
          LogTool.logOperation(LogTool.LogSeverity.INFO, "Konnektor Status API: Konnektor {} {}", konnektorId, Status.WRONG_VERSION);
          return new KonnektorStatusResponse(Status.WRONG_VERSION, konnektorId);
        }
      } else {
        LogTool.logOperation(
            LogTool.LogSeverity.INFO, "Konnektor Status API: Konnektor {} {}", konnektorId, Status.FAILED);
        return new KonnektorStatusResponse(Status.FAILED, konnektorId);
      }
    } catch (Exception e) {
      // An exception from either check is caught here and still returned as a normal response body
      // with status FAILED and the exception message, so the caller sees the failure in the DTO
      // rather than as an HTTP error.
      LogTool.logOperation(
          LogTool.LogSeverity.INFO, "Konnektor Status API: Konnektor {} {}", konnektorId, Status.FAILED);
      return new KonnektorStatusResponse(Status.FAILED, e.getMessage(), konnektorId);
    }
  }

  @GET
  @Path("/konnektor/all")
  @Operation(
      summary = "API_KIMListKonnektorStatus",
      description = "Liefert den Status von allen Konnektorverbindungen")
  @ApiResponses(
      value = {
        @ApiResponse(
            responseCode = "200",
            description = "Der Status aller Konnektorverbindungen wurde erfolgreich abgefragt.",
            content =
                @Content(
                    schema =
                        @Schema(
                            implementation = Map.class,
                            description = "DTO mit dem Status der Konnektorverbindung"))),
        @ApiResponse(
            responseCode = "500",
            description = "Serverfehler",
            content =
                @Content(
                    schema = @Schema(implementation = String.class, description = "Fehlermeldung")))
      })
  public Response getAllKonnektorStatus() {
    // Serialized as a JSON object keyed by connector id. HashMap gives no defined key order, a
    // duplicate id in the list overwrites the earlier entry, and an empty id list yields an empty
    // map with status 200.
    Map<String, KonnektorStatusResponse> statusMap = new HashMap<>();
    List<String> konnektorIds = cmConfigService.getKonnektorIds();
    for (String konnektorId : konnektorIds) {
      // The try sits inside the loop, so an exception affects only its own connector. For example,
      // with ids A, B and C where B throws, A and C get their real status and B gets FAILED with
      // the message.
      try {
        if (konnektorStatusService.isAccessible(konnektorId)) {
          if (konnektorStatusService.isCompatible(konnektorId)) {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Konnektor Status API: Konnektor {} {}", konnektorId, Status.OK);
            statusMap.put(
                konnektorId, new KonnektorStatusResponse(Status.OK, null, konnektorId));
          } else {
              LogTool.logOperation(LogTool.LogSeverity.INFO, "Konnektor Status API: Konnektor {} {}", konnektorId, Status.WRONG_VERSION);
            statusMap.put(
                konnektorId, new KonnektorStatusResponse(Status.WRONG_VERSION, konnektorId));
          }
        } else {
            LogTool.logOperation(
                LogTool.LogSeverity.INFO, "Konnektor Status API: Konnektor {} {}", konnektorId, Status.FAILED);
          statusMap.put(konnektorId, new KonnektorStatusResponse(Status.FAILED, konnektorId));
        }
      } catch (Exception e) {
        LogTool.logOperation(
            LogTool.LogSeverity.INFO, "Konnektor Status API: Konnektor {} {}", konnektorId, Status.FAILED);
        statusMap.put(
            konnektorId, new KonnektorStatusResponse(Status.FAILED, e.getMessage(), konnektorId));
      }
    }
    // The 200 response is assembled with CXF's ResponseBuilderImpl directly, with the map as
    // entity.
    Response.ResponseBuilder build =
        new ResponseBuilderImpl().entity(statusMap).status(Response.Status.OK);
    return build.build();
  }
}
