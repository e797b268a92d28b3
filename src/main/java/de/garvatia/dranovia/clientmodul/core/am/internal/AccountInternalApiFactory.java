/*
 * Builds a fresh CXF JAX-RS proxy for the account management API on each call. Service discovery
 * first resolves a base URL from the username and connector id, and the proxy is created for that
 * endpoint with a Jackson JSON provider and an error filter. The proxy's HTTP conduit then gets
 * TLS settings, one-minute timeouts and a bearer token. The order matters: conduit setup reads the
 * address the proxy was created with, so discovery and creation must come first. Discovery
 * problems surface as DnsException, while conduit setup problems are logged and passed on through
 * DeltaSpike's ExceptionUtils.
 */
package de.garvatia.dranovia.clientmodul.core.am.internal;

import com.fasterxml.jackson.jakarta.rs.json.JacksonJsonProvider;

import de.garvatia.dranovia.clientmodul.core.am.internal.iaccountmanagerservice.client.AccountApi;
import de.garvatia.dranovia.clientmodul.core.config.CoreConfigurationService;
import de.garvatia.dranovia.clientmodul.core.config.security.TlsSetup;
import de.garvatia.dranovia.clientmodul.core.dns.DnsException;
import de.garvatia.dranovia.clientmodul.core.dns.ServiceDiscovery;
import de.garvatia.dranovia.clientmodul.core.dto.TlsPartnerType;
import de.garvatia.dranovia.clientmodul.core.tls.KeyManagerService;
import de.garvatia.dranovia.clientmodul.core.tls.TrustManagerService;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.jaxrs.client.JAXRSClientFactory;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.rs.security.oauth2.client.BearerAuthSupplier;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.apache.deltaspike.core.util.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the factory to create the web service client for the Account Management Service API
 */
@ApplicationScoped
public class AccountInternalApiFactory {

    private static final Logger LOG = LoggerFactory.getLogger(AccountInternalApiFactory.class);

    @Inject
    private CoreConfigurationService configurationService;

    @Inject
    private ServiceDiscovery serviceDiscovery;

    @Inject
    private KeyManagerService keyManagerService;

    @Inject
    private TrustManagerService trustManagerService;

    /**
     * build and create a new secure webService account API
     * @param username needed to search AM LDap-Backend via KIM
     */
    public AccountApi buildAndConfigureClient(String username, String jwt, String connectorId) {
        // Discovery failures throw here, before any client object exists, so a caller never
        // receives a half-configured proxy.
        final URI accountEndpoint = getAccountManagerServerAttachmentEndpoint(username, connectorId);
        final AccountApi client = createClient(accountEndpoint);
        createInstance(client, jwt, connectorId);
        return client;
    }


    private AccountApi createClient(URI accountEndpoint) {
        // With these providers, request and response bodies are mapped as JSON by Jackson, and any
        // reply with a status above 300 becomes an AmException inside the call instead of reaching
        // the caller as a result.
        return JAXRSClientFactory.create(accountEndpoint.toString(), AccountApi.class,
                Arrays.asList(
                new JacksonJsonProvider(),                                                 //NOSONAR squid:S1874
                new AccountInternalApiResponseExceptionFilter()                            //NOSONAR squid:S1874
        ));
    }

    /**
     * The fixed path "/AccountMgmt/internal/v1.0" is appended to the discovered base as plain
     * text. Both a null or empty lookup result and a combined string that is not a valid URI end
     * as DnsException, each logged once through LogTool.
     */
    private URI getAccountManagerServerAttachmentEndpoint(String username, String connectorId) throws DnsException {
        String accountManagerServiceUrl = serviceDiscovery.lookUpAccountManager(username, connectorId);
        if (StringUtils.isNotEmpty(accountManagerServiceUrl)) {
            try {
                return new URI(accountManagerServiceUrl+"/AccountMgmt/internal/v1.0");
            } catch (URISyntaxException e) {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Fehler bei ServiceDiscovery-Abfrage zum AccountManager");
                throw new DnsException("Fehler bei ServiceDiscovery-Abfrage zum AccountManager", e);
            }
        } else {
            LogTool.logOperation(LogTool.LogSeverity.ERROR,"DNS Service Discovery hat keine URL für den AccountManager geliefert");
            throw new DnsException("Fehler bei ServiceDiscovery-Abfrage zum AccountManager");
        }
    }

    private void createInstance(AccountApi client, String jwt, String connectorId) {
        try {
            // The conduit reached through WebClient.getConfig is the one this proxy uses for its
            // requests. Its address is the discovered endpoint, so TLS is set up for exactly that
            // URL.
            HTTPConduit conduit = WebClient.getConfig(client).getHttpConduit();
            conduit.setTlsClientParameters(setupTls(conduit.getAddress(), connectorId));
            final HTTPClientPolicy httpClientPolicy = conduit.getClient();
            // Both timeouts are 60000 ms, applied per connect and per receive.
            httpClientPolicy.setConnectionTimeout(TimeUnit.MINUTES.toMillis(1));
            httpClientPolicy.setReceiveTimeout(TimeUnit.MINUTES.toMillis(1));
            setupJWT(client, jwt);
        } catch (Exception e) {
            // Any exception in TLS, timeout or token setup is recorded twice: in the operation log
            // without details, and in the technical log with the stack trace.
            LogTool.logOperation(LogTool.LogSeverity.ERROR,"AccountInternalApi Instanz konnte nicht erstellt werden");
            LOG.error("Cannot create the web service client for AccountInternalApi", e);
            ExceptionUtils.changeAndThrowException(e, "Cannot create the web service client for AccountInternalApi");
        }
    }

    private TLSClientParameters setupTls(String url, String connectorId) throws NoSuchAlgorithmException, KeyManagementException {
        // Key and trust material are selected by connector id and partner type FD through
        // TlsSetup, which may throw if the TLS algorithm or key setup fails.
        return TlsSetup.setupTls(keyManagerService, trustManagerService, TlsPartnerType.FD, connectorId, url, false);
    }


    /**
     * The token is attached to the conduit's auth supplier, so every request from this proxy
     * carries an "Authorization: Bearer" header built from the given jwt. The jwt is not checked
     * for null or empty here.
     */
    private void setupJWT(AccountApi client, String jwt) {
        HTTPConduit conduit = WebClient.getConfig(client).getHttpConduit();
        BearerAuthSupplier bearerAuthSupplier = new BearerAuthSupplier();
        bearerAuthSupplier.setAccessToken(jwt);
        conduit.setAuthSupplier(bearerAuthSupplier);
    }
}
