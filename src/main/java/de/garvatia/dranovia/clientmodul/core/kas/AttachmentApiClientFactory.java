/*
 * Builds Apache CXF HTTP clients for the attachment service, each with the response exception
 * filter, request and response logging filters, a user agent, client TLS for partner type FD bound
 * to the Konnektor ID, a one-minute connect timeout and a receive timeout from configuration.
 * createWebClient targets a given attachment URL. The basic-auth variants also disable chunking
 * and set the mailbox credentials, and createClientWithBasicAuth first finds the service address
 * through DNS service discovery and builds a typed JSON proxy for the given API interface.
 */
package de.garvatia.dranovia.clientmodul.core.kas;

import com.fasterxml.jackson.jakarta.rs.json.JacksonJsonProvider;

import de.garvatia.dranovia.clientmodul.core.am.JaxLoggingFilter;
import de.garvatia.dranovia.clientmodul.core.config.CoreConfigurationService;
import de.garvatia.dranovia.clientmodul.core.config.security.TlsSetup;
import de.garvatia.dranovia.clientmodul.core.dns.DnsException;
import de.garvatia.dranovia.clientmodul.core.dns.ServiceDiscovery;
import de.garvatia.dranovia.clientmodul.core.dto.TlsPartnerType;
import de.garvatia.dranovia.clientmodul.core.tls.KeyManagerService;
import de.garvatia.dranovia.clientmodul.core.tls.TrustManagerService;
import de.garvatia.dranovia.clientmodul.core.util.HttpUtils;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.configuration.security.AuthorizationPolicy;
import org.apache.cxf.jaxrs.client.JAXRSClientFactory;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.apache.deltaspike.core.util.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class AttachmentApiClientFactory {
  private static final Logger LOG = LoggerFactory.getLogger(AttachmentApiClientFactory.class);

  // 30 Minuten
  private static final int DEFAULT_TIMEOUT = 30 * 60 * 1000;

  @Inject private ServiceDiscovery serviceDiscovery;
  @Inject private CoreConfigurationService configurationService;
  @Inject private KeyManagerService keyManagerService;
  @Inject private TrustManagerService trustManagerService;

  public WebClient createWebClient(String attachmentUrl, String konnektorId)
      throws NoSuchAlgorithmException, KeyManagementException {
    WebClient client =
        WebClient.create(
            attachmentUrl,
            List.of(
                new AttachmentApiResponseExceptionFilter(),
                new JaxLoggingFilter.JaxRsRequestLoggingFilter(false),
                new JaxLoggingFilter.JaxRsResponseLoggingFilter(false)));
    HttpUtils.configureUserAgentToClient(client);

    // TLS is set on the conduit after creation, from the conduit's own address, so the settings
    // match the URL this client was created for.
    HTTPConduit httpConduit = WebClient.getConfig(client).getHttpConduit();
    httpConduit.setTlsClientParameters(setupTls(httpConduit.getAddress(), konnektorId));

    Duration readTimeout = configurationService.getCmKasTimeout();
    final HTTPClientPolicy policy = httpConduit.getClient();
    // 1 Minute
    policy.setConnectionTimeout(TimeUnit.MINUTES.toMillis(1));
    // A configured Duration of 90 seconds gives a receive timeout of 90000 ms; with no configured
    // value the 30-minute default applies.
    policy.setReceiveTimeout(readTimeout == null ? DEFAULT_TIMEOUT : readTimeout.toMillis());
    return client;
  }

  public WebClient createWebClientWithBasicAuth(
      String attachmentUrl, String mailboxName, CharSequence password, String konnektorId)
      throws NoSuchAlgorithmException, KeyManagementException {

    // createWebClient already sets TLS and timeouts; createInstanceWithBasicAuth applies them
    // again, then turns off chunking and adds the credentials.
    WebClient client = createWebClient(attachmentUrl, konnektorId);
    createInstanceWithBasicAuth(client, mailboxName, password, konnektorId);
    return client;
  }

  public <T> T createClientWithBasicAuth(
      String mailboxName, CharSequence password, String konnektorId, Class<T> apiClass) {
    // DnsException from the lookup propagates directly, so it must be unchecked, since this method
    // declares no checked exceptions.
    URI kasServiceUri = getKasServerAttachmentEndpoint(mailboxName, konnektorId);

    T client = createClient(kasServiceUri, apiClass);
    createInstanceWithBasicAuth(client, mailboxName, password, konnektorId);
    return client;
  }

  private URI getKasServerAttachmentEndpoint(String mailboxName, String konnektorId)
      throws DnsException {
    // A null or empty lookup result and an address that is not a valid URI both end in
    // DnsException, each logged first as an operation error.
    final String kasServiceUrl = serviceDiscovery.lookUpKasServer(mailboxName, konnektorId);
    if (StringUtils.isNotEmpty(kasServiceUrl)) {
      try {
        return new URI(kasServiceUrl);
      } catch (URISyntaxException e) {
        LogTool.logOperation(
            LogTool.LogSeverity.ERROR, "Fehler bei ServiceDiscovery-Abfrage zum KasServers");
        throw new DnsException("Fehler bei ServiceDiscovery-Abfrage zum KasServer", e);
      }
    } else {
      LogTool.logOperation(
          LogTool.LogSeverity.ERROR, "DNS Service Discovery hat keine URL für den KAS geliefert");
      throw new DnsException("Fehler bei ServiceDiscovery-Abfrage zum KasServer");
    }
  }

  private <T> T createClient(URI uri, Class<T> apiClass) {

    // Unlike createWebClient, the proxy gets a Jackson JSON provider so the typed request and
    // response bodies of apiClass can be mapped.
    T client =
        JAXRSClientFactory.create(
            uri.toString(),
            apiClass,
            Arrays.asList(
                new JacksonJsonProvider(),
                new AttachmentApiResponseExceptionFilter(),
                new JaxLoggingFilter.JaxRsRequestLoggingFilter(false),
                new JaxLoggingFilter.JaxRsResponseLoggingFilter(false)));

    // WebClient.client exposes the proxy's underlying client so the user agent is set the same way
    // as for plain web clients.
    HttpUtils.configureUserAgentToClient(WebClient.client(client));
    return client;
  }

  private <T> void createInstanceWithBasicAuth(
      T client, String mailboxName, CharSequence password, String konnektorId) {
    // Any failure here, TLS setup included, is logged both as an operation error and with its
    // stack trace, then passed to ExceptionUtils.changeAndThrowException with a fixed message.
    try {
      Duration readTimeout = configurationService.getCmKasTimeout();
      HTTPConduit httpConduit = WebClient.getConfig(client).getHttpConduit();
      httpConduit.setTlsClientParameters(setupTls(httpConduit.getAddress(), konnektorId));

      final HTTPClientPolicy policy = httpConduit.getClient();
      // 1 Minute
      policy.setConnectionTimeout(TimeUnit.MINUTES.toMillis(1));
      policy.setReceiveTimeout(readTimeout == null ? DEFAULT_TIMEOUT : readTimeout.toMillis());
      // Chunked transfer encoding is turned off for the clients that send credentials.
      policy.setAllowChunking(false);
      setupBasicAuth(client, mailboxName, password);
    } catch (Exception e) {
      LogTool.logOperation(
          LogTool.LogSeverity.ERROR, "AttachmentClient Instanz konnte nicht erstellt werden");
      LOG.error("Cannot create the web service client for AttachmentApi", e);
      ExceptionUtils.changeAndThrowException(e, "Cannot create the web service client for AttachmentApi");
    }
  }

  private <T> void setupBasicAuth(T attachmentApiInstance, String mailboxName, CharSequence password) {
    // Works on a proxy or a WebClient alike, since WebClient.getConfig takes either, and the
    // authorization is set on that client's conduit.
    HTTPConduit httpConduit = WebClient.getConfig(attachmentApiInstance).getHttpConduit();
    AuthorizationPolicy authPolicy = new AuthorizationPolicy();
    // The mailbox name is the basic-auth user name and the password the basic-auth password.
    authPolicy.setUserName(mailboxName);
    // Basic-Auth benötigt das Passwort als String
    authPolicy.setPassword(String.valueOf(password));
    httpConduit.setAuthorization(authPolicy);
  }

  /**
   * Called for every client built here; the address is the conduit's target, so the TLS parameters
   * depend on both the service address and the Konnektor.
   */
  private TLSClientParameters setupTls(String address, String konnektorId)
      throws NoSuchAlgorithmException, KeyManagementException {
    // All clients built here use TLS partner type FD for the given address and Konnektor ID.
    return TlsSetup.setupTls(
        keyManagerService, trustManagerService, TlsPartnerType.FD, konnektorId, address, true);
  }
}
