/*
 * A JAX-RS client response filter that turns any status of 300 or above into a KasException, after
 * writing the response body to the operation log. Responses below 300 pass through untouched.
 */
package de.garvatia.dranovia.clientmodul.core.kas;

import static de.garvatia.dranovia.clientmodul.util.be.config.LogTool.LogSeverity.ERROR;

import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.ws.rs.client.ClientRequestContext;
import jakarta.ws.rs.client.ClientResponseContext;
import jakarta.ws.rs.client.ClientResponseFilter;

import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AttachmentApiResponseExceptionFilter implements ClientResponseFilter {

    private static final Logger LOG = LoggerFactory.getLogger(AttachmentApiResponseExceptionFilter.class);

    @Override
    public void filter(ClientRequestContext reqCtx, ClientResponseContext resCtx) throws IOException {

        if (resCtx.getStatus() >= 300) {

            // Reads the whole entity stream with the platform default charset, because no charset
            // is given. This consumes the stream before anything downstream can read it.
            String response = IOUtils.toString(new InputStreamReader(resCtx.getEntityStream()));

            LogTool.logOperation(ERROR, "KAS Aufruf Fehlgeschlagen: {} - {}",
                    resCtx.getStatus(),
                    response);

            String statusCode = String.valueOf(resCtx.getStatus());
            // The status goes in as a string so that callers can look up a user message in
            // KAS_ERRORS_MAP.
            throw new KasException("Die Email konnte nicht zum KOM-LE-Attachment-Service übertragen werden"
                    , statusCode);
        }
    }
}
