/*
 * Maps KonnektorClientException to a 500 plain-text response that names only the error key. The
 * exception message and cause are not sent to the client.
 */
package de.garvatia.dranovia.clientmodul.core.exception;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

@Provider
@ApplicationScoped
public class KonnektorExceptionMapper implements ExceptionMapper<KonnektorClientException> {

    @Override
    public Response toResponse(final KonnektorClientException e) {
        return Response
                .status(Response.Status.INTERNAL_SERVER_ERROR)
                .type(MediaType.TEXT_PLAIN)
                .entity(String.format("Bei der Kommunikation mit dem Konnektor ist ein Fehler aufgetreten (Code=%s)", e.getCmErrorKey()))
                .build();
    }

}
