package de.garvatia.dranovia.clientmodul.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.garvatia.dranovia.clientmodul.RestApi;
import de.garvatia.dranovia.clientmodul.TestKonnektor;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** R6 Konnektor management and R3 Konnektor status over the configuration API. */
class KonnektorApiTest {

    @BeforeAll
    static void start() throws Exception {
        // the stand-in is the standard Konnektor (which cannot be deleted), so the one created here is not
        TestKonnektor.start();
    }

    @Test
    void konnektorIsCreatedUpdatedTrustedAndDeleted() throws Exception {
        // The certificate served at this URL is later compared with RestApi.servedCertificate().
        String url = RestApi.httpsUrl() + "/connector.sds";
        // Result ignored: this clears a restKonB left by an aborted run, which would otherwise
        // make the create answer 409.
        RestApi.call("DELETE", "/konnektor/restKonB", null);
        String created = RestApi.call("POST", "/konnektor", konnektor("restKonB", url, "m1")).body();
        assertTrue(created.contains("\"url\":\"" + url + "\"") && created.contains("\"contextMandantId\":\"m1\""), created);
        // A second POST with the same id is a conflict.
        assertEquals(409, RestApi.call("POST", "/konnektor", konnektor("restKonB", url, "m1")).statusCode());
        // The list shows only id and URL of each Konnektor.
        assertTrue(RestApi.call("GET", "/konnektor", null).body().contains("{\"konnektorId\":\"restKonB\",\"url\":\"" + url + "\"}"));

        // without the optional user id, which is then stored empty
        String updated = RestApi.call("PUT", "/konnektor/restKonB", konnektor("ignored", url, "m2").replace(",\"contextUserId\":\"u1\"", "")).body();
        // The id comes from the path: the body's "ignored" does not rename it.
        assertTrue(updated.contains("\"id\":\"restKonB\"") && updated.contains("\"ctx\":{\"contextUserId\":\"\",\"contextMandantId\":\"m2\""), updated);

        // a refused update neither takes the standard from the current one nor stores a plain http URL
        assertEquals(400, RestApi.call("PUT", "/konnektor/restKonB", konnektor("restKonB", url, "").replace("{\"id\"", "{\"defaultFlag\":true,\"id\"")).statusCode());
        assertTrue(RestApi.call("GET", "/konnektor/" + TestKonnektor.ID, null).body().contains("\"defaultFlag\":true"));
        // Only https URLs are stored; an http one gives 400.
        assertEquals(400, RestApi.call("PUT", "/konnektor/restKonB", konnektor("restKonB", "http://kon.praxis.test", "m2")).statusCode());

        X509Certificate served = RestApi.servedCertificate();
        // Lowercase hex of SHA-256 over the DER encoding: 64 characters.
        String fingerprint = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(served.getEncoded()));
        // A fingerprint that is not the served certificate's gets 412.
        assertEquals(412, RestApi.call("POST", "/konnektor/restKonB/requestServerCertificate",
                "{\"fingerprint\":\"" + "0".repeat(64) + "\"}").statusCode());
        String trusted = RestApi.call("POST", "/konnektor/restKonB/requestServerCertificate", "{\"fingerprint\":\"" + fingerprint + "\"}").body();
        assertTrue(trusted.contains("\"certificateDn\":\"" + served.getSubjectDN().getName() + "\""), trusted);
        assertTrue(RestApi.call("GET", "/konnektor/restKonB", null).body().contains(served.getSubjectDN().getName()));

        // After the delete the same id is unknown, so GET gives 404.
        assertEquals(204, RestApi.call("DELETE", "/konnektor/restKonB", null).statusCode());
        assertEquals(404, RestApi.call("GET", "/konnektor/restKonB", null).statusCode());
    }

    @Test
    void statusOfOneAllAndAnUnknownKonnektor() throws Exception {
        // The exact body, field order included; errorMessage is null when the status is OK.
        String ok = "{\"status\":\"OK\",\"konnektorId\":\"" + TestKonnektor.ID + "\",\"errorMessage\":null}";
        assertEquals(ok, RestApi.call("GET", "/status/konnektor?konnektorId=" + TestKonnektor.ID, null).body());
        String all = RestApi.call("GET", "/status/konnektor/all", null).body();
        assertTrue(all.contains("\"" + TestKonnektor.ID + "\":" + ok), all);
        // An id with no configuration still answers with a body, FAILED and the message.
        assertEquals("{\"status\":\"FAILED\",\"konnektorId\":\"noSuchKon\",\"errorMessage\":\"Es wurde keine KONNEKTOR_URI konfiguriert\"}",
                RestApi.call("GET", "/status/konnektor?konnektorId=noSuchKon", null).body());
    }

    /**
     * contextUserId is the last ctx field, so removing ",\"contextUserId\":\"u1\"" leaves valid
     * JSON.
     */
    private static String konnektor(String id, String url, String mandant) {
        return "{\"id\":\"" + id + "\",\"url\":\"" + url + "\",\"authType\":\"PASSWORD\",\"credentials\":{\"username\":\"kon\",\"password\":\"kon-pass\"},"
                + "\"ctx\":{\"contextMandantId\":\"" + mandant + "\",\"contextClientId\":\"c1\",\"contextWorkplaceId\":\"w1\",\"contextUserId\":\"u1\"}}";
    }
}
