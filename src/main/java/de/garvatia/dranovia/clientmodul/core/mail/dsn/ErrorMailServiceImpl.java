/*
 * Builds error mails for two cases: a failed send, where the mail goes back to the sending user,
 * and a failed receipt, where the received KIM message is attached in full. Both public methods
 * check their arguments before any message is built. Each then creates a sessionless message
 * through MimeUtils, adds one X-KIM-Fehlermeldung header per error code in argument order, calls
 * saveChanges and passes the result to debugLogMessage. The receiving path assembles a two-part
 * body through createMultipart, createTextMsg and createDSN, and copies headers through
 * copyHeader. No state is shared beyond the logger and the content type constant.
 */
package de.garvatia.dranovia.clientmodul.core.mail.dsn;

import de.garvatia.dranovia.clientmodul.core.exception.InvalidMessageException;
import de.garvatia.dranovia.clientmodul.core.mail.SMimeKimMessage;
import de.garvatia.dranovia.clientmodul.core.mail.model.header.KimMailErrorCode;
import de.garvatia.dranovia.clientmodul.core.mail.util.MimeUtils;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.mail.Header;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.InternetHeaders;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class ErrorMailServiceImpl implements ErrorMailService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ErrorMailServiceImpl.class);

    /**
     * Declared both on the body of the sending error mail and on the text part of the receiving
     * error mail.
     */
    private static final String CONTENT_TYPE = "text/plain; charset=utf-8";

    /**
     * Sender and recipient are both set to mailFromUser, so the error mail comes back to the user
     * whose send failed. The argument checks run before the try block, so their
     * IllegalArgumentException reaches the caller unwrapped.
     */
    @Override
    public MimeMessage createSendingDsnMessage(
            String mailFromUser, String subject, String text, KimMailErrorCode... errorCodes) throws MessagingException {

        // Eingabeparameter prüfen
        if (errorCodes.length == 0) {
            // Checks run in this order, so a call with no codes and an empty subject reports the
            // missing codes.
            throw new IllegalArgumentException(
                    "Es wurde versucht eine Fehlermail ohne X-KIM-Fehlercode zu erzeugen!");
        }
        if (StringUtils.isEmpty(mailFromUser)) {
            throw new IllegalArgumentException(
                    "Es wurde versucht eine Fehlermail ohne Empfänger zu erzeugen!");
        }
        if (StringUtils.isEmpty(subject)) {
            throw new IllegalArgumentException(
                    "Es wurde versucht eine Fehlermail ohne Betreff zu erzeugen!");
        }
        if (StringUtils.isEmpty(text)) {
            throw new IllegalArgumentException(
                    "Es wurde versucht eine Fehlermail ohne Inhalt zu erzeugen!");
        }

        // Joins the codes with commas for the log line, for example two codes with values A and B
        // give "A, B".
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Erzeuge Fehlermail beim Versand mit Codes "
                + Stream.of(errorCodes).map(KimMailErrorCode::getErrorCode).collect(Collectors.joining(", ")));

        MimeMessage mimeMessage = null;
        try {
            mimeMessage = MimeUtils.createSessionlessMessage();

            // Empfänger
            mimeMessage.setRecipients(MimeMessage.RecipientType.TO, mailFromUser);

            // Absender
            mimeMessage.setFrom(mailFromUser);

            // Fehlercode
            for (KimMailErrorCode errorCode : errorCodes) {
                // addHeader, unlike setHeader, keeps earlier values, so each code becomes its own
                // header line and a repeated code appears twice.
                mimeMessage.addHeader(SMimeKimMessage.HEADER_KIM_FEHLERMELDUNG, errorCode.getErrorCode());
            }

            // Betreff
            mimeMessage.setSubject(subject, StandardCharsets.UTF_8.name());

            // Inhalt
            mimeMessage.setContent(text, CONTENT_TYPE);
            // Set after setContent, so the UTF-8 text part is declared as 8bit.
            mimeMessage.setHeader("Content-Transfer-Encoding", "8bit");

            // Updates the headers derived from the message, including Message-ID, before the
            // message is serialized for logging and returned.
            mimeMessage.saveChanges();

            debugLogMessage(mimeMessage);


        } catch (Exception e) {
            // Any failure while building, including address parsing, is wrapped in
            // InvalidMessageException.
            throw new InvalidMessageException(
                    "error message could not be created", e);
        }
        return mimeMessage;
    }

    /**
     * Unlike the sending path, a null errorCodes array is checked here. The original's addressing
     * headers are copied, so the error mail keeps the original sender and recipients.
     */
    @Override
    public MimeMessage createReceivingDsnMessage(MimeMessage mimeMessage, String subject, String text, KimMailErrorCode... errorCodes) {

        // Eingabeparameter prüfen
        if (mimeMessage == null) {
            throw new IllegalArgumentException(
                    "Es wurde versucht eine Fehlermail ohne Originalnachricht zu erzeugen!");
        }
        if (StringUtils.isEmpty(subject)) {
            throw new IllegalArgumentException(
                    "Es wurde versucht eine Fehlermail ohne Betreff zu erzeugen!");
        }
        if (StringUtils.isEmpty(text)) {
            throw new IllegalArgumentException(
                    "Es wurde versucht eine Fehlermail ohne Inhalt zu erzeugen!");
        }
        if ((errorCodes == null) || (errorCodes.length == 0)) {
            throw new IllegalArgumentException(
                    "Es wurde versucht eine Fehlermail ohne X-KIM-Fehlercode zu erzeugen!");
        }

        MimeMessage newMessage = null;
        try {
            // The subject comparison ignores case. This check throws inside the try, so the catch
            // block rethrows it unchanged.
            if (!Strings.CI.equals(mimeMessage.getSubject(), SMimeKimMessage.KIM_SUBJECT)) {
                throw new IllegalArgumentException(
                        "Es wurde versucht eine Fehlermail zu erzeugen, jedoch wurde keine KOM-LE-Nachricht als Anhang übergeben!");
            }
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Erzeuge Fehlermail beim Empfang von "
                    + mimeMessage.getMessageID() + " mit Codes "
                    + Stream.of(errorCodes).map(KimMailErrorCode::getErrorCode).collect(Collectors.joining(", ")));

            // The explanatory text comes first and the original message second, as an attached
            // part.
            MimeMultipart multipart = createMultipart(mimeMessage, text);

            newMessage = MimeUtils.createSessionlessMessage();
            
            // setContent with a multipart derives its own content type. The setHeader call on the
            // next line replaces that header, so the boundary written in the header matches the
            // one in the body.
            newMessage.setContent(multipart);
            // Copies the multipart content type, including its boundary, into the message header.
            newMessage.setHeader("Content-Type", multipart.getContentType());

            // Headers are copied one name at a time. Subject is not among them, and Message-ID
            // comes from saveChanges instead of the original.
            copyHeader(mimeMessage, newMessage, "date");
            copyHeader(mimeMessage, newMessage, "from");
            copyHeader(mimeMessage, newMessage, "sender");
            copyHeader(mimeMessage, newMessage, "reply-to");
            copyHeader(mimeMessage, newMessage, "to");
            copyHeader(mimeMessage, newMessage, "cc");

            Enumeration<Header> allHeaders = mimeMessage.getAllHeaders();
            if (null != allHeaders) {
                for (Iterator<Header> it = allHeaders.asIterator(); it.hasNext();) {
                    Header header = it.next();
                    // Every X-KIM-* header is copied, including any X-KIM-Fehlermeldung already on
                    // the original. The new codes added below follow those copied values.
                    if (Strings.CI.startsWith(header.getName(), "X-KIM-")) {
                        newMessage.addHeader(header.getName(), header.getValue());
                    }
                }
            }
            // The subject is set after copying, so the original subject never reaches the error
            // mail.
            newMessage.setSubject(subject, StandardCharsets.UTF_8.name());
            // The new codes are appended after any X-KIM-Fehlermeldung values copied from the
            // original, so existing codes stay first.
            for (KimMailErrorCode errorCode : errorCodes) {
                newMessage.addHeader(SMimeKimMessage.HEADER_KIM_FEHLERMELDUNG, errorCode.getErrorCode());
            }
            newMessage.saveChanges();
            debugLogMessage(newMessage);

        } catch (Exception e) {
            // Argument errors keep their type. All other failures become InvalidMessageException.
            if (e instanceof IllegalArgumentException) {
                // This covers the subject check inside the try block, so a non-KIM message is
                // reported the same way as a bad argument.
                throw (IllegalArgumentException) e;
            }
            throw new InvalidMessageException(
                    "error message could not be created", e);
        }

        return newMessage;
    }

    /**
     * The header name is written exactly as passed, in lower case, while the values keep their
     * original text.
     */
    private void copyHeader(MimeMessage sourceMessage, MimeMessage targetMessage, String headername) throws MessagingException {
        LOGGER.debug("Kopiere Header {} in die Fehlermail", headername);
        // Header lookup ignores case. An absent header adds nothing, and every value of a repeated
        // header is added in order.
        String[] sourceHeader = sourceMessage.getHeader(headername);
        if ((null != sourceHeader) && (sourceHeader.length > 0)) {
            for (String header : sourceHeader) {
                targetMessage.addHeader(headername, header);
            }
        }
    }

    /**
     * Builds the error mail body: a text part from createTextMsg followed by the serialized
     * original from createDSN. Adding them in this order gives the text part first.
     */
    private MimeMultipart createMultipart(MimeMessage originalMail, String text) throws MessagingException {
        MimeMultipart multipart = new MimeMultipart();
        multipart.addBodyPart(createTextMsg(text));
        multipart.addBodyPart(createDSN(originalMail));
        return multipart;
    }

    private MimeBodyPart createTextMsg(String text) throws MessagingException {
        MimeBodyPart bodyPart = new MimeBodyPart();
        // setText chooses its own content type and charset. The setHeader on the next line
        // replaces that header with CONTENT_TYPE.
        bodyPart.setText(text);
        bodyPart.setHeader("Content-Type", CONTENT_TYPE);
        return bodyPart;
    }

    /**
     * The part gets only a Content-Type header of message/rfc822, and its content is the raw bytes
     * of the original, taken unchanged. A MessagingException thrown by writeTo is caught here as
     * well and wrapped again under the message about the DSN part.
     */
    private MimeBodyPart createDSN(MimeMessage originalMail) throws MessagingException {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            // Serializes the complete original message, content included. Any failure becomes a
            // MessagingException.
            originalMail.writeTo(bos);
            InternetHeaders headers = new InternetHeaders();
            headers.addHeader("Content-Type", "message/rfc822");
            return new MimeBodyPart(headers, bos.toByteArray());
        } catch (Exception e) {
            throw new MessagingException("Unable to create DSN part", e);
        }
    }

    /**
     * The message is always serialized here, even when debug logging is off. A failure is only
     * logged and never stops the error mail from being returned.
     */
    private void debugLogMessage(MimeMessage mimeMessage) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            mimeMessage.writeTo(stream);
            // The bytes are decoded as UTF-8, which matches the UTF-8 text parts built above.
            LOGGER.debug("Fehlermail wurde erzeugt:\n{}", stream.toString(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Only the exception message is logged, without its stack trace.
            LOGGER.error("Fehlermail wurde erzeugt, kann aber nicht geloggt werden: {}", e.getMessage());
        }
    }
}
