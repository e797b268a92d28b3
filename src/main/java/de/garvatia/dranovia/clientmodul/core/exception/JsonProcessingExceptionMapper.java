/*
 * JAX-RS provider that turns any Jackson parse or mapping failure into an empty 400 response. The
 * full stack trace is logged only at debug level, and the exception message goes to the operation
 * log with ERROR severity.
 */
package de.garvatia.dranovia.clientmodul.core.exception;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
@ApplicationScoped
public class JsonProcessingExceptionMapper implements ExceptionMapper<JsonProcessingException> {
    private static final Logger LOG = LoggerFactory.getLogger(JsonProcessingExceptionMapper.class);

    @Override
    public Response toResponse(JsonProcessingException e) {
        LOG.debug("Fehler beim Verarbeiten der JSON-Daten", e);
        LogTool.logOperation(LogTool.LogSeverity.ERROR, "Fehler beim Verarbeiten des Requests: " + e.getMessage());
        // The response carries no body, so the parser message reaches only the logs and not the
        // caller.
        return Response.status(Response.Status.BAD_REQUEST).build();
    }
}
