/*
 * Exercises the truststore and keystore endpoints and the trust manager bean against the
 * once-per-run program. Certificates for the tests come from the program's own key manager as
 * ECC-256 certificates valid two years, and client certificates travel as base64 PKCS#12 built
 * here. The cases cover trusting, listing and removing a certificate; keeping Konnektor
 * certificates apart when one id is a prefix of the other; generating and exporting the server
 * certificate, uploading and deleting a Konnektor client certificate and changing the API user;
 * and refusals of a too short validity and a wrong PKCS#12 password. The API user change is undone
 * at the end so the other classes still log in.
 */
package de.garvatia.dranovia.clientmodul.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.garvatia.dranovia.clientmodul.RestApi;
import de.garvatia.dranovia.clientmodul.TestProgram;
import de.garvatia.dranovia.clientmodul.core.dto.TlsPartnerType;
import de.garvatia.dranovia.clientmodul.core.tls.KeyManagerService;
import de.garvatia.dranovia.clientmodul.core.tls.TrustManagerService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** R4 truststore and R5 keystore over the configuration API. */
class StoreApiTest {

    @BeforeAll
    static void start() throws Exception {
        RestApi.start();
    }

    @Test
    void certificateIsTrustedListedAndRemoved() throws Exception {
        // The truststore takes the DER bytes in base64.
        String cert = Base64.getEncoder().encodeToString(newCertificate("scanner.praxis.test").getValue().getEncoded());

        JsonNode added = new ObjectMapper().readTree(RestApi.call("POST", "/truststore/MALWARE", "{\"certificate\":\"" + cert + "\"}").body());
        String alias = added.get("alias").asText();
        // The alias is generated with the prefix MALWARE-chain-; the principal ends with the
        // subject CN.
        assertTrue(alias.startsWith("MALWARE-chain-") && added.get("principal").asText().endsWith("CN=scanner.praxis.test"), added.toString());
        // keyType ECC-256 follows from newCertificate's ECC key of 256 bits.
        assertTrue(RestApi.call("GET", "/truststore?extendedResponse=true", null).body()
                .contains("{\"alias\":\"" + alias + "\",\"principal\":\"" + added.get("principal").asText() + "\",\"type\":\"cert\",\"keyType\":\"ECC-256\""));
        assertEquals(200, RestApi.call("DELETE", "/truststore/" + alias, null).statusCode());
        // Deleting the same alias again finds nothing: 404.
        assertEquals(404, RestApi.call("DELETE", "/truststore/" + alias, null).statusCode());
        // The query parameter is extendedResponse; an unknown one gives 400.
        assertEquals(400, RestApi.call("GET", "/truststore?extended=true", null).statusCode());
    }

    @Test
    void konnektorCertificatesStayApartWhenOneIdBeginsWithTheOther() throws Exception {
        TrustManagerService trustManager = TestProgram.bean(TrustManagerService.class);
        X509Certificate ofK10 = newCertificate("k10.praxis.test").getValue();
        X509Certificate ofK1 = newCertificate("k1.praxis.test").getValue();
        // nanoTime gives fresh ids in each run, as the stores persist in the application
        // directory; e.g. k123 and k1230, where the first is a prefix of the second.
        String k1 = "k" + System.nanoTime();
        trustManager.addCertificate(TlsPartnerType.KON, ofK10, k1 + "0");
        trustManager.addCertificate(TlsPartnerType.KON, ofK1, k1);

        // Lookup by the shorter id must not also return the longer id's certificate, and the
        // reverse.
        assertEquals(List.of(ofK1), trustManager.getCertificates(TlsPartnerType.KON, k1));
        assertEquals(List.of(ofK10), trustManager.getCertificates(TlsPartnerType.KON, k1 + "0"));
    }

    @Test
    void serverCertificateClientCertificateAndApiUser() throws Exception {
        // Three years ahead is accepted, while one year is refused in the other case.
        String validTo = LocalDate.now().plusYears(3).toString();
        assertEquals(204, RestApi.call("POST", "/keystore/generateServerCert",
                "{\"certificateCN\":\"cm.praxis.test\",\"keyType\":\"ECC-256\",\"validTo\":\"" + validTo + "\"}").statusCode());
        // The export body is the server certificate's DER in base64.
        X509Certificate exported = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getDecoder().decode(RestApi.call("GET", "/keystore/SERVER/export", null).body())));
        assertTrue(exported.getSubjectX500Principal().getName().contains("CN=cm.praxis.test"));

        String p12 = Base64.getEncoder().encodeToString(pkcs12(newCertificate("kon-client.praxis.test"), "p12-pass"));
        // The PKCS#12 is unlocked with the given password; its certificate's subject comes back in
        // the answer.
        String uploaded = RestApi.call("POST", "/keystore/KON/cert?konnektorId=restStoreKon",
                "{\"base64Cert\":\"" + p12 + "\",\"password\":\"p12-pass\"}").body();
        assertTrue(uploaded.contains("CN=kon-client.praxis.test"), uploaded);
        assertEquals(200, RestApi.call("DELETE", "/keystore/KON/cert?konnektorId=restStoreKon", null).statusCode());

        // From here on the old API user gets 401 and only apitest2 logs in.
        assertEquals(200, RestApi.call("POST", "/keystore/API_USER/pass", "{\"username\":\"apitest2\",\"password\":\"Neu-Pass-2\"}").statusCode());
        assertEquals(401, RestApi.call("GET", "/keystore", null).statusCode());
        assertTrue(RestApi.call("GET", "/keystore", null, "apitest2", "Neu-Pass-2").body().contains("\"alias\":\"API_USER\""));
        // the API user of the other tests again
        RestApi.start();
    }

    @Test
    void shortValidityAndWrongPkcs12PasswordAreRefused() throws Exception {
        // One year ahead is too short: 400 with a body starting with the code KS_INVALID_UNTIL.
        var answer = RestApi.call("POST", "/keystore/generateServerCert",
                "{\"certificateCN\":\"cm.praxis.test\",\"keyType\":\"ECC-256\",\"validTo\":\"" + LocalDate.now().plusYears(1) + "\"}");
        assertEquals(400, answer.statusCode());
        assertTrue(answer.body().startsWith("KS_INVALID_UNTIL"));

        String p12 = Base64.getEncoder().encodeToString(pkcs12(newCertificate("kon-client.praxis.test"), "p12-pass"));
        answer = RestApi.call("POST", "/keystore/KON/cert?konnektorId=restStoreKon", "{\"base64Cert\":\"" + p12 + "\",\"password\":\"falsch\"}");
        // A wrong PKCS#12 password gives 500, the body ending in the code KS_ADD_FAILED.
        assertEquals(500, answer.statusCode());
        assertTrue(answer.body().endsWith("(Code=KS_ADD_FAILED)"), answer.body());
    }

    private static Pair<PrivateKey, X509Certificate> newCertificate(String cn) {
        // Start of the day two years ahead, in the system's time zone.
        Date until = Date.from(LocalDate.now().plusYears(2).atStartOfDay(ZoneId.systemDefault()).toInstant());
        return TestProgram.bean(KeyManagerService.class).generateHttpsServerCertificate(cn, until, "ECC", 256);
    }

    private static byte[] pkcs12(Pair<PrivateKey, X509Certificate> keyAndCert, String password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with nulls creates an empty store; setKeyEntry fails on a store not loaded.
        store.load(null, null);
        // The same password protects the key entry and the store file, so the upload opens both
        // with one password.
        store.setKeyEntry("client", keyAndCert.getKey(), password.toCharArray(), new Certificate[]{keyAndCert.getValue()});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, password.toCharArray());
        return out.toByteArray();
    }
}
