package de.garvatia.dranovia.clientmodul;

import de.garvatia.dranovia.clientmodul.core.dto.Credentials;
import de.garvatia.dranovia.clientmodul.core.dto.TlsPartnerType;
import de.garvatia.dranovia.clientmodul.core.tls.KeyManagerService;

import java.net.CookieManager;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Calls the started program's REST server over HTTPS as a client does: the un-prefixed paths, Basic auth with the
 * API user, the admin session cookie kept between calls. The program's HTTPS certificate is self-signed, so this
 * client trusts any certificate.
 */
public final class RestApi {

    public static final String API_USER = "apitest";
    public static final String API_PASSWORD = "Api-Test-Pass1";

    private static HttpClient client;

    private RestApi() {
    }

    /** Starts the program (once) and stores the API user of the configuration API. */
    public static synchronized void start() throws Exception {
        TestProgram.start();
        TestProgram.bean(KeyManagerService.class).addCredentials(TlsPartnerType.API_USER, new Credentials(API_USER, API_PASSWORD));
        if (client == null) {
            client = HttpClient.newBuilder().sslContext(trustAllTls()).cookieHandler(new CookieManager()).build();
        }
    }

    /** Calls the API and fails unless it answers with success (2xx). */
    public static void callOk(String method, String path, String json) throws Exception {
        HttpResponse<String> response = call(method, path, json);
        if (response.statusCode() / 100 != 2) {
            throw new IllegalStateException(response.uri() + ": " + response.statusCode() + " " + response.body());
        }
    }

    public static HttpResponse<String> call(String method, String path, String json) throws Exception {
        return call(method, path, json, API_USER, API_PASSWORD);
    }

    public static HttpResponse<String> call(String method, String path, String json, String user, String password) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(httpsUrl() + path))
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
                .header("Content-Type", "application/json");
        if (user != null) {
            request.header("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public static String httpsUrl() {
        return "https://localhost:" + TestProgram.port("clientmodul.webserver.https.port");
    }

    /** The certificate the program's HTTPS port presents. */
    public static X509Certificate servedCertificate() throws Exception {
        try (Socket socket = trustAllTls().getSocketFactory().createSocket("localhost", TestProgram.port("clientmodul.webserver.https.port"))) {
            return (X509Certificate) ((javax.net.ssl.SSLSocket) socket).getSession().getPeerCertificates()[0];
        }
    }

    /** TLS that trusts any server certificate, as the test servers' certificates are self-signed. */
    public static SSLContext trustAllTls() throws Exception {
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[]{new X509ExtendedTrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) { }
            public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) { }
            public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) { }
            public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        return tls;
    }
}
