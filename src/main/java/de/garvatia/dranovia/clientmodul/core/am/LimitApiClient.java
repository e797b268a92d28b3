/*
 * Builds a CXF proxy for the account manager's AccountLimit service and fetches limits through it.
 * createInstance first resolves the base URL through DNS service discovery and appends
 * "/AccountLimit/v1.1". It then creates the proxy with Jackson and the logging filters, sets basic
 * auth, TLS parameters for the connector and timeouts, and adds a user agent. getLimits calls the
 * proxy and turns any failure into an AmException after logging a message that depends on the
 * cause. A new client is built on every call and none is kept in fields.
 */
package de.garvatia.dranovia.clientmodul.core.am;

import com.fasterxml.jackson.jakarta.rs.json.JacksonJsonProvider;

import de.garvatia.dranovia.clientmodul.core.am.iaccountlimitservice.client.LimitApi;
import de.garvatia.dranovia.clientmodul.core.am.iaccountlimitservice.model.AccountLimit;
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
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotAuthorizedException;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.configuration.security.AuthorizationPolicy;
import org.apache.cxf.jaxrs.client.JAXRSClientFactory;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.TlsFatalAlert;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps only injected services in fields; all per-call state lives in the proxy each getLimits
 * builds.
 */
@ApplicationScoped
public class LimitApiClient {

    private static final String ERROR_MESSAGE = "Cannot create the web service client for LimitApi";
    private static final Logger LOG = LoggerFactory.getLogger(LimitApiClient.class);

    @Inject
    private CoreConfigurationService configurationService;

    @Inject
    private KeyManagerService keyManagerService;

    @Inject
    private TrustManagerService trustManagerService;

    @Inject
    private ServiceDiscovery serviceDiscovery;

    /**
     * createInstance runs outside the try, so its AmException propagates directly and never
     * reaches the catch blocks below.
     */
    public AccountLimit getLimits(
            String username,
            CharSequence password,
            String connectorId) {
        LimitApi client = createInstance(username, password, connectorId);
        try {
            LogTool.logOperation(LogTool.LogSeverity.INFO,"getLimits Aufruf gestartet: URL = {}",
                    WebClient.getConfig(client).getHttpConduit().getAddress());
            // The response body is mapped to AccountLimit by the JacksonJsonProvider registered in
            // createClient.
            AccountLimit limits = client.getLimits();
            LogTool.logOperation(LogTool.LogSeverity.INFO,"getLimits Aufruf beendet: Response = {}", limits.toString());
            return limits;
        } catch (BadRequestException e) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR,"BadRequest Fehler bei der getLimits Aufruf");
            throw new AmException("BadRequest Fehler bei der getLimits Aufruf", "BadRequest Fehler bei der getLimits Aufruf", e);
        } catch (Exception e) {
            // TLS and DNS failures are recognised through the cause, because the proxy wraps
            // transport errors, while NotAuthorizedException is checked on the exception itself;
            // the first branch that matches decides the log message.
            if (e.getCause() instanceof TlsFatalAlert) {
                var tlsError = ((TlsFatalAlert) e.getCause()).getAlertDescription();
                // AlertDescription.getText turns the numeric TLS alert into its name for the log.
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "LimitApiClient TLS Fehler {} beim getLimits aufruf",
                        AlertDescription.getText(tlsError));
            }
            else if(e.getCause() instanceof UnknownHostException) {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Verbindung zu Account Manager {} konnte nicht hergestellt werden",
                        WebClient.getConfig(client).getHttpConduit().getAddress());
            }
            else if (e instanceof NotAuthorizedException) {
                LogTool.logOperation(LogTool.LogSeverity.ERROR,"Authentifizierung an {} war nicht erfolgreich",
                        WebClient.getConfig(client).getHttpConduit().getAddress());
            }
            else {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "AccountManager Fehler beim getLimits aufruf");
            }
            // Every branch ends in the same AmException; the branches differ only in what they
            // log.
            throw new AmException("AccountManager Fehler bei der getLimits Aufruf", "AccountManager Fehler bei der getLimits Aufruf", e);

        }
    }

    private LimitApi createInstance(
            String username,
            CharSequence password,
            String connectorId)  {
        try {
            // Runs first because the endpoint comes from DNS; a DnsException here is caught below
            // and rethrown as AmException with ERROR_MESSAGE.
            URI accountManagerServerAttachmentEndpoint = getAccountManagerServerAttachmentEndpoint(username, connectorId);
            LimitApi client = createClient(accountManagerServerAttachmentEndpoint);
            // Basic auth is set on the conduit of the proxy just created, so it applies to every
            // request that proxy sends.
            setupBasicAuth(username, password, client);
            HTTPConduit conduit = WebClient.getConfig(client).getHttpConduit();
            // Must follow createClient, since the TLS setup uses the conduit's address.
            conduit.setTlsClientParameters(setupTls(conduit.getAddress(), connectorId));
            HTTPClientPolicy httpClientPolicy = conduit.getClient();
            // Both timeouts are fixed: 1 minute is 60000 ms for connecting and 5 minutes is 300000
            // ms for waiting on the response.
            httpClientPolicy.setConnectionTimeout(TimeUnit.MINUTES.toMillis(1));
            httpClientPolicy.setReceiveTimeout(TimeUnit.MINUTES.toMillis(5));

            // WebClient.client gives the underlying WebClient of the proxy so the User-Agent
            // header can be set on it.
            HttpUtils.configureUserAgentToClient(WebClient.client(client));

            return client;
        } catch (Exception e) {
            LOG.error(ERROR_MESSAGE, e);
            throw new AmException(ERROR_MESSAGE, ERROR_MESSAGE, e);
        }
    }

    private void setupBasicAuth(String username, CharSequence password, LimitApi client) {
        HTTPConduit conduit = WebClient.getConfig(client).getHttpConduit();

        AuthorizationPolicy authorizationPolicy = new AuthorizationPolicy();
        authorizationPolicy.setUserName(username);
        // AuthorizationPolicy takes a String, so the CharSequence is converted here.
        authorizationPolicy.setPassword(String.valueOf(password));

        conduit.setAuthorization(authorizationPolicy);
    }

    /**
     * Throws DnsException when discovery returns null or empty, or when the result is not a valid
     * URI; the suffix is appended as plain text, so a base URL ending in "/" yields a double
     * slash.
     */
    private URI getAccountManagerServerAttachmentEndpoint(String username, String connectorId) throws DnsException {

        String accountManagerServiceUrl = serviceDiscovery.lookUpAccountManager(username, connectorId);
        if (StringUtils.isNotEmpty(accountManagerServiceUrl)) {
            try {
                return new URI(accountManagerServiceUrl + "/AccountLimit/v1.1");
            } catch (URISyntaxException e) {
                LogTool.logOperation(LogTool.LogSeverity.ERROR,"Fehler bei ServiceDiscovery-Abfrage zum AccountManager");
                throw new DnsException("Fehler bei ServiceDiscovery-Abfrage zum AccountManager", e);
            }
        } else {
            LogTool.logOperation(LogTool.LogSeverity.ERROR,"DNS Service Discovery hat keine URL für den AccountManager geliefert");
            throw new DnsException("Fehler bei ServiceDiscovery-Abfrage zum AccountManager");
        }
    }

    private LimitApi createClient(URI accountManagerLimitsEndpoint) {

        // The logging filters use their default constructors, so request and response bodies are
        // both logged, with masking.
        return JAXRSClientFactory.create(accountManagerLimitsEndpoint.toString(), LimitApi.class,
                Arrays.asList(new JacksonJsonProvider(),
                        new JaxLoggingFilter.JaxRsRequestLoggingFilter(),
                        new JaxLoggingFilter.JaxRsResponseLoggingFilter())
                );
    }

    /**
     * Delegates entirely to TlsSetup with partner type FD; its checked exceptions are caught in
     * createInstance and wrapped in AmException.
     */
    private TLSClientParameters setupTls(String url, String konnektorId)
            throws NoSuchAlgorithmException, KeyManagementException {
        return TlsSetup.setupTls(
                this.keyManagerService,
                this.trustManagerService,
                TlsPartnerType.FD,
                konnektorId,
                url,
                false
        );
    }
}
