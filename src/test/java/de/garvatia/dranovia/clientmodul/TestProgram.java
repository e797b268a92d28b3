package de.garvatia.dranovia.clientmodul;

import de.garvatia.dranovia.clientmodul.core.dto.TlsPartnerType;
import de.garvatia.dranovia.clientmodul.core.dto.TlsServerCertCrypt;
import de.garvatia.dranovia.clientmodul.core.tls.KeyManagerService;
import de.garvatia.dranovia.clientmodul.proxy.CliMain;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.deltaspike.core.api.provider.BeanProvider;

/**
 * Starts the program once per test run as its headless start does ({@link CliMain}), in an application
 * directory of its own under target/, with free ports for the REST server and the proxies.
 */
public final class TestProgram {

    public static final Path HOME = Path.of("target", "test-home").toAbsolutePath();
    public static final Path APP_DIR = HOME.resolve("kimCm");
    /** The settings of the REST server's and the proxies' ports. */
    public static final String[] PORT_KEYS = {"clientmodul.webserver.http.port", "clientmodul.webserver.https.port",
            "clientmodul.proxy.smtp.port", "clientmodul.proxy.pop3.port"};

    private static final Properties PORTS = new Properties();
    private static final Set<Integer> HANDED_OUT = new HashSet<>();
    private static boolean started;

    private TestProgram() {
    }

    /** Starts the program with the given settings written to cm.properties before the start. */
    public static synchronized void start(Map<String, String> settings) throws IOException {
        if (started) {
            return;
        }
        System.setProperty("user.home", HOME.toString());
        Files.createDirectories(APP_DIR);
        for (String key : PORT_KEYS) {
            PORTS.setProperty(key, String.valueOf(freePort()));
        }
        Properties properties = new Properties();
        // a setting of the older layout, migrated at start
        properties.setProperty("clientmodul.core.konnektor.receive.timeout", "61");
        properties.putAll(PORTS);
        properties.putAll(settings);
        try (OutputStream out = Files.newOutputStream(APP_DIR.resolve("cm.properties"))) {
            properties.store(out, null);
        }
        CliMain.main(new String[0]);
        started = true;
    }

    public static void start() throws IOException {
        start(Map.of());
    }

    public static int port(String key) {
        return Integer.parseInt(PORTS.getProperty(key));
    }

    public static <T> T bean(Class<T> type) {
        return BeanProvider.getContextualReference(type);
    }

    /** Stores a self-signed Fachdienst client certificate in place of one from the account manager. */
    public static X509Certificate storeFdCertificate() {
        KeyManagerService keys = bean(KeyManagerService.class);
        var fd = keys.generateHttpsServerCertificate("fd.test", Date.from(Instant.now().plus(365, ChronoUnit.DAYS)), TlsServerCertCrypt.ECC);
        keys.addKonClientCertificate(TlsPartnerType.FD, new KeyStore.PrivateKeyEntry(fd.getKey(), new Certificate[]{fd.getValue()}));
        return fd.getValue();
    }

    /** A free port, never one handed out before in this run (a closed probe socket's port may come again). */
    public static synchronized int freePort() throws IOException {
        while (true) {
            try (ServerSocket socket = new ServerSocket(0)) {
                if (HANDED_OUT.add(socket.getLocalPort())) {
                    return socket.getLocalPort();
                }
            }
        }
    }
}
