/*
 * Sends mails through the SMTP proxy and checks what reaches the provider. It expects a KOM-LE
 * mail with an X-KIM-Auth header and a base64 CMS body of type authEnvelopedData. A large
 * attachment should leave only its link in the mail. An unknown recipient should be dropped, with
 * an error mail to the sender. MailClient.setUp runs once, and the results are read straight from
 * the provider's mailbox.
 */
package de.garvatia.dranovia.clientmodul.proxy;

import static de.garvatia.dranovia.clientmodul.proxy.MailClient.RECIPIENT;
import static de.garvatia.dranovia.clientmodul.proxy.MailClient.RECIPIENT_PASSWORD;
import static de.garvatia.dranovia.clientmodul.proxy.MailClient.SENDER;
import static de.garvatia.dranovia.clientmodul.proxy.MailClient.SENDER_PASSWORD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;

import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A mail client sends through the SMTP proxy; what arrives at the provider's mail server is signed and
 * encrypted through the Konnektor.
 */
class SmtpProxyTest {

    @BeforeAll
    static void setUp() throws Exception {
        MailClient.setUp();
    }

    @Test
    void mailArrivesEncryptedWithAuthToken() throws Exception {
        String mail = MailClient.mail("Befund", "\r\nHallo,\r\n.anbei der Befund.\r\n", RECIPIENT);
        try (MailClient smtp = MailClient.smtpProxy()) {
            assertTrue(smtp.smtp(null).startsWith("220"));
            // The test expects the EHLO reply, as smtp returns it, to equal "250 DSN".
            assertEquals("250 DSN", smtp.smtp("EHLO praxis"));
            // 235 is the code for a successful authentication.
            assertTrue(smtp.smtp("AUTH PLAIN " + MailClient.plainAuth(MailClient.login(SENDER), SENDER_PASSWORD)).startsWith("235"));
            // DATA before MAIL is refused, and the session goes on
            assertTrue(smtp.smtp("DATA").startsWith("503"));
            // the SIZE option goes to its parameter hook, which refuses a value that is no number
            assertTrue(smtp.smtp("MAIL FROM:<" + SENDER + "> SIZE=zehn").startsWith("501"));
            // After the refused MAIL, a plain MAIL is still accepted.
            assertTrue(smtp.smtp("MAIL FROM:<" + SENDER + ">").startsWith("250"));
            assertTrue(smtp.smtp("RCPT TO:<" + RECIPIENT + ">").startsWith("250"));
            assertTrue(smtp.data(mail).startsWith("250"));
            assertTrue(smtp.smtp("RSET").startsWith("250"));
            assertTrue(smtp.smtp("NOOP").startsWith("250"));
            assertTrue(smtp.smtp("QUIT").startsWith("221"));
        }

        String arrived = MailClient.newestAtProvider(RECIPIENT, RECIPIENT_PASSWORD);
        // The headers end at the first blank line, and the CMS body follows it.
        String headers = arrived.substring(0, arrived.indexOf("\r\n\r\n"));
        assertTrue(headers.contains(mail.substring(mail.indexOf("Message-ID: <") + 12, mail.indexOf("@kim.test>"))));
        assertTrue(headers.contains("X-KOM-LE-Version: 1.0"));
        assertTrue(headers.contains("Subject: KOM-LE-Nachricht"));
        assertTrue(headers.contains("smime-type=authenticated-enveloped-data"));
        assertTrue(headers.contains("X-KIM-Auth: "));
        // The remaining text is MIME base64. Trimmed and decoded, it gives the DER ContentInfo.
        byte[] cms = Base64.getMimeDecoder().decode(arrived.substring(headers.length()).trim());
        assertEquals(CMSObjectIdentifiers.authEnvelopedData, ContentInfo.getInstance(cms).getContentType());
    }

    @Test
    void bigMailLeavesItsContentAtTheKas() throws Exception {
        // Zero bytes at three times the threshold make the mail large enough for the KAS path.
        String attachment = Base64.getMimeEncoder().encodeToString(new byte[3 * MailClient.KAS_THRESHOLD]);
        String mail = MailClient.mail("Bild", "MIME-Version: 1.0\r\nContent-Type: application/octet-stream\r\n"
                + "Content-Transfer-Encoding: base64\r\n\r\n" + attachment + "\r\n", RECIPIENT);

        MailClient.sendThroughProxy(mail, RECIPIENT);

        String arrived = MailClient.newestAtProvider(RECIPIENT, RECIPIENT_PASSWORD);
        assertTrue(arrived.contains("X-KOM-LE-Version: 1.5"));
        assertTrue(arrived.contains("X-KIM-KAS-Size: "));
        // only the link to the attachment and its key travel in the mail
        assertTrue(arrived.length() < attachment.length() / 2, "size at the provider: " + arrived.length());
    }

    @Test
    void recipientWithoutDirectoryEntryIsLeftOutAndSenderGetsErrorMail() throws Exception {
        // This address is used as a recipient that has no directory entry.
        String unknown = "unbekannt@kim.test";
        String mail = MailClient.mail("Teilzustellung", "\r\nHallo\r\n", RECIPIENT, unknown);

        // Both addresses go into the envelope, so the proxy has to split the delivery.
        MailClient.sendThroughProxy(mail, RECIPIENT, unknown);

        assertTrue(MailClient.newestAtProvider(RECIPIENT, RECIPIENT_PASSWORD).contains("X-KOM-LE-Version: 1.0"));
        String errorMail = MailClient.newestAtProvider(SENDER, SENDER_PASSWORD);
        // The sender's newest mail is the error mail, naming the dropped recipient.
        assertTrue(errorMail.contains("X-KIM-Fehlermeldung: 4003"));
        assertTrue(errorMail.contains("Empfänger ohne Zertifikat (nicht versendet): " + unknown), errorMail);
    }
}
