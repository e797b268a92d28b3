/*
 * Checks what the headless start leaves behind: key and trust store files, cm.properties with the
 * older setting moved to its new key, a listening REST port and SMTP and POP3 proxies that greet
 * over TLS. It relies on TestProgram.start, which writes the older setting before the first start.
 */
package de.garvatia.dranovia.clientmodul.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.garvatia.dranovia.clientmodul.TestProgram;

import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class CliMainStartTest {

    @Test
    void startBringsUpStoresRestServerAndProxiesAndMigratesOldSettings() throws Exception {
        // A no-op when another class started the program first; the checks still hold as the files
        // stay.
        TestProgram.start();

        assertTrue(Files.exists(TestProgram.APP_DIR.resolve("keyStore")));
        assertTrue(Files.exists(TestProgram.APP_DIR.resolve("trustStore")));

        Properties settings = new Properties();
        try (var in = Files.newInputStream(TestProgram.APP_DIR.resolve("cm.properties"))) {
            settings.load(in);
        }
        // The 61 written under the old key must now sit under the new one, and the old key must be
        // gone.
        assertEquals("61", settings.getProperty("clientmodul.core.general.konnektor.receive.timeout"));
        assertFalse(settings.containsKey("clientmodul.core.konnektor.receive.timeout"));

        // Only the connection is checked: the REST server listens on its port.
        new Socket("localhost", TestProgram.port("clientmodul.webserver.http.port")).close();
        // the proxies speak implicit TLS by default
        try (MailClient smtp = MailClient.smtpProxy(); MailClient pop3 = MailClient.pop3Proxy()) {
            // Null only reads the greeting: 220 for SMTP, +OK for POP3.
            assertTrue(smtp.smtp(null).startsWith("220"));
            assertTrue(pop3.pop3(null).startsWith("+OK"));
        }
    }
}
