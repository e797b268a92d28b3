/*
 * Builds a CXF JAX-RS proxy for the service information REST API of the account manager
 * responsible for a user. The endpoint comes from DNS service discovery for the user and
 * connector, with "/ServiceInformation/v1.0" appended; the proxy is created with JSON and logging
 * providers, and its HTTP conduit is then given mutual TLS parameters for the connector,
 * one-minute timeouts and a user agent. Discovery problems surface as DnsException, and failures
 * while configuring the conduit are logged and rethrown.
 */
package de.garvatia.dranovia.clientmodul.core.am.serviceinformation;

import com.fasterxml.jackson.jakarta.rs.json.JacksonJsonProvider;

import de.garvatia.dranovia.clientmodul.core.am.JaxLoggingFilter;
import de.garvatia.dranovia.clientmodul.core.am.serviceinformation.iserviceinformationservice.client.ServiceinfoApi;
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
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.jaxrs.client.JAXRSClientFactory;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.apache.deltaspike.core.util.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class ServiceInformationApiFactory {

    private static final Logger LOG = LoggerFactory.getLogger(ServiceInformationApiFactory.class);

    @Inject
    private CoreConfigurationService configurationService;

    @Inject
    private ServiceDiscovery serviceDiscovery;

    @Inject
    private KeyManagerService keyManagerService;

    @Inject
    private TrustManagerService trustManagerService;

    /**
     * Construct a new WebserviceClient for the {@link ServiceinfoApi} and set it up with the correct Headers and TLS session
     *
     * @param username The user whose account manager is looked up
     * @param connectorId The KonnektorId to set the correct TLS-Parameters and header for the konnektorId
     * @return the configured client
     */
    public ServiceinfoApi buildAndConfigureClient(String username, String connectorId) {
        // Discovery runs first, so a DnsException leaves this method before any proxy exists.
        final URI accountEndpoint = getAccountManagerServerAttachmentEndpoint(username, connectorId);
        final ServiceinfoApi client = createClient(accountEndpoint);
        // The proxy is configured in place after creation because its conduit can only be reached
        // through the proxy; the same object is then returned.
        createInstance(client, accountEndpoint.toString(), connectorId);
        return client;
    }

    private ServiceinfoApi createClient(URI accountEndpoint) {
        // Jackson handles JSON bodies and the two filters log requests and responses; every call
        // creates a fresh proxy.
        return JAXRSClientFactory.create(accountEndpoint.toString(), ServiceinfoApi.class,
                List.of(new JacksonJsonProvider(),
                        new JaxLoggingFilter.JaxRsRequestLoggingFilter(),
                        new JaxLoggingFilter.JaxRsResponseLoggingFilter()));
    }

    /**
     * Null or empty discovery results and a malformed URL both end in DnsException, the latter
     * wrapping the URISyntaxException, and each case is first written to the operations log.
     */
    private URI getAccountManagerServerAttachmentEndpoint(String username, String konnektorId) throws DnsException {
        final String accountManagerServiceUrl = serviceDiscovery.lookUpAccountManager(username, konnektorId);

        // isNotEmpty rejects null and "" but lets a whitespace-only URL through to the URI
        // constructor.
        if (StringUtils.isNotEmpty(accountManagerServiceUrl)) {
            try {
                // The fixed path is appended directly, so the discovered base should not end with
                // a slash to avoid a doubled separator.
                return new URI(accountManagerServiceUrl + "/ServiceInformation/v1.0");
            } catch (URISyntaxException e) {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Fehler bei ServiceDiscovery-Abfrage zum AccountManager");
                throw new DnsException("Fehler bei ServiceDiscovery-Abfrage zum AccountManager", e);
            }
        } else {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "DNS Service Discovery hat keine URL für den AccountManager geliefert");
            throw new DnsException("Fehler bei ServiceDiscovery-Abfrage zum AccountManager");
        }
    }

    private void createInstance(ServiceinfoApi client, String url, String connectorId) {
        try {
            // WebClient.getConfig exposes the CXF client configuration behind the proxy; its
            // conduit is the HTTP transport used by every call.
            HTTPConduit conduit = WebClient.getConfig(client).getHttpConduit();
            conduit.setTlsClientParameters(setupTls(url, connectorId));

            final HTTPClientPolicy httpClientPolicy = conduit.getClient();
            // TimeUnit.MINUTES.toMillis(1) is 60000 ms, used for both connecting and waiting for a
            // response.
            httpClientPolicy.setConnectionTimeout(TimeUnit.MINUTES.toMillis(1));
            httpClientPolicy.setReceiveTimeout(TimeUnit.MINUTES.toMillis(1));

            HttpUtils.configureUserAgentToClient(WebClient.client(client));
        } catch (Exception e) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "AccountInternalApi Instanz konnte nicht erstellt werden");
            LOG.error("Cannot create the web service client for AccountInternalApi", e);
            ExceptionUtils.changeAndThrowException(e, "Cannot create the web service client for AccountInternalApi");
        }
    }

    /**
     * Setup TLS with mutual authentication
     *
     * @return TlsClientParameters
     * @throws NoSuchAlgorithmException
     * @throws KeyManagementException
     */
    private TLSClientParameters setupTls(String url, String konnektorId) throws NoSuchAlgorithmException, KeyManagementException {
        // Delegates to TlsSetup with the injected key and trust managers, the FD partner type, the
        // connector id and the endpoint URL.
        return TlsSetup.setupTls(keyManagerService, trustManagerService, TlsPartnerType.FD, konnektorId, url, false);
    }

}
