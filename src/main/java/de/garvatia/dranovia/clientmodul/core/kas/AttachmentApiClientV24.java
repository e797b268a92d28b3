/*
 * Client for the v24 attachment service, with one method per HTTP operation: read (GET), delete
 * (DELETE), add (multipart upload) and head (HEAD). Read, delete and head build a WebClient from
 * the factory for the given URL after passing it through ensureHttps, and send the recipient as a
 * header. Add goes through the generated AttachmentApi proxy with basic auth. Every operation
 * calls handleException with a short operation label on failure and then rethrows the same
 * exception unchanged.
 */
package de.garvatia.dranovia.clientmodul.core.kas;

import de.garvatia.dranovia.clientmodul.core.kas.api.v24.AttachmentApi;
import de.garvatia.dranovia.clientmodul.core.kas.api.v24.model.AddMaildata201Response;

import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.cxf.jaxrs.client.WebClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachmentApiClientV24 extends AbstractAttachmentApiClient {

    private static final Logger LOG = LoggerFactory.getLogger(AttachmentApiClientV24.class);
    /**
     * RFC 5322 date pattern with the US locale, so day and month names stay English whatever the
     * default locale is; it is handed to buildMultipartParameter when a request is added.
     */
    private final SimpleDateFormat RFC_5322_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

    public AttachmentApiClientV24(AttachmentApiClientFactory webClientFactory) {
        super(webClientFactory);
    }

    @Override
    public byte[] readMaildata(String attachmentUrl, String recipient, String connectorId) throws NoSuchAlgorithmException, KeyManagementException {
        try {
            attachmentUrl = ensureHttps(attachmentUrl);
            try (WebClient client = webClientFactory.createWebClient(attachmentUrl, connectorId)) {
                // The try-with-resources closes the client only after the whole body has been read
                // into the returned array.
                return client.header("recipient", recipient).get(byte[].class);
            }
        } catch (Exception e) {
            handleException(e, "read");
            // Java's precise rethrow lets this compile even though only the two declared checked
            // exceptions are listed.
            throw e;
        }
    }

    @Override
    public void deleteMaildata(String attachmentId, String recipient, String username, CharSequence password, String connectorId) throws NoSuchAlgorithmException, KeyManagementException {
        try {
            // header() is applied in the builder chain, so the resource being closed is the same
            // configured WebClient that performs the delete.
            try (WebClient client = webClientFactory.createWebClientWithBasicAuth(ensureHttps(attachmentId), username, password, connectorId)
                          .header("recipient", recipient)) {
                client.delete();
            }
        } catch (Exception e) {
            handleException(e, "delete");
            throw e;
        }
    }

    @Override
    public AddAttachmentResponse addMaildata(AddMaildataRequest request, String username, CharSequence password, String connectorId) {
        try {
            // Runs before the multipart body is built, so any generated message id ends up in the
            // upload.
            maybeGenerateMessageId(request, username);
            AttachmentApi client = webClientFactory.createClientWithBasicAuth(username, password, connectorId, AttachmentApi.class);
            return toAddAttachmentResponse(client.addMaildata(buildMultipartParameter(request, RFC_5322_FORMAT)));
        } catch (Exception e) {
            handleException(e, "add");
            throw e;
        }
    }

    @Override
    public MultivaluedMap<String, Object> headMaildata(String attachmentUrl, String recipient, String connectorId) throws NoSuchAlgorithmException, KeyManagementException {
        try {
            attachmentUrl = ensureHttps(attachmentUrl);
            try (WebClient client = webClientFactory.createWebClient(attachmentUrl, connectorId);
                 Response response = client.header("recipient", recipient).head()) {
                int status = response.getStatus();
                // Only exactly 200 is accepted, so even another 2xx status such as 204 is reported
                // as a failure.
                if (status != 200) {
                    // The outer catch also catches this exception and passes it through
                    // handleException.
                    throw new KasException("HEAD request for attachment failed: HTTP " + status, String.valueOf(status));
                }
                return response.getHeaders();
            }
        } catch (Exception e) {
            handleException(e, "head");
            throw e;
        }
    }

    /**
     * Only the shared link is copied from the generated response into the module's own type.
     */
    private AddAttachmentResponse toAddAttachmentResponse(AddMaildata201Response response) {
        AddAttachmentResponse addAttachmentResponse = new AddAttachmentResponse();
        addAttachmentResponse.setSharedLink(response.getSharedLink());
        return addAttachmentResponse;
    }
}
