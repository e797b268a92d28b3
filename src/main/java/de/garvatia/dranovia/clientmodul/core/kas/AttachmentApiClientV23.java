/*
 * Talks to attachment service API 2.3: reads and probes stored mail data at a given attachment URL
 * with TLS clients and a recipient header, uploads new mail data as a multipart form through a
 * basic-auth proxy found by service discovery, and rejects deletion. Each failure is logged at
 * debug level and rethrown unchanged.
 */
package de.garvatia.dranovia.clientmodul.core.kas;

import de.garvatia.dranovia.clientmodul.core.kas.api.v23.AttachmentApi;

import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.cxf.jaxrs.client.WebClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachmentApiClientV23 extends AbstractAttachmentApiClient {
  private static final Logger LOG = LoggerFactory.getLogger(AttachmentApiClientV23.class);

  /**
   * Expiry dates are written with this pattern and German month abbreviations: two-digit day,
   * month name, two-digit year, time and numeric zone offset.
   */
  private final SimpleDateFormat KAS_DATE_FORMAT =
      new SimpleDateFormat("dd MMM yy HH:mm:ss Z", Locale.GERMAN);

  public AttachmentApiClientV23(AttachmentApiClientFactory webClientFactory) {
    super(webClientFactory);
  }

  @Override
  public byte[] readMaildata(String attachmentUrl, String recipient, String konnektorId)
      throws NoSuchAlgorithmException, KeyManagementException {
    try {
      attachmentUrl = ensureHttps(attachmentUrl);
      // A new client is created for each request and closed by try-with-resources once the body
      // has been read.
      try (WebClient client = webClientFactory.createWebClient(attachmentUrl, konnektorId)) {
        return client.header("recipient", recipient).get(byte[].class);
      }
    } catch (Exception e) {
      handleException(e, "read");
      throw e;
    }
  }

  @Override
  public void deleteMaildata(
      String attachmentId, String recipient, String username, CharSequence password, String konnektorId) {
    // KAS-API 2.3 unterstützt keinen Delete-Endpoint
    throw new UnsupportedOperationException("deleteMaildata is not supported in API version 2.3");
  }

  @Override
  public AddAttachmentResponse addMaildata(
      AddMaildataRequest addMaildataRequest,
      String senderMailbox,
      CharSequence password,
      String konnektorId) {
    try {
      // The message ID must be filled before the multipart parts are built, since
      // buildMultipartParameter reads it for the messageID part.
      maybeGenerateMessageId(addMaildataRequest, senderMailbox);
      AttachmentApi clientProxy =
          webClientFactory.createClientWithBasicAuth(
              senderMailbox, password, konnektorId, AttachmentApi.class);
      return clientProxy.addAttachment(buildMultipartParameter(addMaildataRequest, KAS_DATE_FORMAT));
    } catch (Exception e) {
      handleException(e, "add");
      throw e;
    }
  }

  @Override
  public MultivaluedMap<String, Object> headMaildata(String attachmentUrl, String recipient, String konnektorId)
      throws NoSuchAlgorithmException, KeyManagementException {
    try {
      attachmentUrl = ensureHttps(attachmentUrl);

      try (WebClient client = webClientFactory.createWebClient(attachmentUrl, konnektorId);
          Response headResponse = client.header("recipient", recipient).head()) {
        int statusCode = headResponse.getStatus();
        // Only 200 counts as success; 204 or 404, for example, becomes a KasException whose code
        // is the status as text, which the outer catch then logs and rethrows.
        if (statusCode != 200) {
          throw new KasException("HEAD request for attachment failed: HTTP " + statusCode, String.valueOf(statusCode));
        } else {
          return headResponse.getHeaders();
        }
      }
    } catch (Exception e) {
      handleException(e, "head");
      throw e;
    }
  }
}
