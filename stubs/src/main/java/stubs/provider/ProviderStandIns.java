// Stands in for the hosts of the KIM provider (Fachdienst) that the program talks to: the mail
// server (SMTPS, POP3S), the account manager (REST over HTTPS) and the attachment service KAS (REST
// over HTTPS). Starts all three on this machine and prints the settings that point the program at
// them.
package stubs.provider;

import jakarta.servlet.MultipartConfigElement;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Settings (system properties, or arguments key=value):
 * provider.host (names in the server certificate, comma separated; the first goes into the
 * printed settings; default localhost), provider.bind (default 0.0.0.0), provider.smtps.port
 * (3465), provider.pop3s.port (3995), provider.am.port (8443), provider.kas.port (8444),
 * provider.users (mail:password[:telematikId],...), provider.dir (CA and key stores, default
 * provider-standins), provider.quota (bytes), provider.maxMailSize (bytes),
 * provider.dataTimeToLive (days), provider.am.kimServiceVersion (1.5.3, which the program maps to
 * API v2.4; 1.5.2 gives v2.3), provider.am.passwordPolicy (regex), provider.am.jwtExpiration
 * (seconds), provider.am.initialPassword (unset: none required), provider.mail.timeout (ms).
 */
public final class ProviderStandIns {

    static final int DEFAULT_SMTPS_PORT = 3465;
    static final int DEFAULT_POP3S_PORT = 3995;
    static final int DEFAULT_AM_PORT = 8443;
    static final int DEFAULT_KAS_PORT = 8444;
    static final int DEFAULT_MAIL_TIMEOUT = 300_000;

    private ProviderStandIns() {
    }

    public static void main(String[] args) throws Exception {
        applyArgs(args);
        List<String> hostNames = hostNames();
        String host = hostNames.get(0);
        String bind = bind();
        int smtps = Integer.getInteger("provider.smtps.port", DEFAULT_SMTPS_PORT);
        int pop3s = Integer.getInteger("provider.pop3s.port", DEFAULT_POP3S_PORT);
        int amPort = Integer.getInteger("provider.am.port", DEFAULT_AM_PORT);
        int kasPort = Integer.getInteger("provider.kas.port", DEFAULT_KAS_PORT);
        long quota = Long.getLong("provider.quota", 4L * 1024 * 1024 * 1024);
        long maxMailSize = Long.getLong("provider.maxMailSize", 734_003_200L);
        int dataTimeToLive = Integer.getInteger("provider.dataTimeToLive", 90);

        TestCa ca = TestCa.loadOrCreate(dir());
        ProviderAccounts accounts = ProviderAccounts.fromList(users());
        ProviderMailServer.start(bind, smtps, pop3s, ca, hostNames, accounts,
                Integer.getInteger("provider.mail.timeout", DEFAULT_MAIL_TIMEOUT));

        AccountManagerStandIn accountManager = new AccountManagerStandIn(accounts, ca,
                System.getProperty("provider.am.kimServiceVersion", "1.5.3"),
                System.getProperty("provider.am.passwordPolicy", "^.{8,}$"),
                System.getProperty("provider.am.passwordPolicyDisplay", "Mindestens 8 Zeichen"),
                Integer.getInteger("provider.am.jwtExpiration", 86400),
                System.getProperty("provider.am.initialPassword"),
                quota, maxMailSize, dataTimeToLive);
        char[] password = "changeit".toCharArray();
        startHttps(bind, amPort, accountManager, ca.serverKeyStore(hostNames, password), password, null, false);

        KasStandIn kas = new KasStandIn(accounts, "https://" + host + ":" + kasPort,
                accountManager::remainQuota, dataTimeToLive);
        startHttps(bind, kasPort, kas, ca.serverKeyStore(hostNames, password), password, ca.trustStore(), true);

        System.out.println("# KIM provider stand-ins started; settings for the program:");
        System.out.println("clientmodul.servicediscovery.override.smtp=" + host + ":" + smtps);
        System.out.println("clientmodul.servicediscovery.override.pop3=" + host + ":" + pop3s);
        System.out.println("clientmodul.servicediscovery.override.am=" + host + ":" + amPort);
        System.out.println("clientmodul.servicediscovery.override.kas=" + host + ":" + kasPort);
        System.out.println("# FD trust: add the test CA " + ca.getCaPemFile().toAbsolutePath()
                + " to the program's truststore (e.g. POST /api/truststore/FD)");
        for (ProviderAccounts.Account account : accounts.all()) {
            System.out.println("# account " + account.username
                    + (account.telematikId == null ? "" : " (Telematik-ID " + account.telematikId + ")"));
        }
    }

    /**
     * HTTPS connector with the test CA's server certificates. The KAS asks for the FD client
     * certificate (optional) and accepts only ones issued by the test CA.
     */
    static Server startHttps(String bind, int port, jakarta.servlet.http.HttpServlet servlet, KeyStore keyStore,
                             char[] password, KeyStore trustStore, boolean multipart) throws Exception {
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStore(keyStore);
        ssl.setKeyStorePassword(new String(password));
        ssl.setKeyManagerPassword(new String(password));
        // as for the mail server: the PKIX key manager offers the EC key also under BouncyCastle's JSSE
        ssl.setKeyManagerFactoryAlgorithm("PKIX");
        if (trustStore != null) {
            ssl.setTrustStore(trustStore);
            ssl.setWantClientAuth(true);
        }
        Server server = httpsServer(bind, port, ssl);
        ServletContextHandler context = new ServletContextHandler("/");
        ServletHolder holder = new ServletHolder(servlet);
        if (multipart) {
            Path tmp = Files.createTempDirectory("kas-upload");
            holder.getRegistration().setMultipartConfig(new MultipartConfigElement(tmp.toString(), -1, -1, 1024 * 1024));
        }
        context.addServlet(holder, "/*");
        server.setHandler(context);
        server.start();
        return server;
    }

    /** Jetty server with one HTTPS (HTTP/1.1) connector on the address and port; not started yet. */
    public static Server httpsServer(String bind, int port, SslContextFactory.Server ssl) {
        HttpConfiguration config = new HttpConfiguration();
        config.addCustomizer(new SecureRequestCustomizer(false));
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server, new SslConnectionFactory(ssl, "http/1.1"),
                new HttpConnectionFactory(config));
        connector.setHost(bind);
        connector.setPort(port);
        server.addConnector(connector);
        return server;
    }

    static void applyArgs(String[] args) {
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq > 0) {
                System.setProperty(arg.substring(0, eq), arg.substring(eq + 1));
            }
        }
    }

    static List<String> hostNames() {
        return Arrays.stream(System.getProperty("provider.host", "localhost").split(","))
                .map(String::trim).filter(h -> !h.isEmpty()).toList();
    }

    static String bind() {
        return System.getProperty("provider.bind", "0.0.0.0");
    }

    static Path dir() {
        return Path.of(System.getProperty("provider.dir", "provider-standins"));
    }

    static String users() {
        return System.getProperty("provider.users",
                "praxis-a@kim.test:Passwort-A1,praxis-b@kim.test:Passwort-B1");
    }
}
