/*
 * Drives the admin REST endpoints over HTTP through RestApi against one program that TestProvider
 * starts for the whole class. The endpoints covered are the admin page, the Konnektor and card
 * listings, card and account login and logout, service information, account unlock, the version
 * info and the Fachdienst certificate info. All tests share the program's server-side login state,
 * so a login made in one test is visible to the others. The two tests that log in end with a
 * logout that clears the token.
 */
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

import java.net.http.HttpResponse;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** R7 admin login, R8 admin Konnektors and cards, R9 service information, R10 account internal, with the session cookie. */
class AdminApiTest {

    /**
     * This is the card selection body for the card login in two tests. Its cardHandle SMC-B-1 is
     * the card that the status check later reports.
     */
    private static final String CARD = "{\"konnektorId\":\"" + TestKonnektor.ID + "\",\"cardHandle\":\"SMC-B-1\"}";

    @BeforeAll
    static void start() throws Exception {
        // Runs once for the class. Under JUnit's default per-method lifecycle, a BeforeAll method
        // has to be static.
        TestProvider.start();
    }

    @Test
    void adminPageIsServedWhereTheTrayOpensIt() throws Exception {
        HttpResponse<String> page = RestApi.call("GET", "/admmodule/", null);
        assertEquals(200, page.statusCode());
        // The page must contain the quoted '/admin/authentication' path. The body is passed as the
        // failure message, so a mismatch shows the page that was served.
        assertTrue(page.body().contains("'/admin/authentication'"), page.body());
    }

    @Test
    void konnektorsAndCardsAreListedAndCardStatusIsRead() throws Exception {
        assertTrue(RestApi.call("GET", "/admin/konnektor", null).body().contains("\"mandantId\":\"Mandant1\",\"clientSystemId\":\"ClientSystem1\""));
        assertEquals(204, RestApi.call("GET", "/admin/konnektor/standin/status", null).statusCode());
        String cards = RestApi.call("GET", "/admin/konnektor/standin/cards", null).body();
        for (String cardHandle : TestKonnektor.start().getCardHandles()) {
            assertTrue(cards.contains("\"cardHandle\":\"" + cardHandle + "\""), cards);
        }
        assertTrue(RestApi.call("GET", "/admin/konnektor/standin/card/SMC-B-2/status", null).body()
                .contains("\"cardHandle\":\"SMC-B-2\",\"displayName\":\"Praxis praxis-b\",\"cardType\":\"SMC_B\",\"iccsn\":\"80276883110000000002\""));
        // An unknown handle gives 404 with the bare error code as plain text, not JSON.
        HttpResponse<String> unknownCard = RestApi.call("GET", "/admin/konnektor/standin/card/SMC-B-9/status", null);
        assertEquals(404, unknownCard.statusCode());
        assertEquals("KONNEKTOR_NO_CARD_FOUND", unknownCard.body());
    }

    @Test
    void cardAndAccountLoginAndLogout() throws Exception {
        // A handle of one blank is rejected like a missing one, with 400 and the German message
        // that the field is required.
        HttpResponse<String> blankCard = RestApi.call("POST", "/admin/authentication", "{\"konnektorId\":\"standin\",\"cardHandle\":\" \"}");
        assertEquals(400, blankCard.statusCode());
        assertEquals("CardHandle ist ein Pflichtfeld", blankCard.body());

        assertEquals(204, RestApi.call("POST", "/admin/authentication", CARD).statusCode());
        assertEquals(204, RestApi.call("POST", "/admin/authentication/verify-card-pin", CARD).statusCode());
        // A wrong password is refused with 401 before the right one is tried.
        assertEquals(401, RestApi.call("POST", "/admin/authentication/account", "{\"username\":\"praxis-a@kim.test\",\"password\":\"falsch\"}").statusCode());
        assertTrue(RestApi.call("POST", "/admin/authentication/account", "{\"username\":\"praxis-a@kim.test\",\"password\":\"Passwort-A1\"}")
                .body().contains("\"username\":\"praxis-a@kim.test\",\"kimVersion\":\"1.5\",\"regStat\":\"active\""));
        // This is compared as an exact string, so the field order of the status JSON matters. The
        // status shows the account from the login above together with the card from CARD.
        assertEquals("{\"jwtAvailable\":true,\"username\":\"praxis-a@kim.test\",\"konnektorId\":\"standin\",\"cardHandle\":\"SMC-B-1\"}",
                RestApi.call("GET", "/admin/authentication/status", null).body());

        // With clearToken true, the logout resets every status field to false or null, as the next
        // assertion shows.
        assertEquals(204, RestApi.call("POST", "/admin/authentication/logout", "{\"clearToken\":true}").statusCode());
        assertEquals("{\"jwtAvailable\":false,\"username\":null,\"konnektorId\":null,\"cardHandle\":null}",
                RestApi.call("GET", "/admin/authentication/status", null).body());
    }

    @Test
    void serviceInformationOfTheAccountManager() throws Exception {
        // Only the prefix is fixed: the service version and the password policy pattern of at
        // least eight characters.
        assertTrue(RestApi.call("GET", "/ServiceInformation/praxis-a@kim.test", null).body()
                .startsWith("{\"kimServiceVersion\":\"1.5.3\",\"passwordPolicyRegEx\":\"^.{8,}$\""));
        // An address without a domain part is answered with 404.
        assertEquals(404, RestApi.call("GET", "/ServiceInformation/ohne-domain", null).statusCode());
    }

    @Test
    void unlockAccountInfoAndFachdienstCertificate() throws Exception {
        // The expected version is read from the program's BrandProperties bean, so this check
        // follows the configured version.
        assertEquals("{\"version\":\"" + TestProgram.bean(BrandProperties.class).getCmVersion() + "\"}",
                RestApi.call("GET", "/admin/info", null).body());
        assertEquals(204, RestApi.call("POST", "/admin/authentication", CARD).statusCode());
        // A confirmPassword that differs from the password gives 400. The call after it, with
        // matching values, succeeds.
        assertEquals(400, RestApi.call("POST", "/admin/account/unlockAccount",
                "{\"username\":\"verwaltung@kim.test\",\"password\":\"Neu-Pass-V2\",\"confirmPassword\":\"Neu-Pass-V3\"}").statusCode());
        assertEquals(204, RestApi.call("POST", "/admin/account/unlockAccount",
                "{\"username\":\"verwaltung@kim.test\",\"password\":\"Neu-Pass-V2\",\"confirmPassword\":\"Neu-Pass-V2\"}").statusCode());
        // The account login with the new password confirms that the unlock changed it.
        assertEquals(200, RestApi.call("POST", "/admin/authentication/account", "{\"username\":\"verwaltung@kim.test\",\"password\":\"Neu-Pass-V2\"}").statusCode());

        // removed again afterwards: the program fetches its own from the account manager at the next mail login
        X509Certificate fd = TestProgram.storeFdCertificate();
        // The finally block removes the stored FD entry even when the assertion fails, so later
        // tests do not see it.
        try {
            String info = RestApi.call("GET", "/admin/fachdienstzertifikat-info", null).body();
            // The serial number appears in decimal, as BigInteger.toString gives it.
            assertTrue(info.startsWith("{\"issuer\":\"" + fd.getIssuerDN().getName() + "\",\"serialNumber\":\"" + fd.getSerialNumber() + "\""), info);
        } finally {
            TestProgram.bean(KeyManagerService.class).removeEntry(TlsPartnerType.FD);
        }
        // The logout status is not checked here. The call only ends the card and account session
        // for the other tests.
        RestApi.call("POST", "/admin/authentication/logout", "{\"clearToken\":true}");
    }
}
