/*
 * Scans each received message with the injected virus scanner and turns a bad outcome into a
 * delivery status notification. process serializes the message to MIME bytes and gathers sender,
 * subject and sent date for the notice text. It then passes the bytes with the Message-Id header
 * to the scanner. A THREAT, FAILED or MISCONFIGURE result replaces the message with a notice built
 * from the originalMsg parameter and error code X101, X102 or X103, while SUCCESS tags the message
 * with the scanner's messages. isAcceptable switches the step off when the scanner is a
 * DisabledVirusScanner.
 */
package de.garvatia.dranovia.clientmodul.core.mail.processor.post;

import de.garvatia.dranovia.clientmodul.core.antivirus.DisabledVirusScanner;
import de.garvatia.dranovia.clientmodul.core.antivirus.ScanResult;
import de.garvatia.dranovia.clientmodul.core.antivirus.VirusScanner;
import de.garvatia.dranovia.clientmodul.core.antivirus.VirusScannerResult;
import de.garvatia.dranovia.clientmodul.core.mail.BaseMailHandler;
import de.garvatia.dranovia.clientmodul.core.mail.MailMessageBundle;
import de.garvatia.dranovia.clientmodul.core.mail.ReceiveMessagePostProcessor;
import de.garvatia.dranovia.clientmodul.core.mail.dsn.ErrorMailService;
import de.garvatia.dranovia.clientmodul.core.mail.model.Message;
import de.garvatia.dranovia.clientmodul.core.mail.model.MessageProcessorParameter;
import de.garvatia.dranovia.clientmodul.core.mail.model.ProcessorPriority;
import de.garvatia.dranovia.clientmodul.core.mail.model.header.KimMailErrorCode;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.mail.Address;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;

@ApplicationScoped
@ProcessorPriority(priority = 100)
public class ScanEmailForVirusProcessor extends ReceiveMessagePostProcessor<Message> {

    @Inject
    private VirusScanner virusScanner;
    @Inject
    private MailMessageBundle msgBundle;
    @Inject
    private ErrorMailService errorMailService;

    /**
     * Returns either the input message, possibly with an added scan header, or a new notice
     * message; a result that matches none of the four branches returns the input untouched and
     * without a header.
     */
    @Override
    public Message process(Message message, MessageProcessorParameter parameters) throws BaseMailHandler.MailProcessorException {
        try {
            // write mime message to byte output stream
            var outputStream = new ByteArrayOutputStream();
            var mimeMessage = message.toMimeMessage();
            mimeMessage.writeTo(outputStream);

            // A new formatter is made on each call, so no SimpleDateFormat state is shared by this
            // application-scoped bean; a message without a Date header falls back to the current
            // time, so the notice always has a date.
            var formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            var sentDate = mimeMessage.getSentDate();
            if (sentDate == null) {
                sentDate = new Date();
            }
            var formattedSentDate = formatter.format(sentDate);
            // Several From addresses become one string with a comma between them and no space; if
            // getFrom() returns null, Arrays.stream throws and the outer catch wraps it.
            var sender = Arrays.stream(mimeMessage.getFrom()).map(Address::toString).collect(Collectors.joining(","));
            var subject = mimeMessage.getSubject();
            // The scanner gets the whole serialized message, headers included, together with its
            // Message-Id header.
            VirusScannerResult scannerResult = virusScanner.scan(message.getHeader("Message-Id"), outputStream.toByteArray());
            if (scannerResult.getResult() == ScanResult.THREAT) {
                // The notice answers the original received message taken from the parameters, not
                // the scanned one; the format arguments go in the order name, host, port, sender,
                // subject, date, which the bundle text must match.
                var messageToReturn = new Message(errorMailService.createReceivingDsnMessage(
                        parameters.getParameter("originalMsg", MimeMessage.class),
                        msgBundle.errorKimMailAvCheckX101Title(),
                        String.format(msgBundle.errorKimMailAvCheckX101Message(), virusScanner.getName(), virusScanner.getHost(), virusScanner.getPort(), sender, subject, formattedSentDate),
                        new KimMailErrorCode[]{KimMailErrorCode.CODE_X101}));
                // Only the threat and success branches put the scanner's own messages into this
                // header; the other two write fixed strings.
                messageToReturn.addHeader("X-KIM-MalwareScanResult", String.join(", ", scannerResult.getMessages()));
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Virenscan hat eine Bedrohung entdeckt: {}", new Object[]{scannerResult.getMessages()});
                return messageToReturn;
            } else if (scannerResult.getResult() == ScanResult.FAILED) {
                var messageToReturn = new Message(errorMailService.createReceivingDsnMessage(
                        parameters.getParameter("originalMsg", MimeMessage.class),
                        msgBundle.errorKimMailAvCheckX102Title(),
                        String.format(msgBundle.errorKimMailAvCheckX102Message(), virusScanner.getName(), virusScanner.getHost(), virusScanner.getPort(), sender, subject, formattedSentDate),
                        new KimMailErrorCode[]{KimMailErrorCode.CODE_X102}));
                messageToReturn.addHeader("X-KIM-MalwareScanResult", "check not possible");
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Die Nachricht konnte nicht auf Malware geprüft werden");
                return messageToReturn;
            } else if (scannerResult.getResult() == ScanResult.MISCONFIGURE) {
                var messageToReturn = new Message(errorMailService.createReceivingDsnMessage(
                        parameters.getParameter("originalMsg", MimeMessage.class),
                        msgBundle.errorKimMailAvCheckX103Title(),
                        String.format(msgBundle.errorKimMailAvCheckX103Message(), virusScanner.getName(), virusScanner.getHost(), virusScanner.getPort(), sender, subject, formattedSentDate),
                        new KimMailErrorCode[]{KimMailErrorCode.CODE_X103}));
                messageToReturn.addHeader("X-KIM-MalwareScanResult", "error");
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Die Nachricht konnte nicht auf Malware geprüft werden");
                return messageToReturn;
            } else if (scannerResult.getResult() == ScanResult.SUCCESS) {
                LogTool.logOperation(LogTool.LogSeverity.INFO, "Virenscan war erfolgreich: {}", new Object[]{String.join(", ", scannerResult.getMessages())});
                message.addHeader("X-KIM-MalwareScanResult", String.join(", ", scannerResult.getMessages()));
            }
            // Reached for SUCCESS, with the header added, or for an unhandled result, without it.
            return message;
        } catch (Exception e) {
            // Any failure, including serialization or the scanner call, is logged and rethrown as
            // MailProcessorException instead of returning the message.
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Fehler beim Virenscan", new Object[]{e});
            throw new BaseMailHandler.MailProcessorException(e);
        }
    }

    @Override
    public boolean isAcceptable(Message input, MessageProcessorParameter parameters) {
        // Checks the scanner's type, so a disabled scanner keeps process from running at all.
        return !(virusScanner instanceof DisabledVirusScanner);
    }
}
