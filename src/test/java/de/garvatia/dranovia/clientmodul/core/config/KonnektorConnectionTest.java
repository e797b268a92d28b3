package de.garvatia.dranovia.clientmodul.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.garvatia.dranovia.clientmodul.RestApi;
import de.garvatia.dranovia.clientmodul.TestKonnektor;
import de.garvatia.dranovia.clientmodul.TestProgram;
import de.garvatia.dranovia.clientmodul.core.vzd.DirectoryService;

import jakarta.enterprise.context.control.RequestContextController;

import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.konnektor.KonnektorStandIn;

/** R3 Konnektor status, R8 card list and J7 directory lookup against a registered Konnektor. */
class KonnektorConnectionTest {

    @Test
    void registeredKonnektorIsReachableListsItsCardsAndServesTheDirectory() throws Exception {
        KonnektorStandIn konnektor = TestKonnektor.start();

        assertEquals("{\"status\":\"OK\",\"konnektorId\":\"" + TestKonnektor.ID + "\",\"errorMessage\":null}",
                RestApi.call("GET", "/status/konnektor?konnektorId=" + TestKonnektor.ID, null).body());

        String cards = RestApi.call("GET", "/admin/konnektor/" + TestKonnektor.ID + "/cards", null).body();
        for (String cardHandle : konnektor.getCardHandles()) {
            assertTrue(cards.contains("\"cardHandle\":\"" + cardHandle + "\""), cards);
        }

        RequestContextController requestContext = TestProgram.bean(RequestContextController.class);
        requestContext.activate();
        List<X509Certificate> found;
        try {
            found = TestProgram.bean(DirectoryService.class).findUserCertificates("praxis-a@kim.test");
        } finally {
            requestContext.deactivate();
        }
        assertEquals(konnektor.getEncryptionCertificates("praxis-a@kim.test"), found);
    }
}
