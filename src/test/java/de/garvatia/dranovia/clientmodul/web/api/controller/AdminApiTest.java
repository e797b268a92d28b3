package de.garvatia.dranovia.clientmodul.web.api.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.garvatia.dranovia.clientmodul.RestApi;
import de.garvatia.dranovia.clientmodul.TestKonnektor;
import de.garvatia.dranovia.clientmodul.TestProgram;
import de.garvatia.dranovia.clientmodul.TestProvider;
import de.garvatia.dranovia.clientmodul.core.dto.TlsPartnerType;
import de.garvatia.dranovia.clientmodul.core.tls.KeyManagerService;
import de.garvatia.dranovia.clientmodul.core.util.BrandProperties;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.http.HttpResponse;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Base64;
import java.util.Date;

import org.apache.commons.lang3.tuple.Pair;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** R7 admin login, R8 admin Konnektors and cards, R9 service information, R10 account internal, with the session cookie. */
class AdminApiTest {

    private static final String CARD = "{\"konnektorId\":\"" + TestKonnektor.ID + "\",\"cardHandle\":\"SMC-B-1\"}";

    @BeforeAll
    static void start() throws Exception {
        TestProvider.start();
    }

    @Test
    void konnektorsAreListedAndCardStatusIsRead() throws Exception {
        assertTrue(RestApi.call("GET", "/admin/konnektor", null).body().contains("\"mandantId\":\"Mandant1\",\"clientSystemId\":\"ClientSystem1\""));
        assertEquals(204, RestApi.call("GET", "/admin/konnektor/standin/status", null).statusCode());
        assertTrue(RestApi.call("GET", "/admin/konnektor/standin/card/SMC-B-2/status", null).body()
                .contains("\"cardHandle\":\"SMC-B-2\",\"displayName\":\"Praxis praxis-b\",\"cardType\":\"SMC_B\",\"iccsn\":\"80276883110000000002\""));
        HttpResponse<String> unknownCard = RestApi.call("GET", "/admin/konnektor/standin/card/SMC-B-9/status", null);
        assertEquals(404, unknownCard.statusCode());
        assertEquals("KONNEKTOR_NO_CARD_FOUND", unknownCard.body());
    }

    @Test
    void cardAndAccountLoginAndLogout() throws Exception {
        assertEquals(204, RestApi.call("POST", "/admin/authentication", CARD).statusCode());
        assertEquals(204, RestApi.call("POST", "/admin/authentication/verify-card-pin", CARD).statusCode());
        assertEquals(401, RestApi.call("POST", "/admin/authentication/account", "{\"username\":\"praxis-a@kim.test\",\"password\":\"falsch\"}").statusCode());
        assertTrue(RestApi.call("POST", "/admin/authentication/account", "{\"username\":\"praxis-a@kim.test\",\"password\":\"Passwort-A1\"}")
                .body().contains("\"username\":\"praxis-a@kim.test\",\"kimVersion\":\"1.5\",\"regStat\":\"active\""));
        assertEquals("{\"jwtAvailable\":true,\"username\":\"praxis-a@kim.test\",\"konnektorId\":\"standin\",\"cardHandle\":\"SMC-B-1\"}",
                RestApi.call("GET", "/admin/authentication/status", null).body());

        assertEquals(204, RestApi.call("POST", "/admin/authentication/logout", "{\"clearToken\":true}").statusCode());
        assertEquals("{\"jwtAvailable\":false,\"username\":null,\"konnektorId\":null,\"cardHandle\":null}",
                RestApi.call("GET", "/admin/authentication/status", null).body());
    }

    @Test
    void blankCardHandleIsRefusedWith400() throws Exception {
        HttpResponse<String> answer = RestApi.call("POST", "/admin/authentication", "{\"konnektorId\":\"standin\",\"cardHandle\":\" \"}");
        assertEquals(400, answer.statusCode());
        assertEquals("CardHandle ist ein Pflichtfeld", answer.body());
    }

    @Test
    void serviceInformationOfTheAccountManager() throws Exception {
        assertTrue(RestApi.call("GET", "/ServiceInformation/praxis-a@kim.test", null).body()
                .startsWith("{\"kimServiceVersion\":\"1.5.3\",\"passwordPolicyRegEx\":\"^.{8,}$\""));
        assertEquals(404, RestApi.call("GET", "/ServiceInformation/ohne-domain", null).statusCode());
    }

    @Test
    void unlockAccountInfoAndFachdienstCertificate() throws Exception {
        assertEquals("{\"version\":\"" + TestProgram.bean(BrandProperties.class).getCmVersion() + "\"}",
                RestApi.call("GET", "/admin/info", null).body());
        assertEquals(204, RestApi.call("POST", "/admin/authentication", CARD).statusCode());
        assertEquals(400, RestApi.call("POST", "/admin/account/unlockAccount",
                "{\"username\":\"verwaltung@kim.test\",\"password\":\"Neu-Pass-V2\",\"confirmPassword\":\"Neu-Pass-V3\"}").statusCode());
        assertEquals(204, RestApi.call("POST", "/admin/account/unlockAccount",
                "{\"username\":\"verwaltung@kim.test\",\"password\":\"Neu-Pass-V2\",\"confirmPassword\":\"Neu-Pass-V2\"}").statusCode());
        assertEquals(200, RestApi.call("POST", "/admin/authentication/account", "{\"username\":\"verwaltung@kim.test\",\"password\":\"Neu-Pass-V2\"}").statusCode());

        // The FD certificate the mail jobs got from the account manager, else one for this test only (removed again,
        // so that the program still fetches its own for the mail jobs).
        KeyManagerService keys = TestProgram.bean(KeyManagerService.class);
        boolean own = keys.getClientCertificate(TlsPartnerType.FD).isEmpty();
        if (own) {
            RestApi.call("POST", "/keystore/FD/cert", "{\"base64Cert\":\"" + caIssuedPkcs12() + "\",\"password\":\"p12-pass\"}");
        }
        X509Certificate fd = (X509Certificate) keys.getClientCertificate(TlsPartnerType.FD).orElseThrow()[0];
        String info = RestApi.call("GET", "/admin/fachdienstzertifikat-info", null).body();
        assertTrue(info.startsWith("{\"issuer\":\"" + fd.getIssuerDN().getName() + "\",\"serialNumber\":\"" + fd.getSerialNumber() + "\""), info);
        if (own) {
            assertEquals(200, RestApi.call("DELETE", "/keystore/FD/cert", null).statusCode());
        }
        RestApi.call("POST", "/admin/authentication/logout", "{\"clearToken\":true}");
    }

    /** An FD client certificate issued by a test CA, as PKCS#12 in Base64. */
    private static String caIssuedPkcs12() throws Exception {
        KeyManagerService keys = TestProgram.bean(KeyManagerService.class);
        Date until = Date.from(LocalDate.now().plusYears(2).atStartOfDay(ZoneId.systemDefault()).toInstant());
        Pair<PrivateKey, X509Certificate> ca = keys.generateHttpsServerCertificate("Admin Test CA", until, "ECC", 256);
        Pair<PrivateKey, X509Certificate> client = keys.generateHttpsServerCertificate("praxis-a@kim.test", until, "ECC", 256);
        X509Certificate issued = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                new X500Name(ca.getValue().getSubjectX500Principal().getName()), BigInteger.valueOf(4711), new Date(), until,
                new X500Name(client.getValue().getSubjectX500Principal().getName()), client.getValue().getPublicKey())
                .build(new JcaContentSignerBuilder("SHA256WITHECDSA").build(ca.getKey())));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("fd", client.getKey(), "p12-pass".toCharArray(), new Certificate[]{issued, ca.getValue()});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, "p12-pass".toCharArray());
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
