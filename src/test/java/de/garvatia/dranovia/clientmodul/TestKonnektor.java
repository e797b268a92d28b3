package de.garvatia.dranovia.clientmodul;

import java.nio.file.Path;
import java.util.Map;

import stubs.konnektor.KonnektorStandIn;

/**
 * Starts the Konnektor stand-in (SOAP services and directory) once per test run, on free ports in this JVM, and
 * registers it in the started program as its standard Konnektor through the program's REST API, as a user does:
 * POST /konnektor (context, URL, trust of the stand-in's CA) and the directory's LDAPS port.
 */
public final class TestKonnektor {

    public static final String ID = "standin";

    private static KonnektorStandIn konnektor;

    private TestKonnektor() {
    }

    public static synchronized KonnektorStandIn start() throws Exception {
        if (konnektor == null) {
            RestApi.start();
            KonnektorStandIn started = KonnektorStandIn.start(Map.of(
                    "konnektor.dir", Path.of("target", "konnektor-standin").toString(), "konnektor.id", ID,
                    "konnektor.https.port", "0", "konnektor.ldaps.port", "0", "konnektor.ntp.port", "-1",
                    // directory entries of KIM 1.5+, which may receive mails through the KAS
                    "konnektor.kimVersion", "1.5+"));
            RestApi.callOk("POST", "/konnektor", started.registrationJson());
            RestApi.callOk("PUT", "/config/clientmodul.core.general.konnektor.vzd.ldaps.port",
                    "{\"value\":\"" + started.getLdapsPort() + "\"}");
            konnektor = started;
        }
        return konnektor;
    }
}
