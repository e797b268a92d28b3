package de.garvatia.dranovia.clientmodul.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.garvatia.dranovia.clientmodul.TestProgram;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

class CliMainStartTest {

    @Test
    void startBringsUpStoresRestServerAndProxiesAndMigratesOldSettings() throws Exception {
        TestProgram.start();

        assertTrue(Files.exists(TestProgram.APP_DIR.resolve("keyStore")));
        assertTrue(Files.exists(TestProgram.APP_DIR.resolve("trustStore")));

        Properties settings = new Properties();
        try (var in = Files.newInputStream(TestProgram.APP_DIR.resolve("cm.properties"))) {
            settings.load(in);
        }
        assertEquals("61", settings.getProperty("clientmodul.core.general.konnektor.receive.timeout"));
        assertFalse(settings.containsKey("clientmodul.core.konnektor.receive.timeout"));

        try (Socket http = new Socket("localhost", TestProgram.port("clientmodul.webserver.http.port"))) {
            assertTrue(http.isConnected());
        }
        assertTrue(greeting(TestProgram.port("clientmodul.proxy.smtp.port")).startsWith("220"));
        assertTrue(greeting(TestProgram.port("clientmodul.proxy.pop3.port")).startsWith("+OK"));
    }

    /** The first line the proxy sends on a TLS connection (the proxies speak implicit TLS by default). */
    private static String greeting(int port) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("localhost", port)) {
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        }
    }
}
