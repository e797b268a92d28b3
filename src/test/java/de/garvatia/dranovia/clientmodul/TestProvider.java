package de.garvatia.dranovia.clientmodul;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import stubs.provider.ProviderStandIns;

/**
 * Starts the provider stand-ins (mail server, account manager, KAS) once per test run, on free ports in this JVM, and
 * points the started program at them through its REST API, as a user does: the service discovery overrides and the
 * trust of the stand-ins' test CA for the Fachdienst (after the Konnektor stand-in is the standard Konnektor).
 */
public final class TestProvider {

    public static final String USERS = "praxis-a@kim.test:Passwort-A1,praxis-b@kim.test:Passwort-B1,verwaltung@kim.test:Passwort-V1";

    private static boolean started;

    private TestProvider() {
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        TestKonnektor.start();
        Path dir = Path.of("target", "provider-standin").toAbsolutePath();
        // the stand-in's port setting and the program's service discovery override of each service
        String[][] services = {{"smtps", "smtp"}, {"pop3s", "pop3"}, {"am", "am"}, {"kas", "kas"}};
        int[] ports = new int[services.length];
        String[] args = new String[services.length + 2];
        for (int i = 0; i < services.length; i++) {
            ports[i] = TestProgram.freePort();
            args[i] = "provider." + services[i][0] + ".port=" + ports[i];
        }
        args[services.length] = "provider.dir=" + dir;
        args[services.length + 1] = "provider.users=" + USERS;
        ProviderStandIns.main(args);
        for (int i = 0; i < services.length; i++) {
            RestApi.callOk("PUT", "/config/clientmodul.servicediscovery.override." + services[i][1],
                    "{\"value\":\"localhost:" + ports[i] + "\"}");
        }
        String ca = Base64.getEncoder().encodeToString(Files.readAllBytes(dir.resolve("ca.pem")));
        RestApi.callOk("POST", "/truststore/FD", "{\"certificate\":\"" + ca + "\"}");
        started = true;
    }
}
