/*
 * Maps connection failures to an HTTP 200 JSON KonnektorStatusResponse with status FAILED and the
 * exception message. Callers therefore detect the failure from the body rather than from the HTTP
 * status.
 */
package de.garvatia.dranovia.clientmodul.core.exception;

import de.garvatia.dranovia.clientmodul.core.config.dto.KonnektorStatusResponse;
import de.garvatia.dranovia.clientmodul.core.config.dto.Status;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

@Provider
@ApplicationScoped
public class KonnektorConnectionExceptionMapper implements ExceptionMapper<KonnektorConnectionException> {

    @Override
    public Response toResponse(KonnektorConnectionException exception) {
        // The third constructor argument is left null for failures.
        return Response
                .status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON)
                .entity(new KonnektorStatusResponse(Status.FAILED, exception.getMessage(), null))
                .build();
    }
}
