/*
 * Builds and runs an embedded Jetty server that serves the REST API and static web bundles from
 * the classpath, with CORS handling, and starts and stops it as an autostart service. start
 * creates the thread pool and the Server. It then calls configureServer, which adds an HTTP
 * connector and, when its connector can be built, an HTTPS connector. configureServer also
 * registers filters and servlets on one root context and wraps that context in a
 * CrossOriginHandler, which becomes the server's handler. Only start sets the server field, so
 * stop called before start finds null and returns early.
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
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.cxf.cdi.CXFCdiServlet;
import org.eclipse.jetty.ee10.servlet.DefaultServlet;
import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.CrossOriginHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class RestServer implements AutostartService {

    /**
     * Filters registered with this set run only for requests a client sends directly, not for
     * forwards, includes or error dispatches.
     */
    private static final EnumSet<DispatcherType> REQUEST = EnumSet.of(DispatcherType.REQUEST);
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

    private Server server;

    /**
     * Failures are split in two. Checked SSL errors while wiring connectors become
     * REST_CONFIG_ERROR, and any exception from Jetty's start, such as a port already in use,
     * becomes REST_STARTUP_ERROR. Both are logged twice: to the operations log in German and to
     * the SLF4J log with the stack trace.
     */
    @Override
    public void start() {
        LOG.debug("REST http service will be started on port {} (http) and port {} (https)",
                configurationService.getHttpPort(), configurationService.getHttpsPort());
        // The JNDI factory properties are set before the Server exists, so naming lookups made
        // while it starts resolve through Jetty's JNDI implementation.
        System.setProperty("java.naming.factory.url", "org.eclipse.jetty.jndi");
        System.setProperty("java.naming.factory.initial", "org.eclipse.jetty.jndi.InitialContextFactory");

        // The "Rest-API" pool holds at most 100 and at least 10 worker threads. Threads above the
        // minimum are released after the idle timeout of 120 given to the constructor.
        var maxThreads = 100;
        var minThreads = 10;
        var idleTimeout = 120;
        var threadPool = new QueuedThreadPool(maxThreads, minThreads, idleTimeout);
        threadPool.setName("Rest-API");
        server = new Server(threadPool);

        // configureServer has to finish before server.start, because connectors and the handler
        // chain must be in place when Jetty starts.
        try {
            configureServer();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR,
                "Der REST Service konnte nicht als https konfiguriert werden ({})", e.getMessage());
            String errorMessage = "Cannot set SslContext for REST https";
            LOG.error(errorMessage, e);
            throw new RestServerException(CMErrorKey.REST_CONFIG_ERROR, errorMessage, e);
        }

        try {
            server.start();
            LOG.info("REST http service started on port {} (http) and port {} (https)",
                configurationService.getHttpPort(), configurationService.getHttpsPort());
            LogTool.logOperation(LogTool.LogSeverity.INFO,
                "REST Service wurde auf Port {} (http) und Port {} (https) gestartet",
                configurationService.getHttpPort(), configurationService.getHttpsPort());
        } catch (Exception e) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR,
                String.format("Der REST Service konnte nicht auf Port %s (http) und Port %s (https) gestartet werden",
                    configurationService.getHttpPort(), configurationService.getHttpsPort()));
            String errorMessage = String.format("REST service could not start on port %s (http) and port %s (https)",
                configurationService.getHttpPort(), configurationService.getHttpsPort());
            LOG.error(errorMessage, e);
            throw new RestServerException(CMErrorKey.REST_STARTUP_ERROR, errorMessage, e);
        }
    }

    /**
     * Filters on the same context form the chain in registration order. For a request such as
     * /config/x the chain is InitContextsFilter, UserContextFilter, BasicAuthFilter,
     * SecurityHeaderFilter, then CMRequestFilter. Paths outside the five listed prefixes skip
     * BasicAuthFilter. The HTTP connector is always added, while the HTTPS one is skipped if
     * building it throws a RuntimeException.
     */
    private void configureServer() throws NoSuchAlgorithmException, KeyManagementException {
        addHttpPort();
        addHttpsPort();

        var context = new ServletContextHandler();
        context.setContextPath("/");
        context.addFilter(new FilterHolder(initContextsFilter), "/*", REQUEST);

        context.addFilter(new FilterHolder(userContextFilter), "/*", REQUEST);

        for (var urlPattern : new String[] { "/config/*", "/keystore/*", "/konnektor/*", "/status/*", "/truststore/*" }) {
            context.addFilter(new FilterHolder(basicAuthFilter), urlPattern, REQUEST);
        }

        createServlets(context);

        var corsHandler = addOriginsFilter();

        context.addFilter(SecurityHeaderFilter.class, "/*", REQUEST);
        context.addFilter(CMRequestFilter.class, "/*", REQUEST);
        // The CORS handler wraps the whole context, so it sees each request before any servlet
        // filter or servlet does.
        corsHandler.setHandler(context);

        server.setHandler(corsHandler);
    }

    private void createServlets(ServletContextHandler context) {
        createStaticServlets(context);
        if (configurationService.isAdminmodulEnabled()) {
            var redirect = new ServletHolder(new HttpServlet() {
                @Override
                protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                    response.sendRedirect(request.getContextPath() + "/admmodule/");
                }
            });
            context.addServlet(redirect, "");
        }

        var servletHolder = new ServletHolder(new CXFCdiServlet());
        servletHolder.setInitParameter(PATH_INFO_ONLY, "true");
        servletHolder.setInitParameter(DIR_ALLOWED, "false");
        context.addServlet(servletHolder, "/api/*");

        // Fallback for every path no other mapping claims. dirAllowed=false makes it refuse
        // directory listings.
        var holderPwd = new ServletHolder("default", DefaultServlet.class);
        holderPwd.setInitParameter(DIR_ALLOWED, "false");
        context.addServlet(holderPwd, "/");
    }

    /**
     * The admin module and config UI bundles are registered only when their switches are on, while
     * swagger and the manual are always attempted. addServletResource still drops any bundle whose
     * classpath folder is missing, yet the exact-path redirect after it is added either way.
     */
    void createStaticServlets(ServletContextHandler context) {
        if (configurationService.isAdminmodulEnabled()) {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Adminmodul wird aktiviert");
            addServletResource(context, "META-INF/resources/adminmodul", "/admmodule/*");
            addTrailingSlashRedirect(context, "/admmodule");
        } else {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Adminmodul ist deaktiviert");
        }
        if (devConfig.loadConfigUI()) {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Web config wird aktiviert");
            addServletResource(context, "META-INF/resources/clientmodul/browser", "/cmconfiguration/*");
            addTrailingSlashRedirect(context, "/cmconfiguration");
        } else {
            LOG.debug("Web config ist deaktiviert");
        }
        addServletResource(context, "META-INF/swagger-ui/swagger", "/swagger/*");
        addTrailingSlashRedirect(context, "/swagger");
        addServletResource(context, "META-INF/manual", "/manual/*");
        addTrailingSlashRedirect(context, "/manual");
    }

    /**
     * Each call creates its own servlet, which captures path and is mapped to the exact path
     * without a trailing slash. For example, GET /manual is redirected to "" + "/manual" + "/",
     * which is /manual/, because the root context path is empty.
     */
    private static void addTrailingSlashRedirect(ServletContextHandler context, String path) {
        var redirect = new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                response.sendRedirect(request.getContextPath() + path + "/");
            }
        });
        context.addServlet(redirect, path);
    }

    /**
     * A bundle counts as present if this class's class loader finds either the folder itself or
     * its index.html. If it finds neither, only a warning is logged and the path spec stays
     * unmapped, so requests under it fall through to the "/" mapping.
     */
    private static void addServletResource(ServletContextHandler context, String resourcePath, String pathSpec) {
        var classLoader = RestServer.class.getClassLoader();
        if (classLoader.getResource(resourcePath) == null
            && classLoader.getResource(resourcePath + "/index.html") == null) {
            LOG.warn("Classpath resource '{}' konnte nicht gefunden werden; Servlet '{}' wird nicht registriert",
                resourcePath, pathSpec);
            return;
        }

        var servletHolder = new ServletHolder(new ClasspathResourceServlet(resourcePath));
        context.addServlet(servletHolder, pathSpec);
    }

    /**
     * Streams files below one classpath folder for GET and HEAD. The base is stored without a
     * leading slash because ClassLoader resource names are resolved without one.
     */
    private static final class ClasspathResourceServlet extends HttpServlet {
        private final String resourceBase;

        private ClasspathResourceServlet(String resourceBase) {
            this.resourceBase = resourceBase.startsWith("/") ? resourceBase.substring(1) : resourceBase;
        }

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            serveResource(request, response, false);
        }

        @Override
        protected void doHead(HttpServletRequest request, HttpServletResponse response) throws IOException {
            serveResource(request, response, true);
        }

        /**
         * Worked example with base "META-INF/manual": a request for /manual/img/a.png has path
         * info "/img/a.png", giving resource "META-INF/manual/img/a.png". A request for /manual/
         * serves "META-INF/manual/index.html". Any path containing ".." anywhere, even inside a
         * name like "a..b", is answered with 404 and not resolved.
         */
        private void serveResource(HttpServletRequest request, HttpServletResponse response, boolean headOnly) throws IOException {
            var pathInfo = request.getPathInfo();
            var relativePath = pathInfo == null || pathInfo.isBlank() || "/".equals(pathInfo)
                ? "index.html"
                : pathInfo.startsWith("/") ? pathInfo.substring(1) : pathInfo;
            if (relativePath.contains("..")) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            var resourceName = resourceBase + "/" + relativePath;
            try (var inputStream = RestServer.class.getClassLoader().getResourceAsStream(resourceName)) {
                if (inputStream == null) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }

                // The content type is guessed from the file name alone and stays unset when the
                // extension is unknown. For HEAD the method returns after setting headers, so no
                // body is written and the resource stream is just closed.
                var contentType = URLConnection.guessContentTypeFromName(resourceName);
                if (contentType != null) {
                    response.setContentType(contentType);
                }
                if (headOnly) {
                    return;
                }
                try (var outputStream = response.getOutputStream()) {
                    inputStream.transferTo(outputStream);
                }
            }
        }
    }

    /**
     * A RuntimeException while building the HTTPS connector is logged and swallowed, so the server
     * still starts with HTTP only. The message names a missing connector certificate as the usual
     * cause. The checked NoSuchAlgorithmException and KeyManagementException are not caught here
     * and reach start.
     */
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

    /**
     * This connector gets its own HttpConfiguration plus a SecureRequestCustomizer, so requests
     * carry TLS details. The SNI host check is off, so a Host header that does not match the
     * certificate is not rejected. The SSL context comes ready-made from SslContextService, and
     * HTTPS listens on all interfaces.
     */
    private ServerConnector getCustomSslConnector() throws NoSuchAlgorithmException, KeyManagementException {
        var httpConfig = getCustomHttpConfig();

        var customizer = new SecureRequestCustomizer();
        customizer.setSniHostCheck(false);
        httpConfig.addCustomizer(customizer);

        var httpFactory = new HttpConnectionFactory(httpConfig);

        var ssl = new SslContextFactory.Server();
        ssl.setSslContext(sslContextService.createWebserverSslContext());

        try (var sslConnector = new ServerConnector(server, ssl, httpFactory)) {
            sslConnector.setHost("0.0.0.0");
            sslConnector.setPort(configurationService.getHttpsPort());
            return sslConnector;
        }
    }

    /**
     * Plain HTTP binds to localhost only, so only the same machine can reach it, unlike the HTTPS
     * connector on 0.0.0.0.
     */
    private ServerConnector getCustomHttpConnector() {
        var httpConfig = getCustomHttpConfig();
        var httpFactory = new HttpConnectionFactory(httpConfig);
        try (var httpConnector = new ServerConnector(server, httpFactory)) {
            httpConnector.setHost("localhost");
            httpConnector.setPort(configurationService.getHttpPort());
            return httpConnector;
        }
    }

    /**
     * Each connector gets a fresh configuration. Leaving out the server version keeps it out of
     * response headers.
     */
    private HttpConfiguration getCustomHttpConfig() {
        var httpConfig = new HttpConfiguration();
        httpConfig.setSendServerVersion(false);
        return httpConfig;
    }

    private CrossOriginHandler addOriginsFilter() {
        var corsHandler = new CrossOriginHandler();
        var allowedOrigins = "";
        if (crossOriginSources != null) {
            allowedOrigins = crossOriginSources.stream().map(AllowedCrossOriginSource::getSource)
                .collect(Collectors.joining(","));
        }
        var allowedHeader = "";
        if (crossOriginHeaders != null) {
            allowedHeader = crossOriginHeaders.stream().map(AllowedCrossOriginHeader::getHeader)
                    .collect(Collectors.joining(","));
        }

        corsHandler.setAllowedOriginPatterns(allowedOrigins.isEmpty() ? Set.of() : new HashSet<>(Arrays.asList(allowedOrigins.split(","))));
        corsHandler.setAllowedHeaders(allowedHeader.isEmpty() ? Set.of() : new HashSet<>(Arrays.asList(allowedHeader.split(","))));
        corsHandler.setAllowedMethods(Set.of("GET", "POST", "PUT", "DELETE", "OPTIONS", "HEAD"));
        corsHandler.setAllowCredentials(false);
        return corsHandler;
    }

    /**
     * Can be called before start or after an earlier stop. A null server, or one neither running
     * nor started, returns with only a debug log. A failing Jetty stop is logged and rethrown as
     * REST_SHUTDOWN_ERROR.
     */
    @Override
    public void stop() {
        if (server == null) {
            LOG.debug("REST server was never started, nothing to stop.");
            return;
        }
        // Check if server is already stopped
        if (!server.isRunning() && !server.isStarted()) {
            LOG.debug("REST server is already stopped.");
            return;
        }
        try {
            server.stop();
            LOG.info("REST service stopped.");
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Der REST Service wurde beendet");
        } catch (Exception e) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR,
                "Der REST Service konnte nicht beendet werden ({})", e.getMessage());
            String errorMessage = "REST service could not shutdown";
            LOG.error(errorMessage, e);
            throw new RestServerException(CMErrorKey.REST_SHUTDOWN_ERROR, errorMessage, e);
        }
    }

    /**
     * Package-private access to the Jetty instance, which stays null until start has run.
     */
    Server getServer() {
        return server;
    }
}
