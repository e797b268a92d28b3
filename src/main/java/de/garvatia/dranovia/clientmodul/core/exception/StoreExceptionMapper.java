/*
 * Turns StoreException into a plain-text response whose status depends on the error key.
 */
package de.garvatia.dranovia.clientmodul.core.exception;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

@Provider
@ApplicationScoped
public class StoreExceptionMapper implements ExceptionMapper<StoreException> {
    @Override
    public Response toResponse(StoreException e) {
        // An invalid key type is treated as a client error: 400, with the exception message
        // returned as the body.
        if (CMErrorKey.KS_INVALID_KEY_TYPE.equals(e.getCmErrorKey())) {
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .type(MediaType.TEXT_PLAIN)
                    .entity(String.format(e.getMessage()))
                    .build();
        }
        // Every other key yields 500, and the body shows only the key, not the message.
        return Response
                .status(Response.Status.INTERNAL_SERVER_ERROR)
                .type(MediaType.TEXT_PLAIN)
                .entity(String.format("Beim Verarbeiten des Keystores ist ein Fehler aufgetreten (Code=%s)", e.getCmErrorKey()))
                .build();
    }
}
