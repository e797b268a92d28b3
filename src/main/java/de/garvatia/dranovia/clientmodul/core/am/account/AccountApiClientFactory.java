/*
 * Builds CXF JAX-RS proxy clients for the account manager service in two parallel variants, one
 * for API 2.3 and one for 2.4. Each build resolves the base URL through service discovery for the
 * user and konnektor and appends the versioned path. It then creates the proxy with JSON,
 * parameter-conversion, error, logging and password-header providers, and configures TLS, timeouts
 * and a bearer token on its HTTP conduit before setting the user agent. The class holds only
 * injected services, so each call yields a fresh, separately configured client.
 */
package de.garvatia.dranovia.clientmodul.core.am.account;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.jakarta.rs.json.JacksonJsonProvider;

import de.garvatia.dranovia.clientmodul.core.am.JaxLoggingFilter;
import de.garvatia.dranovia.clientmodul.core.am.iaccountmanagerservice.client.AccountApi;
import de.garvatia.dranovia.clientmodul.core.am.iaccountmanagerservice.v24.client.AccountApiV24;
import de.garvatia.dranovia.clientmodul.core.am.serviceinformation.ApiVersion;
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
import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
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

@ApplicationScoped
public class AccountApiClientFactory {

    private static final Logger LOG = LoggerFactory.getLogger(AccountApiClientFactory.class);

    @Inject
    private CoreConfigurationService configurationService;
    @Inject
    private ServiceDiscovery serviceDiscovery;
    @Inject
    private KeyManagerService keyManagerService;
    @Inject
    private TrustManagerService trustManagerService;

    /**
     * Build up the jax-rs Client with the given jwt, uses service discovery to
     * get the base url. The endpoint ("/AccountMgmt/v2.3") is appended to the
     * base url.
     *
     * @param username    username
     * @param jwt         jwt
     * @param connectorId konnektor id
     * @return jax-rs client
     */
    public AccountApi buildAndConfigureClient(String username, String jwt, String connectorId) {
        // The username is used only for this discovery lookup; a missing or malformed URL ends the
        // build with a DnsException before any client exists.
        URI accountEndpoint = getAccountManagerServerAttachmentEndpoint(username, connectorId, ApiVersion.V23);
        AccountApi client = createClient(accountEndpoint);
        // TLS, timeouts and the token are applied to the proxy's HTTP conduit, so they can only be
        // set after the proxy exists; the conduit's address comes from the endpoint given at
        // creation.
        createInstance(client, jwt, connectorId);
        HttpUtils.configureUserAgentToClient(WebClient.client(client));
        return client;
    }

    private AccountApi createClient(URI accountEndpoint) {
        // A new mapper per client with Java time support; because WRITE_DATES_AS_TIMESTAMPS is
        // disabled, dates are written as ISO strings rather than numeric timestamps.
        ObjectMapper mapper = new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

        // The providers apply to this proxy only. The byte-array converter maps byte[] parameters
        // to UTF-8 strings, the response filter turns statuses above 204 into AmException, and the
        // password filter Base64-encodes a password header with characters outside printable
        // ASCII.
        return JAXRSClientFactory.create(accountEndpoint.toString(), AccountApi.class, Arrays.asList(
                new JacksonJsonProvider(mapper, JacksonJsonProvider.BASIC_ANNOTATIONS),
                new ByteArrayParamConverterProvider(),
                new AccountApiResponseExceptionFilter(),
                new JaxLoggingFilter.JaxRsRequestLoggingFilter(),
                new JaxLoggingFilter.JaxRsResponseLoggingFilter(),
                new AccountApiPasswordHeaderModifyingInterceptor()
        ));
    }

    private void createInstance(AccountApi client, String jwt, String konnektorId) {
        try {
            HTTPConduit conduit = WebClient.getConfig(client).getHttpConduit();
            // The TLS parameters are built for the FD partner type and the given konnektor, with
            // the conduit's own address as the target URL.
            conduit.setTlsClientParameters(setupTls(conduit.getAddress(), konnektorId));

            // Set the connection and receive timeout for the HTTP client
            HTTPClientPolicy httpClientPolicy = conduit.getClient();
            // Both limits are 60000 ms: connect covers establishing the connection, receive covers
            // waiting for response data.
            httpClientPolicy.setConnectionTimeout(TimeUnit.MINUTES.toMillis(1));
            httpClientPolicy.setReceiveTimeout(TimeUnit.MINUTES.toMillis(1));

            // The jwt becomes the conduit's auth supplier, so requests through this client carry
            // it as a bearer token.
            setupJWT(client, jwt);
        } catch (Exception e) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "AccountApi Instanz konnte nicht erstellt werden");
            LOG.error("Cannot create the web service client for AccountApi", e);
            // A failure in TLS, timeout or token setup ends here; it is logged to both the
            // operation log and the class logger, then handed on with a fixed message.
            ExceptionUtils.changeAndThrowException(e, "Cannot create the web service client for AccountApi");
        }
    }

    private TLSClientParameters setupTls(String url, String konnektorId) throws NoSuchAlgorithmException, KeyManagementException {
        return TlsSetup.setupTls(keyManagerService, trustManagerService, TlsPartnerType.FD, konnektorId, url, false);
    }

    private void setupJWT(AccountApi client, String jwt) {
        HTTPConduit conduit = WebClient.getConfig(client).getHttpConduit();
        // Each client gets its own supplier, so a token set here is not shared with another client
        // built by this factory.
        BearerAuthSupplier bearerAuthSupplier = new BearerAuthSupplier();
        bearerAuthSupplier.setAccessToken(jwt);
        conduit.setAuthSupplier(bearerAuthSupplier);
    }


    /**
     * Same sequence as buildAndConfigureClient, but it resolves the v2.4 path and yields an
     * AccountApiV24 proxy; the two paths are separate code, so a change to one does not reach the
     * other.
     */
    public AccountApiV24 buildAndConfigureClientV24(String username, String jwt, String connectorId) {
        URI accountEndpoint = getAccountManagerServerAttachmentEndpoint(username, connectorId, ApiVersion.V24);
        AccountApiV24 client = createClientV24(accountEndpoint);
        createInstanceV24(client, jwt, connectorId);
        HttpUtils.configureUserAgentToClient(WebClient.client(client));
        return client;
    }

    private AccountApiV24 createClientV24(URI accountEndpoint) {
        ObjectMapper mapper = new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

        return JAXRSClientFactory.create(accountEndpoint.toString(), AccountApiV24.class, Arrays.asList(
                new JacksonJsonProvider(mapper, JacksonJsonProvider.BASIC_ANNOTATIONS),
                new ByteArrayParamConverterProvider(),
                new AccountApiResponseExceptionFilter(),
                new JaxLoggingFilter.JaxRsRequestLoggingFilter(),
                new JaxLoggingFilter.JaxRsResponseLoggingFilter(),
                new AccountApiPasswordHeaderModifyingInterceptor()
        ));
    }

    /**
     * Mirrors createInstance for the V24 proxy, with its own log messages.
     */
    private void createInstanceV24(AccountApiV24 client, String jwt, String konnektorId) {
        try {
            HTTPConduit conduit = WebClient.getConfig(client).getHttpConduit();
            conduit.setTlsClientParameters(setupTls(conduit.getAddress(), konnektorId));

            // Set the connection and receive timeout for the HTTP client
            HTTPClientPolicy httpClientPolicy = conduit.getClient();
            httpClientPolicy.setConnectionTimeout(TimeUnit.MINUTES.toMillis(1));
            httpClientPolicy.setReceiveTimeout(TimeUnit.MINUTES.toMillis(1));

            setupJWTV24(client, jwt);
        } catch (Exception e) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "AccountApiV24 Instanz konnte nicht erstellt werden");
            LOG.error("Cannot create the web service client for AccountApiV24", e);
            ExceptionUtils.changeAndThrowException(e, "Cannot create the web service client for AccountApiV24");
        }
    }

    private void setupJWTV24(AccountApiV24 client, String jwt) {
        HTTPConduit conduit = WebClient.getConfig(client).getHttpConduit();
        BearerAuthSupplier bearerAuthSupplier = new BearerAuthSupplier();
        bearerAuthSupplier.setAccessToken(jwt);
        conduit.setAuthSupplier(bearerAuthSupplier);
    }

    /**
     * Gets the endpoint for the AccountManager service
     *
     * @param username    user name
     * @param konnektorId konnektor id
     * @param apiVersion  api version selecting the endpoint path
     * @return endpoint for the AccountManager service
     * @throws DnsException if the endpoint cannot be determined
     */
    private URI getAccountManagerServerAttachmentEndpoint(String username, String konnektorId, ApiVersion apiVersion) throws DnsException {
        // Discovery is keyed by user and konnektor, so different users may resolve to different
        // servers.
        String accountManagerServiceUrl = serviceDiscovery.lookUpAccountManager(username, konnektorId);
        // Null and empty results both take the else branch and raise a DnsException.
        if (StringUtils.isNotEmpty(accountManagerServiceUrl)) {
            try {
                final URI uri;
                // Only V24 selects the 2.4 path; every other value, null included, gets 2.3. For
                // example, base <base> with V24 gives <base>/AccountMgmt/v2.4.
                if (ApiVersion.V24.equals(apiVersion)) {
                    uri = new URI(accountManagerServiceUrl + "/AccountMgmt/v2.4");
                } else {
                    uri = new URI(accountManagerServiceUrl + "/AccountMgmt/v2.3");
                }
                return uri;
            } catch (URISyntaxException e) {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Fehler bei ServiceDiscovery-Abfrage zum AccountManager");
                throw new DnsException("Fehler bei ServiceDiscovery-Abfrage zum AccountManager", e);
            }
        } else {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "DNS Service Discovery hat keine URL f\u00fcr den AccountManager geliefert");
            throw new DnsException("Fehler bei ServiceDiscovery-Abfrage zum AccountManager");
        }
    }

    /**
     * Converts a byte array to a string and vice versa, using UTF-8
     */
    @Provider
    public class ByteArrayParamConverterProvider implements ParamConverterProvider {

        /**
         * This is a non-static inner class, so it needs an enclosing factory instance, as in
         * createClient. It returns a converter only for byte[]; for any other type it returns
         * null, leaving conversion to the runtime's other converters.
         */
        public <T> ParamConverter<T> getConverter(Class<T> rawType, Type gt, Annotation[] ann) {
            if (rawType == byte[].class) {
                return (ParamConverter<T>) new ParamConverter<byte[]>() {

                    public byte[] fromString(String value) {
                        if (value == null) {
                            return null;
                        }
                        // Null maps to null in both directions; otherwise "abc" becomes 3 bytes
                        // and "ä" becomes 2 bytes, and toString decodes them back with the same
                        // charset.
                        return value.getBytes(StandardCharsets.UTF_8);
                    }

                    public String toString(byte[] value) {
                        if (value == null) {
                            return null;
                        }
                        return new String(value, StandardCharsets.UTF_8);
                    }
                };
            }
            return null;
        }
    }

}
