/*
 * Fetches a connector's service directory over HTTP or HTTPS and unmarshals the XML body into
 * ConnectorServices. retrieveConnectorServices reads the connector URI and timeouts from the
 * configuration service and opens the connection. For https it installs a per-connector SSL socket
 * factory and hostname verifier, adds a Basic Authorization header when credentials exist, then
 * reads and parses the response. Key managers, trust managers and credentials are looked up by
 * connector ID with partner type KON. Checked failures are rethrown as DvdException, I/O failures
 * are additionally logged by category, and any opened connection is disconnected in the finally
 * block.
 */
package de.garvatia.dranovia.clientmodul.core.dvd;

import static de.garvatia.dranovia.clientmodul.util.be.config.LogTool.LogSeverity.ERROR;
import static de.garvatia.dranovia.clientmodul.util.be.config.LogTool.LogSeverity.INFO;
import static de.garvatia.dranovia.clientmodul.util.be.config.LogTool.logOperation;

import de.garvatia.dranovia.clientmodul.core.config.KonnektorConfigurationService;
import de.garvatia.dranovia.clientmodul.core.dto.Credentials;
import de.garvatia.dranovia.clientmodul.core.dto.TlsPartnerType;
import de.garvatia.dranovia.clientmodul.core.tls.KeyManagerService;
import de.garvatia.dranovia.clientmodul.core.tls.TrustManagerService;
import de.garvatia.dranovia.clientmodul.util.be.common.SecureRandomUtil;
import de.garvatia.dranovia.clientmodul.util.be.tls.SSLSocketFactoryDecorator;
import de.garvatia.dranovia.clientmodul.util.be.tls.TlsRestrictions;
import de.dranovia.ws.conn.servicedirectory.v3.ConnectorServices;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bouncycastle.tls.TlsFatalAlert;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Client für das Holen der Service Endpunkte vom Konnektor.
 */
@ApplicationScoped
@SuppressWarnings("PMD.UseObjectForClearerAPI")
public class ConnectorSdsClient {

    private static final Logger LOG = LoggerFactory.getLogger(ConnectorSdsClient.class);

    @Inject
    private KonnektorConfigurationService konnektorConfigurationService;

    @Inject
    private KeyManagerService keyManagerService;

    @Inject
    private TrustManagerService trustManagerService;

    /**
     * Built once in the constructor because creating a JAXBContext is costly and the context may
     * be shared across threads; unmarshallers are not thread-safe, so one is created per request.
     */
    private final JAXBContext jaxbContext;

    public ConnectorSdsClient() throws JAXBException {
        jaxbContext = JAXBContext.newInstance(ConnectorServices.class);
    }

    /**
     * Fragt die Konnektor Services vom Konnektor ab.
     *
     * @param konnektorId der Konnektor, welcher angefragt werden soll.
     * @return Gibt die Services des Konnektors zurück
     */
    public ConnectorServices retrieveConnectorServices(final String konnektorId) {

        final URI konnektorUri = konnektorConfigurationService.getKonnektorUri(konnektorId);
        // A null URI means the ID has no configured connector; the call ends here with
        // DvdException before any connection is opened.
        if (konnektorUri == null) {
            final String msg = "Konnektor URI not found for konnektorId: " + konnektorId;
            logOperation(ERROR, msg);
            throw new DvdException(msg);
        }

        HttpURLConnection httpURLConnection = null;
        try {
            httpURLConnection =
                    (HttpURLConnection) konnektorUri.toURL().openConnection();
            // Both timeouts must be set before getInputStream opens the connection; the configured
            // Duration values are converted to milliseconds and cast to int as the setters
            // require.
            httpURLConnection.setConnectTimeout(
                    (int)
                            konnektorConfigurationService
                                    .getKonnektorConnectionTimeout()
                                    .toMillis());
            httpURLConnection.setReadTimeout(
                    (int)
                            konnektorConfigurationService
                                    .getKonnektorReceiveTimeout()
                                    .toMillis());

            // The scheme comparison ignores case, so "HTTPS" also enables TLS; for an https URL
            // the JDK handler returns an HttpsURLConnection, which makes the cast below valid.
            // Plain http connections get neither client certificates nor hostname verification.
            if (StringUtils.equalsIgnoreCase("https", konnektorUri.getScheme())) {
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) httpURLConnection;
                httpsURLConnection.setSSLSocketFactory(getSslSocketFactory(konnektorId));
                httpsURLConnection.setHostnameVerifier(
                        TlsRestrictions.getFqdnAwareHostnameVerifier());
            }

            // Headers must be added before getInputStream sends the request, because request
            // properties cannot be changed once the connection is established.
            applyBasicAuthIfNeeded(httpURLConnection, konnektorId);

            // The try-with-resources closes the stream after parsing; the outer finally still
            // disconnects, including after the return.
            try (InputStream is = httpURLConnection.getInputStream()) {
                final ConnectorServices connectorServices =
                        (ConnectorServices) jaxbContext.createUnmarshaller().unmarshal(is);

                logOperation(
                        INFO,
                        "Konnektor Endpunkte wurden von {} geladen",
                        konnektorConfigurationService.getKonnektorUri(konnektorId).toString());

                return connectorServices;
            }
        } catch (MalformedURLException e) {
            throw new DvdException("Cannot build URL from " + konnektorUri, e);
        } catch (IOException e) {
            // Failures are classified by searching the exception message for the text "400" or
            // "401" before the exception type is checked. A message containing either number is
            // therefore reported as a request or authentication error whatever its class. Each
            // branch only chooses the log text; all of them end in the same DvdException below.
            if (e.getMessage().contains(String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST))) {
                logOperation(ERROR, "Fehler bei der Konnektor-Anfrage");
                LOG.error(ExceptionUtils.getStackTrace(e));
            } else if (e.getMessage()
                    .contains(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
                logOperation(ERROR, "Fehler bei der Authentifizierung am Konnektor");
                LOG.error(ExceptionUtils.getStackTrace(e));
            } else if (e instanceof ConnectException) {
                logOperation(ERROR, "Verbindung mit Konnektor konnte nicht hergestellt werden");
                LOG.error(ExceptionUtils.getStackTrace(e));
            } else if (e instanceof TlsFatalAlert
                    && ((TlsFatalAlert) e).getAlertDescription()
                            == 46) {
                // 46: TLS-Alert certificate_unknown
                logOperation(
                        ERROR, "Fehler bei der Zertifikatsüberprüfung des Konnektors");
                LOG.error(ExceptionUtils.getStackTrace(e));
            } else {
                logOperation(ERROR, "Es ist ein Verbindungsfehler am Konnektor aufgetreten");
                LOG.error(ExceptionUtils.getStackTrace(e));
            }

            throw new DvdException("Cannot access " + konnektorUri, e);
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            throw new DvdException("Cannot download " + konnektorUri, e);
        } catch (JAXBException e) {
            throw new DvdException("Cannot parse " + konnektorUri, e);
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }

    /**
     * Builds a fresh SSLContext on every call from the connector's trust managers and, if present,
     * its key managers. An absent key manager becomes null, which makes SSLContext.init fall back
     * to its default key managers. The protocol name comes from TlsRestrictions, and the factory
     * is wrapped in SSLSocketFactoryDecorator.
     */
    private SSLSocketFactory getSslSocketFactory(final String konnektorId)
            throws NoSuchAlgorithmException, KeyManagementException {
        TrustManager[] trustManagers =
                trustManagerService.getTrustManagers(TlsPartnerType.KON, konnektorId);
        KeyManager[] keyManagers =
                keyManagerService.getKeyManagers(TlsPartnerType.KON, konnektorId).orElse(null);
        final SSLContext ssl = SSLContext.getInstance(TlsRestrictions.getSupportedProtocol());
        ssl.init(keyManagers, trustManagers, SecureRandomUtil.newInstance());
        SSLSocketFactory socketFactory = ssl.getSocketFactory();
        return new SSLSocketFactoryDecorator(socketFactory);
    }

    /**
     * Adds an Authorization header of "Basic " plus Base64 of "username:password" when credentials
     * are configured, and nothing otherwise. For username "a" and password "b", the string "a:b"
     * encodes to "YTpi". Characters outside US-ASCII are replaced by '?' before encoding.
     */
    private void applyBasicAuthIfNeeded(
            final HttpURLConnection connection, final String konnektorId) {

        Credentials credentials =
                keyManagerService.getCredentials(TlsPartnerType.KON, konnektorId).orElse(null);

        if (credentials != null) {
            String userAndPassword = credentials.getUsername() + ":" + credentials.getPassword();
            byte[] userAndPasswordBytes = userAndPassword.getBytes(StandardCharsets.US_ASCII);
            String userAndPasswordEncoded =
                    Base64.getEncoder().encodeToString(userAndPasswordBytes);
            connection.setRequestProperty("Authorization", "Basic " + userAndPasswordEncoded);
        }
    }
}
