/*
 * Drives the program's virus scan step of the receive chain against a running clamd and c-icap,
 * once with each scanner type. The setup shares the once-per-run program, trusts the scanners' TLS
 * certificate for the MALWARE partner and saves the settings from av.properties together with the
 * responsibility consent. Each case saves the scanner type, restarts the request context so that
 * the next scanner bean reads it, then passes a clean mail and one carrying the EICAR file through
 * the step. After all cases the type is set back to NONE, since the program and its settings
 * outlive this class.
 */
package de.garvatia.dranovia.clientmodul.core.antivirus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.garvatia.dranovia.clientmodul.TestProgram;
import de.garvatia.dranovia.clientmodul.core.config.CmConfigService;
import de.garvatia.dranovia.clientmodul.core.config.SecurityConfigService;
import de.garvatia.dranovia.clientmodul.core.mail.SMimeKimMessage;
import de.garvatia.dranovia.clientmodul.core.mail.model.Message;
import de.garvatia.dranovia.clientmodul.core.mail.model.MessageProcessorParameter;
import de.garvatia.dranovia.clientmodul.core.mail.processor.post.ScanEmailForVirusProcessor;

import jakarta.activation.DataHandler;
import jakarta.enterprise.context.RequestScoped;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.deltaspike.cdise.api.ContextControl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * The virus scan step of the receive chain against clamd and c-icap behind TLS, as stubs/av/start.sh
 * starts them (its run folder from AV_DIR).
 */
class VirusScanTest {

    /**
     * The folder must hold tls/cert.pem and av.properties; without AV_DIR it is
     * /tmp/clientmodul-av.
     */
    private static final Path AV_DIR = Path.of(System.getenv().getOrDefault("AV_DIR", "/tmp/clientmodul-av"));
    /** The EICAR test file, in two halves so that the source itself is not taken for one. */
    private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-" + "ANTIVIRUS-TEST-FILE!$H+H*";

    @BeforeAll
    static void setUpScanners() throws Exception {
        // Returns at once when another class has already started the program, so all classes share
        // one program and its settings.
        TestProgram.start();
        try (InputStream cert = Files.newInputStream(AV_DIR.resolve("tls/cert.pem"))) {
            // The scanners speak TLS with this certificate; without it in the MALWARE trust the
            // step's connections to them would fail.
            TestProgram.bean(SecurityConfigService.class).addToTrustStore("MALWARE", cert, null);
        }
        Properties av = new Properties();
        try (Reader in = Files.newBufferedReader(AV_DIR.resolve("av.properties"))) {
            av.load(in);
        }
        Map<String, String> settings = new HashMap<>();
        // A Properties loaded from a file holds only String keys and values, so the casts hold;
        // the copy is needed because saveProperties takes a Map of Strings.
        av.forEach((key, value) -> settings.put((String) key, (String) value));
        settings.put("clientmodul.core.malware.consent.responsibility", "true");
        TestProgram.bean(CmConfigService.class).saveProperties(settings);
    }

    @AfterAll
    static void scanNoMore() {
        // Without this reset every later mail test in the same program would still go through a
        // scanner.
        TestProgram.bean(CmConfigService.class).saveProperty("clientmodul.core.malware", VirusScannerType.NONE.name());
    }

    @ParameterizedTest
    @EnumSource(value = VirusScannerType.class, names = {"CLAMAV", "ICAP"})
    void testSignatureIsReportedAndCleanMailPasses(VirusScannerType type) throws Exception {
        // The type's enum name is the setting's value, e.g. "CLAMAV" or "ICAP".
        TestProgram.bean(CmConfigService.class).saveProperty("clientmodul.core.malware", type.name());
        // the scanner is request scoped: a new request takes the type just set
        ContextControl contextControl = TestProgram.bean(ContextControl.class);
        // Stop before start: a request-scoped scanner created under the old type would otherwise
        // be reused.
        contextControl.stopContext(RequestScoped.class);
        contextControl.startContext(RequestScoped.class);
        ScanEmailForVirusProcessor step = TestProgram.bean(ScanEmailForVirusProcessor.class);

        // A clean mail is passed on with the scanner's own answer in the header: clamd's "stream:
        // OK", or the ICAP status 204.
        Message clean = step.process(mail("Blutbild unauffällig"), parameters());
        assertEquals(type == VirusScannerType.CLAMAV ? "stream: OK" : "204", clean.getHeader("X-KIM-MalwareScanResult"));

        // The EICAR attachment yields error code X101 in the header of the returned message.
        Message infected = step.process(mail(EICAR), parameters());
        assertEquals("X101", infected.getHeader("X-KIM-Fehlermeldung"));
    }

    private static Message mail(String attachment) throws Exception {
        // A null session is enough to build and serialize a message that is never sent.
        MimeMessage mail = new MimeMessage((Session) null);
        mail.setFrom("praxis.a@test.kim.telematik");
        mail.setRecipients(jakarta.mail.Message.RecipientType.TO, "praxis.b@test.kim.telematik");
        mail.setSubject("Befund");
        MimeBodyPart text = new MimeBodyPart();
        text.setText("Anbei der Befund.");
        MimeBodyPart file = new MimeBodyPart();
        file.setDataHandler(new DataHandler(new ByteArrayDataSource(attachment.getBytes(StandardCharsets.UTF_8), "application/octet-stream")));
        file.setFileName("befund.bin");
        mail.setContent(new MimeMultipart(text, file));
        // Writes the derived headers, such as the multipart Content-Type with its boundary, before
        // the message is wrapped.
        mail.saveChanges();
        return new Message(mail);
    }

    /** The received KIM message that an error mail would carry back. */
    private static MessageProcessorParameter parameters() throws Exception {
        // Carries the KIM subject, so it looks like a received encrypted KIM message.
        MimeMessage original = new MimeMessage((Session) null);
        original.setFrom("praxis.a@test.kim.telematik");
        original.setSubject(SMimeKimMessage.KIM_SUBJECT);
        original.setText("verschlüsselt");
        original.saveChanges();
        MessageProcessorParameter parameters = new MessageProcessorParameter();
        parameters.setParameter(MessageProcessorParameter.PARAM_ORIG_MSG, original);
        return parameters;
    }
}
