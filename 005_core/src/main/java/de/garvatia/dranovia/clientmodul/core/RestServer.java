/*
 * Builds, starts and stops an embedded Jetty server for the REST API and the static web pages, as
 * a service with start and stop. start creates a named thread pool and the Server, then
 * configureServer adds a plain HTTP connector and, if the TLS context can be built, an HTTPS
 * connector. It then mounts a single root context with its filter chain and servlets, and finally
 * starts Jetty. The Server lives in one field that stop and getServer read, so stop only works
 * after start has set it.
 */
package de.garvatia.dranovia.clientmodul.core;

import de.garvatia.dranovia.clientmodul.core.config.CoreConfigurationService;
import de.garvatia.dranovia.clientmodul.core.developer.DeveloperToolsConfiguration;
import de.garvatia.dranovia.clientmodul.core.exception.CMErrorKey;
import de.garvatia.dranovia.clientmodul.core.exception.RestServerException;
import de.garvatia.dranovia.clientmodul.core.filter.BasicAuthFilter;
import de.garvatia.dranovia.clientmodul.core.filter.CMRequestFilter;
import de.garvatia.dranovia.clientmodul.core.filter.InitContextsFilter;
import de.garvatia.dranovia.clientmodul.core.filter.SecurityHeaderFilter;
import de.garvatia.dranovia.clientmodul.core.filter.UserContextFilter;
import de.garvatia.dranovia.clientmodul.core.util.AutostartService;
import de.garvatia.dranovia.clientmodul.proxy.tls.SslContextService;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;
import de.garvatia.dranovia.clientmodul.util.be.rest.AllowedCrossOriginHeader;
import de.garvatia.dranovia.clientmodul.util.be.rest.AllowedCrossOriginSource;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.Any;
import jakarta.enterprise.inject.Instance;
import jakarta.inject.Inject;
import jakarta.servlet.DispatcherType;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.EnumSet;
import java.util.stream.Collectors;

import org.apache.cxf.cdi.CXFCdiServlet;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class RestServer implements AutostartService {

    /**
     * Filters registered with this set run only on direct client requests, not on forward, include
     * or error dispatches.
     */
    private static final EnumSet<DispatcherType> REQUEST = EnumSet.of(DispatcherType.REQUEST);
    private static final String RESOURCE_BASE = "resourceBase";
    private static final String PATH_INFO_ONLY = "pathInfoOnly";
    private static final String DIR_ALLOWED = "dirAllowed";
    private static final Logger LOG = LoggerFactory.getLogger(RestServer.class);
    @Inject
    private CoreConfigurationService configurationService;
    @Inject
    @Any
    private Instance<AllowedCrossOriginSource> crossOriginSources;
    @Inject
    @Any
    private Instance<AllowedCrossOriginHeader> crossOriginHeaders;
    @Inject
    private SslContextService sslContextService;
    @Inject
    private InitContextsFilter initContextsFilter;
    @Inject
    private UserContextFilter userContextFilter;
    @Inject
    private BasicAuthFilter basicAuthFilter;
    @Inject
    private DeveloperToolsConfiguration devConfig;

    /**
     * Null until start runs; stop and getServer read it as is.
     */
    private Server server;

    @Override
    public void start() {
        LOG.debug("REST http service will be started on port {} (http) and port {} (https)", configurationService.getHttpPort(), configurationService.getHttpsPort());
        // These JNDI system properties are process-wide and are set before the Server is built, so
        // they also affect any other JNDI lookup in the same JVM.
        System.setProperty("java.naming.factory.url", "org.eclipse.jetty.jndi");
        System.setProperty("java.naming.factory.initial", "org.eclipse.jetty.jndi.InitialContextFactory");
        int maxThreads = 100;
        int minThreads = 10;
        int idleTimeout = 120;
        // The pool is capped at 100 threads and keeps at least 10; the third constructor argument
        // is the idle timeout passed to Jetty.
        QueuedThreadPool threadPool = new QueuedThreadPool(maxThreads, minThreads, idleTimeout);
        threadPool.setName("Rest-API");
        server = new Server(threadPool);

        try {
            // Checked TLS setup failures are turned into a REST_CONFIG_ERROR here, so the server
            // is never started with a partly built configuration.
            configureServer();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Der REST Service konnte nicht als https konfiguriert werden ({})",
                new Object[]{e.getMessage()});
            String errorMessage = "Cannot set SslContext for REST https";
            LOG.error(errorMessage, e);
            throw new RestServerException(CMErrorKey.REST_CONFIG_ERROR, errorMessage, e);
        }

        try {
            // Jetty binds the connectors here, so a port already in use surfaces in this block and
            // becomes REST_STARTUP_ERROR.
            server.start();
            LOG.info("REST http service started on port {} (http) and port {} (https)", configurationService.getHttpPort(),
                configurationService.getHttpsPort());
            LogTool.logOperation(LogTool.LogSeverity.INFO, "REST Service wurde auf Port {} (http) und Port {} (https) gestartet",
                new Object[]{configurationService.getHttpPort(), configurationService.getHttpsPort()});
        } catch (Exception e) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, String.format("Der REST Service konnte nicht auf Port %s (http) und Port %s (https) gestartet werden",
                configurationService.getHttpPort(), configurationService.getHttpsPort()));
            String errorMessage = String.format("REST service could not start on port %s (http) and port %s (https)",
                configurationService.getHttpPort(), configurationService.getHttpsPort());
            LOG.error(errorMessage, e);


            throw new RestServerException(CMErrorKey.REST_STARTUP_ERROR, errorMessage, e);
        }
    }

    private void configureServer() throws NoSuchAlgorithmException, KeyManagementException {
        // HTTP is added first and unconditionally, so an HTTPS failure that addHttpsPort swallows
        // still leaves a working HTTP-only server.
        addHttpPort();
        addHttpsPort();

        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");

        // **************************************************************************************************************
        // Nur wenn unten in der Liste "/config/*", "/keystore/*", "/konnektor/*", "/status/*", "/truststore/*" entsprechende Endpoints verwendet werden: BasicAuth nutzen
        // **************************************************************************************************************
        context.addFilter(new FilterHolder(initContextsFilter), "/*", REQUEST);
        // For a request matching several patterns, Jetty runs filters in the order they were
        // added: the two context filters, then basic auth, then CORS, security headers and
        // CMRequestFilter.
        context.addFilter(new FilterHolder(userContextFilter), "/*", REQUEST);
        for (String urlPattern : new String[]{"/config/*", "/keystore/*", "/konnektor/*", "/status/*", "/truststore/*"}) {
            // The same basicAuthFilter instance is registered once per pattern, so only these five
            // path prefixes require credentials.
            context.addFilter(new FilterHolder(basicAuthFilter), urlPattern, REQUEST);
        }

        createServlets(context);
        addOriginsFilter(context);
        context.addFilter(SecurityHeaderFilter.class, "/*", REQUEST);
        context.addFilter(CMRequestFilter.class, "/*", REQUEST);
        server.setHandler(context);
    }

    private void createServlets(ServletContextHandler context) {
        if (configurationService.isAdminmodulEnabled()) {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Adminmodul wird aktiviert");
            // Only the admin module passes true, which also makes this classpath folder the
            // context's base resource.
            addServletResource(context, "META-INF/resources/adminmodul", "/admmodule/*", true);
        } else {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Adminmodul ist deaktiviert");
        }
        if (devConfig.loadConfigUI()) {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Web config wird aktiviert");
            addServletResource(context, "META-INF/resources/clientmodul/browser", "/cmconfiguration/*", false);
        } else {
            LOG.debug("Web config ist deaktiviert");
        }
        ServletHolder servletHolder = new ServletHolder(new CXFCdiServlet());
        // The CXF servlet sees only the path after /api, and directory listings are switched off.
        servletHolder.setInitParameter(PATH_INFO_ONLY, "true");
        servletHolder.setInitParameter(DIR_ALLOWED, "false");
        context.addServlet(servletHolder, "/api/*");

        addServletResource(context, "META-INF/swagger-ui/swagger", "/swagger/*", false);
        addServletResource(context, "META-INF/manual", "/manual/*", false);

        // Registered under the name default on "/", it serves any request no more specific mapping
        // claims, with directory listing disabled.
        ServletHolder holderPwd = new ServletHolder("default", DefaultServlet.class);
        holderPwd.setInitParameter(DIR_ALLOWED, "false");
        context.addServlet(holderPwd, "/");
    }

    /**
     * Wraps a classpath folder in a DefaultServlet mapped to pathSpec. If the folder is not on the
     * classpath, resource is null: no resource base or dirAllowed value is set, and
     * try-with-resources skips the close.
     */
    private static void addServletResource(ServletContextHandler context, String resourcePath, String pathSpec, boolean defaultServlet) {
        try (Resource resource = Resource.newClassPathResource(resourcePath)) {
            ServletHolder servletHolder = new ServletHolder(new DefaultServlet());
            if (null != resource) {
                servletHolder.setInitParameter(RESOURCE_BASE, resource.toString());
                servletHolder.setInitParameter(DIR_ALLOWED, "false");
            }
            servletHolder.setInitParameter(PATH_INFO_ONLY, "true");
            if (defaultServlet) {
                // With defaultServlet true, the context base resource is set to this resource even
                // when it is null.
                context.setBaseResource(resource);
            }
            context.addServlet(servletHolder, pathSpec);
        }
    }

    private void addHttpsPort() throws NoSuchAlgorithmException, KeyManagementException {
        try {
            server.addConnector(getCustomSslConnector());
        } catch (RuntimeException ex) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "HTTPS Web-Port konnte nicht gestartet werden (das passiert, wenn noch kein Konnektor-Zertifikat konfiguriert wurde): " + ex.getMessage());
        }
    }

    private void addHttpPort() {
        server.addConnector(getCustomHttpConnector());
    }

    private ServerConnector getCustomSslConnector() throws NoSuchAlgorithmException, KeyManagementException {
        HttpConfiguration httpConfig = getCustomHttpConfig();
        SecureRequestCustomizer customizer = new SecureRequestCustomizer();
        // With the SNI host check off, a request is not rejected when its host name does not match
        // the certificate.
        customizer.setSniHostCheck(false);
        httpConfig.addCustomizer(customizer);
        HttpConnectionFactory httpFactory = new HttpConnectionFactory(httpConfig);
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setSslContext(sslContextService.createWebserverSslContext());
        try (ServerConnector sslConnector = new ServerConnector(server, ssl, new ConnectionFactory[]{httpFactory})) {
            // HTTPS listens on all interfaces, unlike the HTTP connector, which is bound to
            // localhost.
            sslConnector.setHost("0.0.0.0"); // all interfaces
            sslConnector.setPort(configurationService.getHttpsPort());
            return sslConnector;
        }
    }

    private ServerConnector getCustomHttpConnector() {
        HttpConfiguration httpConfig = getCustomHttpConfig();
        HttpConnectionFactory httpFactory = new HttpConnectionFactory(httpConfig);
        try (ServerConnector httpConnector = new ServerConnector(server, new ConnectionFactory[]{httpFactory})) {
            // Plain HTTP is bound to localhost, so it is reachable only from the same machine.
            httpConnector.setHost("localhost");
            httpConnector.setPort(configurationService.getHttpPort());
            return httpConnector;
        }
    }

    private HttpConfiguration getCustomHttpConfig() {
        HttpConfiguration httpConfig = new HttpConfiguration();
        // The Server header no longer carries the Jetty version; both connectors get this setting
        // through their own fresh configuration.
        httpConfig.setSendServerVersion(false);
        return httpConfig;
    }

    private void addOriginsFilter(ServletContextHandler context) {
        // The CORS filter is added after the auth filters and before the security header and
        // request filters, so it sits in the middle of the chain.
        FilterHolder filterHolder = context.addFilter(CrossOriginFilter.class, "/*", REQUEST);
        String allowedOrigins = "";
        if (null != crossOriginSources) {
            // Each bean supplies one entry, joined with commas; for example, sources "a" and "b"
            // give "a,b". With no beans, or a null Instance, the value stays an empty string.
            allowedOrigins = crossOriginSources.stream().map(AllowedCrossOriginSource::getSource).collect(Collectors.joining(","));
        }
        String allowedHeader = "";
        if (null != crossOriginHeaders) {
            allowedHeader = crossOriginHeaders.stream().map(AllowedCrossOriginHeader::getHeader).collect(Collectors.joining(","));
        }
        filterHolder.setInitParameter(CrossOriginFilter.ALLOWED_ORIGINS_PARAM, allowedOrigins);
        filterHolder.setInitParameter("Access-Control-Allow-Origin", "*");
        // Only these six HTTP methods are listed for cross-origin requests.
        filterHolder.setInitParameter(CrossOriginFilter.ALLOWED_METHODS_PARAM, "GET,POST,PUT,DELETE,OPTIONS,HEAD");
        filterHolder.setInitParameter(CrossOriginFilter.ALLOWED_HEADERS_PARAM, allowedHeader);
    }


    @Override
    public void stop() {
        try {
            // If start never ran, server is null and the resulting NullPointerException is caught
            // below and reported as REST_SHUTDOWN_ERROR.
            server.stop();
            LOG.info("REST service stopped.");
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Der REST Service wurde beendet");
        } catch (Exception e) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Der REST Service konnte nicht beendet werden ({})", new Object[]{e.getMessage()});
            String errorMessage = "REST service could not shutdown";
            LOG.error(errorMessage, e);
            // The failure is logged twice, once for operators in German and once with the stack
            // trace, before it is rethrown as a RestServerException.
            throw new RestServerException(CMErrorKey.REST_SHUTDOWN_ERROR, errorMessage, e);
        }
    }

    /**
     * Package-private access to the running Server; returns null before start.
     */
    Server getServer() {
        return server;
    }
}
