// Stands in for the hosts of the KIM provider (Fachdienst) that the program talks to: the mail
// server (SMTPS, POP3S), the account manager (REST over HTTPS) and the attachment service KAS (REST
// over HTTPS). Starts all three on this machine and prints the settings that point the program at
// them.
package stubs.provider;

import jakarta.servlet.MultipartConfigElement;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 * Settings (arguments key=value): provider.smtps.port (3465), provider.pop3s.port (3995),
 * provider.am.port (8443), provider.kas.port (8444), provider.users (mail:password,...; default
 * praxis-a@kim.test:Passwort-A1,praxis-b@kim.test:Passwort-B1), provider.dir (CA and key stores,
 * default provider-standins). The services listen on all addresses; their certificates name localhost.
 */
public final class ProviderStandIns {

    /** Address the stand-ins listen on. */
    public static final String BIND = "0.0.0.0";

    private static final String HOST = "localhost";

    private ProviderStandIns() {
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> settings = settings(args);
        int smtps = Integer.parseInt(settings.getOrDefault("provider.smtps.port", "3465"));
        int pop3s = Integer.parseInt(settings.getOrDefault("provider.pop3s.port", "3995"));
        int amPort = Integer.parseInt(settings.getOrDefault("provider.am.port", "8443"));
        int kasPort = Integer.parseInt(settings.getOrDefault("provider.kas.port", "8444"));

        TestCa ca = TestCa.loadOrCreate(Path.of(settings.getOrDefault("provider.dir", "provider-standins")));
        ProviderAccounts accounts = ProviderAccounts.fromList(settings.getOrDefault("provider.users",
                "praxis-a@kim.test:Passwort-A1,praxis-b@kim.test:Passwort-B1"));
        KeyStore serverKeys = ca.serverKeyStore(List.of(HOST));
        ProviderMailServer.start(smtps, pop3s, serverKeys, ca.getDir(), accounts);

        AccountManagerStandIn accountManager = new AccountManagerStandIn(accounts, ca);
        serve(httpsServer(BIND, amPort, serverKeys, null), new ServletHolder(accountManager));

        // the KAS asks for the FD client certificate (optional) and accepts only ones issued by the test CA
        ServletHolder kas = new ServletHolder(new KasStandIn(accounts, "https://" + HOST + ":" + kasPort,
                accountManager::remainQuota));
        kas.getRegistration().setMultipartConfig(new MultipartConfigElement(
                Files.createTempDirectory("kas-upload").toString(), -1, -1, 1024 * 1024));
        serve(httpsServer(BIND, kasPort, serverKeys, ca.trustStore()), kas);

        System.out.println("# KIM provider stand-ins started; settings for the program:");
        System.out.println("clientmodul.servicediscovery.override.smtp=" + HOST + ":" + smtps);
        System.out.println("clientmodul.servicediscovery.override.pop3=" + HOST + ":" + pop3s);
        System.out.println("clientmodul.servicediscovery.override.am=" + HOST + ":" + amPort);
        System.out.println("clientmodul.servicediscovery.override.kas=" + HOST + ":" + kasPort);
        System.out.println("# FD trust: add the test CA " + ca.getCaPemFile().toAbsolutePath()
                + " to the program's truststore (e.g. POST /api/truststore/FD)");
        for (ProviderAccounts.Account account : accounts.all()) {
            System.out.println("# account " + account.username);
        }
    }

    /** The arguments key=value as settings. */
    public static Map<String, String> settings(String[] args) {
        Map<String, String> settings = new HashMap<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq > 0) {
                settings.put(arg.substring(0, eq), arg.substring(eq + 1));
            }
        }
        return settings;
    }

    /**
     * Jetty server with one HTTPS (HTTP/1.1) connector on the address and port, with the server keys
     * (password {@link TestCa#KEY_PASSWORD}) and, if a trust store is given, an optional client
     * certificate checked against it; not started yet.
     */
    public static Server httpsServer(String bind, int port, KeyStore serverKeys, KeyStore trustStore) {
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStore(serverKeys);
        ssl.setKeyStorePassword(new String(TestCa.KEY_PASSWORD));
        ssl.setKeyManagerPassword(new String(TestCa.KEY_PASSWORD));
        // as for the mail server: the PKIX key manager offers the EC key also under BouncyCastle's JSSE
        ssl.setKeyManagerFactoryAlgorithm("PKIX");
        if (trustStore != null) {
            ssl.setTrustStore(trustStore);
            ssl.setWantClientAuth(true);
        }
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

    private static void serve(Server server, ServletHolder servlet) throws Exception {
        ServletContextHandler context = new ServletContextHandler("/");
        context.addServlet(servlet, "/*");
        server.setHandler(context);
        server.start();
    }
}
