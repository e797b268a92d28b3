/*
 * Checks what a mail client receives through the POP3 proxy. Mails go in either through the SMTP
 * proxy or by depositing them straight at the provider, and each is read back as the newest
 * message. The tests cover decrypted and verified KIM mails, a large attachment restored after the
 * KAS path, non-KIM mail passed through unchanged, an error header for tampered content, and
 * dot-stuffing that keeps 8-bit bytes. MailClient.setUp runs once before all tests. retrieveNewest
 * is the shared read path: it logs in with AUTH PLAIN and retrieves the message whose number
 * equals STAT's count.
 */
package de.garvatia.dranovia.clientmodul.proxy;

import static de.garvatia.dranovia.clientmodul.proxy.MailClient.RECIPIENT;
import static de.garvatia.dranovia.clientmodul.proxy.MailClient.RECIPIENT_PASSWORD;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.garvatia.dranovia.clientmodul.core.mail.util.MimeUtils;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A mail client fetches through the POP3 proxy; KIM mails come back decrypted and verified through the Konnektor.
 */
class Pop3ProxyTest {

    @BeforeAll
    static void setUp() throws Exception {
        MailClient.setUp();
    }

    @Test
    void mailComesBackDecryptedAndVerified() throws Exception {
        // The nanoTime suffix makes the subject unique, so the assertion cannot match a mail left
        // over from an earlier run.
        String subject = "Laborwerte " + System.nanoTime();
        // The body has a line that starts with a dot, so the round trip checks that dot-stuffing
        // is undone.
        MailClient.sendThroughProxy(MailClient.mail(subject, "\r\nHallo,\r\n.Punkt am Zeilenanfang\r\n", RECIPIENT), RECIPIENT);

        try (MailClient pop3 = MailClient.pop3Proxy()) {
            // The reply to null is the server greeting.
            assertTrue(pop3.pop3(null).startsWith("+OK"));
            assertTrue(pop3.pop3Multi("CAPA").contains("SASL PLAIN"));
            // a login refused for its name leaves the session taking commands again
            assertTrue(pop3.pop3("AUTH PLAIN").startsWith("+"));
            assertTrue(pop3.pop3(MailClient.plainAuth("ohne-aufrufkontext", RECIPIENT_PASSWORD)).startsWith("-ERR"));
            assertTrue(pop3.pop3("USER " + MailClient.login(RECIPIENT)).startsWith("+OK"));
            assertTrue(pop3.pop3("PASS " + RECIPIENT_PASSWORD).startsWith("+OK"));
            // STAT answers "+OK count size", and index 1 is the count, which is also the number of
            // the newest message; for "+OK 3 5120" this gives "3".
            String newest = pop3.pop3("STAT").split(" ")[1];
            // The test expects LIST to give one line per message, so the line count equals STAT's
            // count.
            assertEquals(Integer.parseInt(newest), pop3.pop3Multi("LIST").lines().count());
            assertTrue(pop3.pop3Multi("UIDL").contains(newest + " "));
            // RETR returns the decrypted mail, with the original subject and the two result
            // headers.
            String mail = pop3.pop3Multi("RETR " + newest);
            assertTrue(mail.contains("Subject: " + subject));
            assertTrue(mail.contains("X-KIM-DecryptionResult: 00"));
            assertTrue(mail.contains("X-KIM-IntegrityCheckResult: 01"));
            // The dot line comes back with a single dot.
            assertTrue(mail.contains("\r\n.Punkt am Zeilenanfang\r\n"));
            // TOP with 0 lines is expected to show the outer headers of the encrypted mail, not
            // the decrypted ones.
            assertTrue(pop3.pop3Multi("TOP " + newest + " 0").contains("Subject: KOM-LE-Nachricht"));
            assertTrue(pop3.pop3("DELE " + newest).startsWith("+OK"));
            // RSET undoes the DELE before QUIT, so the mail stays in the mailbox.
            assertTrue(pop3.pop3("RSET").startsWith("+OK"));
            assertTrue(pop3.pop3("NOOP").startsWith("+OK"));
            assertTrue(pop3.pop3("QUIT").startsWith("+OK"));
        }
    }

    @Test
    void kasMailComesBackWithItsAttachment() throws Exception {
        // Three times the threshold makes the mail large enough for the KAS path. The fixed seed
        // makes the bytes the same on every run.
        byte[] image = new byte[3 * MailClient.KAS_THRESHOLD];
        new Random(7).nextBytes(image);
        MailClient.sendThroughProxy(MailClient.mail("Bild", "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=b\r\n\r\n"
                + "--b\r\nContent-Type: text/plain\r\n\r\nAnbei das Bild.\r\n--b\r\nContent-Type: application/octet-stream\r\n"
                + "Content-Transfer-Encoding: base64\r\n\r\n" + Base64.getMimeEncoder().encodeToString(image) + "\r\n--b--\r\n", RECIPIENT), RECIPIENT);

        MimeMessage mail = new MimeMessage(null, new ByteArrayInputStream(retrieveNewest().getBytes(StandardCharsets.UTF_8)));
        Multipart parts = (Multipart) mail.getContent();
        // Body part 1 is the octet-stream part after the text part, and its decoded bytes must
        // equal the original image.
        assertArrayEquals(image, parts.getBodyPart(1).getInputStream().readAllBytes());
    }

    @Test
    void plainMailPassesUnchanged() throws Exception {
        String plain = "From: arzt@extern.test\r\nTo: " + RECIPIENT + "\r\nSubject: Ohne KIM " + System.nanoTime()
                + "\r\n\r\nKlartext\r\n.Punktzeile\r\n";
        // The mail is deposited straight at the provider, without the SMTP proxy, so it carries no
        // KIM format.
        MailClient.deposit(plain, RECIPIENT);

        // endsWith allows extra lines before the mail, but the whole text, dot line included, must
        // come back unchanged.
        assertTrue(retrieveNewest().endsWith(plain));
    }

    @Test
    void tamperedMailYieldsErrorMail() throws Exception {
        MailClient.sendThroughProxy(MailClient.mail("Befund", "\r\nHallo\r\n", RECIPIENT), RECIPIENT);
        // The encrypted mail is fetched directly from the provider. The limit -1 keeps trailing
        // empty strings, so the join below restores the exact text.
        String[] lines = MailClient.newestAtProvider(RECIPIENT, RECIPIENT_PASSWORD).split("\r\n", -1);
        // a line in the middle of the encrypted content
        int middle = (Arrays.asList(lines).indexOf("") + lines.length) / 2;
        // Swapping the first character between A and B changes the content but keeps the line
        // valid base64.
        lines[middle] = (lines[middle].startsWith("A") ? "B" : "A") + lines[middle].substring(1);
        MailClient.deposit(String.join("\r\n", lines), RECIPIENT);

        assertTrue(retrieveNewest().contains("X-KIM-Fehlermeldung: "));
    }

    @Test
    void eightBitBodyKeepsItsBytesWhenDotsAreStuffed() throws Exception {
        byte[] mail = ("Subject: Umlaute\r\nContent-Type: text/plain; charset=ISO-8859-1\r\nContent-Transfer-Encoding: 8bit\r\n\r\n"
                + "Gr\u00fc\u00dfe\r\n.Punkt\r\n").getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream stuffed = new ByteArrayOutputStream();
        MimeUtils.doDotStuffing(new MimeMessage(null, new ByteArrayInputStream(mail))).writeTo(stuffed);

        // ISO-8859-1 maps each byte to one char, so a changed byte would show in the string.
        String body = stuffed.toString(StandardCharsets.ISO_8859_1);
        assertTrue(body.contains("Gr\u00fc\u00dfe") && body.contains("..Punkt"), body);
    }

    /** RETR of the newest mail through the proxy (AUTH PLAIN); the session stays usable afterwards. */
    private static String retrieveNewest() throws Exception {
        try (MailClient pop3 = MailClient.pop3Proxy()) {
            pop3.pop3(null);
            // Login and credentials go in one AUTH PLAIN line, without a continuation prompt.
            assertTrue(pop3.pop3("AUTH PLAIN " + MailClient.plainAuth(MailClient.login(RECIPIENT), RECIPIENT_PASSWORD)).startsWith("+OK"));
            String mail = pop3.pop3Multi("RETR " + pop3.pop3("STAT").split(" ")[1]);
            // A NOOP after RETR checks that the session still answers.
            assertTrue(pop3.pop3("NOOP").startsWith("+OK"));
            return mail;
        }
    }
}
