package de.garvatia.dranovia.clientmodul.core.am.account;

import de.garvatia.dranovia.clientmodul.core.am.AmException;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.ws.rs.client.ClientRequestContext;
import jakarta.ws.rs.client.ClientResponseContext;
import jakarta.ws.rs.client.ClientResponseFilter;

import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * If the {@link org.apache.cxf.jaxrs.client.ClientProxy} gets a status code larger than {@code 204}, an exception is
 * thrown.
 */
class AccountApiResponseExceptionFilter implements ClientResponseFilter
{
    private static final Logger LOG = LoggerFactory.getLogger( AccountApiResponseExceptionFilter.class );

    @Override
    public void filter( final ClientRequestContext reqCtx, final ClientResponseContext resCtx ) throws IOException
    {
        // response content wird weiter unten geloggt, falls Fehler
        LOG.debug( "Request zum AccountManager {} beantwortet mit {}", reqCtx.getUri(), resCtx.getStatus() );
        // Everything from 205 upward counts as an error, including 3xx; only 200 to 204 pass
        // through.
        if ( resCtx.getStatus() > 204 )
        {
            String response = null;

            // a 400 with "Password is empty" is not logged as an error
            if (resCtx.getEntityStream() != null && resCtx.getEntityStream().available() > 0) {
                try {
                    // Reading consumes the entity stream, so after this the body survives only in
                    // the exception message.
                    response = new String(IOUtils.readFully(resCtx.getEntityStream(), resCtx.getEntityStream().available()));
                    // The body must match exactly. Any difference in spacing or field order gets
                    // logged as an error.
                    if (resCtx.getStatus() != 400 || !StringUtils.equals(response, "{\"message\":\"Password is empty\"}")) {
                        LogTool.logOperation(LogTool.LogSeverity.ERROR, "Request an AccountManager hatte einen Fehler (Code = {}, Content = {})", resCtx.getStatus(), response);
                    }
                } catch (IOException ex) {
                    LogTool.logOperation(LogTool.LogSeverity.ERROR, "Request an AccountManager hatte einen Fehler (Code {})", resCtx.getStatus());
                }
            } else {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Request an AccountManager hatte einen Fehler (Code {})", resCtx.getStatus());
            }


            // The HTTP status becomes the AmException code as text, e.g. 404 gives "404", in the
            // same format as the codes set in AbstractAccountApiClient.
            final String statusCode = String.valueOf( resCtx.getStatus() );
            // the response content will be wrapped inside the message String of the AmException
            throw new AmException( statusCode, response );
        }
    }
}
