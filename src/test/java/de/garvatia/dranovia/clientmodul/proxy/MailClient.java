package de.garvatia.dranovia.clientmodul.proxy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.garvatia.dranovia.clientmodul.RestApi;
import de.garvatia.dranovia.clientmodul.TestProgram;
import de.garvatia.dranovia.clientmodul.TestProvider;
import de.garvatia.dranovia.clientmodul.core.config.CmConfigService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLSocket;

/**
 * A mail client's side of a conversation over implicit TLS: with the program's SMTP and POP3 proxies, or
 * straight with the provider's mail server stand-in (to see what arrived there, or to put a mail into a mailbox).
 */
final class MailClient implements AutoCloseable {

    static final String SENDER = "praxis-a@kim.test";
    static final String SENDER_PASSWORD = "Passwort-A1";
    static final String RECIPIENT = "praxis-b@kim.test";
    static final String RECIPIENT_PASSWORD = "Passwort-B1";
    /** Mails above this size (bytes) go through the KAS. */
    static final int KAS_THRESHOLD = 20000;

    private final SSLSocket socket;
    private final BufferedReader in;
    private final Writer out;

    private MailClient(String hostPort) throws Exception {
        String[] parts = hostPort.split(":");
        socket = (SSLSocket) RestApi.trustAllTls().getSocketFactory().createSocket(parts[0], Integer.parseInt(parts[1]));
        socket.setSoTimeout(120_000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
    }

    /** Starts the program with the Konnektor and provider stand-ins and the settings of the mail jobs. */
    static void setUp() throws Exception {
        TestProvider.start();
        TestProgram.bean(CmConfigService.class).saveProperties(Map.of(
                "clientmodul.core.general.recipients.domain.suffix", "kim.test",
                "clientmodul.core.general.kim.1_0.maxMailSize", String.valueOf(KAS_THRESHOLD)));
    }

    static MailClient smtpProxy() throws Exception {
        return new MailClient("localhost:" + TestProgram.port("clientmodul.proxy.smtp.port"));
    }

    static MailClient pop3Proxy() throws Exception {
        return new MailClient("localhost:" + TestProgram.port("clientmodul.proxy.pop3.port"));
    }

    /** The provider's mail server, where service discovery points the program. */
    static MailClient provider(String protocol) throws Exception {
        return new MailClient(TestProgram.bean(CmConfigService.class).getProperty("clientmodul.servicediscovery.override." + protocol));
    }

    /** The login string: address, "*" for the mail server that service discovery finds, mandant, client system, workplace. */
    static String login(String address) {
        return address + "#*#Mandant1#ClientSystem1#Workplace1";
    }

    static String plainAuth(String user, String password) {
        return Base64.getEncoder().encodeToString(("\0" + user + "\0" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** A mail as a client writes it, with a Message-ID of its own; rest: further header lines, the empty line, the body. */
    static String mail(String subject, String body, String... to) {
        return "From: " + SENDER + "\r\nTo: " + String.join(", ", to) + "\r\nSubject: " + subject
                + "\r\nDate: Thu, 17 Dec 2026 08:00:00 +0100\r\nMessage-ID: <" + UUID.randomUUID() + "@kim.test>\r\n" + body;
    }

    /** Sends the mail through the SMTP proxy as the sender, which accepts it. */
    static void sendThroughProxy(String mail, String... to) throws Exception {
        try (MailClient smtp = smtpProxy()) {
            smtp.smtp(null);
            smtp.smtp("EHLO praxis");
            assertTrue(smtp.smtp("AUTH PLAIN " + plainAuth(login(SENDER), SENDER_PASSWORD)).startsWith("235"));
            smtp.smtp("MAIL FROM:<" + SENDER + ">");
            for (String recipient : to) {
                smtp.smtp("RCPT TO:<" + recipient + ">");
            }
            String accepted = smtp.data(mail);
            assertTrue(accepted.startsWith("250"), accepted);
        }
    }

    /** Puts the mail straight into the recipient's mailbox at the provider. */
    static void deposit(String mail, String recipient) throws Exception {
        try (MailClient smtp = provider("smtp")) {
            smtp.smtp(null);
            smtp.smtp("EHLO praxis");
            smtp.smtp("MAIL FROM:<" + SENDER + ">");
            smtp.smtp("RCPT TO:<" + recipient + ">");
            assertTrue(smtp.data(mail).startsWith("250"));
        }
    }

    /** The newest mail in the mailbox at the provider, as stored there. */
    static String newestAtProvider(String user, String password) throws Exception {
        try (MailClient pop3 = provider("pop3")) {
            pop3.pop3(null);
            pop3.pop3("USER " + user);
            pop3.pop3("PASS " + password);
            return pop3.pop3Multi("RETR " + pop3.pop3("STAT").split(" ")[1]);
        }
    }

    /** Sends the command (none: only reads) and returns the last line of the SMTP reply. */
    String smtp(String command) throws Exception {
        write(command);
        String line = in.readLine();
        while (line.length() > 3 && line.charAt(3) == '-') {
            line = in.readLine();
        }
        return line;
    }

    /** DATA, the dot-stuffed mail and the final dot; the reply to the final dot. */
    String data(String mail) throws Exception {
        smtp("DATA");
        for (String line : mail.split("\r\n", -1)) {
            write(line.startsWith(".") ? "." + line : line);
        }
        return smtp(".");
    }

    /** Sends the command (none: only reads) and returns the POP3 status line. */
    String pop3(String command) throws Exception {
        write(command);
        return in.readLine();
    }

    /** A multi-line POP3 answer without its status line and final dot, dot-stuffing undone. */
    String pop3Multi(String command) throws Exception {
        String status = pop3(command);
        assertTrue(status.startsWith("+OK"), status);
        StringBuilder text = new StringBuilder();
        for (String line = in.readLine(); !line.equals("."); line = in.readLine()) {
            text.append(line.startsWith(".") ? line.substring(1) : line).append("\r\n");
        }
        return text.toString();
    }

    private void write(String line) throws Exception {
        if (line != null) {
            out.write(line + "\r\n");
            out.flush();
        }
    }

    @Override
    public void close() throws Exception {
        socket.close();
    }
}
