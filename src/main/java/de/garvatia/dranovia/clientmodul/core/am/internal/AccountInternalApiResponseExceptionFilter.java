/*
 * Client response filter for account manager calls that turns any HTTP status above 300 into an
 * AmException, so 300 itself and all 2xx responses pass through unchanged. The exception carries
 * the status code as a string, plus the response body when it can be read.
 */
package de.garvatia.dranovia.clientmodul.core.am.internal;

import de.garvatia.dranovia.clientmodul.core.am.AmException;

import jakarta.ws.rs.client.ClientRequestContext;
import jakarta.ws.rs.client.ClientResponseContext;
import jakarta.ws.rs.client.ClientResponseFilter;

import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts an HTTP error response into an AmException
 */
class AccountInternalApiResponseExceptionFilter implements ClientResponseFilter {

    private static final Logger LOG = LoggerFactory.getLogger(AccountInternalApiResponseExceptionFilter.class);

    @Override
    public void filter(final ClientRequestContext reqCtx,
                       final ClientResponseContext resCtx) throws  IOException {
        if (resCtx.getStatus() > 300) {
            String response = null;
            // The body is read only when the stream reports available bytes, and exactly that many
            // bytes are taken and decoded with the platform default charset.
            if (resCtx.getEntityStream() != null &&
                    resCtx.getEntityStream().available() > 0) {
                try {
                    response = new String(IOUtils.readFully(resCtx.getEntityStream(),
                            resCtx.getEntityStream().available()));
                    LOG.error("Request an AccountManager hatte einen Fehler (Code = {}, Content = {})", resCtx.getStatus(), response);
                }  catch (IOException ex) {
                    // If reading fails, the response stays null, and only the status code is
                    // logged and passed on.
                    LOG.error("Request an AccountManager hatte einen Fehler (Code {})", resCtx.getStatus());
                }
            } else {
                LOG.error("Request an AccountManager hatte einen Fehler (Code {})", resCtx.getStatus());
            }
            // For example, a 404 with body "x" raises AmException("404", "x"), and a 500 with no
            // readable body raises AmException("500", null).
            throw new AmException(String.valueOf(resCtx.getStatus()),
                    response);
        }
    }
}
