/*
 * Models a KIM S/MIME mail whose only body is a smime.p7m attachment, and tests or extracts such
 * mails. The constructor sets the version header and the fixed subject. setSMimeContent (or
 * create, which calls it) attaches the PKCS7 content and saves the headers, while updateMessageID
 * is suppressed so no Message-ID is generated. isTypeOf checks the version, subject and PKCS7
 * part. extractInnerSMIME applies that check to the first message/rfc822 part of a wrapper mail.
 * foldHeaders rewrites every header except X-KIM-Auth in folded form.
 */
package de.garvatia.dranovia.clientmodul.core.mail;

import de.garvatia.dranovia.clientmodul.core.mail.model.header.KimVersion;
import de.garvatia.dranovia.clientmodul.core.mail.util.MimeUtils;

import jakarta.mail.Header;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimePart;
import jakarta.mail.internet.MimeUtility;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * S/MIME-Mailnachricht nach KIM Spezifikation mit dem Inhalt als smime.p7m.
 */
public class SMimeKimMessage extends MimeMessage {

    public static final String HEADER_KIM_VERSION = "X-KOM-LE-Version";
    public static final String HEADER_KIM_KAS_SIZE = "X-KIM-KAS-Size";
    public static final String HEADER_KIM_KAS_ENC_SIZE = "X-KIM-KAS-EncSize";
    public static final String HEADER_KIM_FEHLERMELDUNG = "X-KIM-Fehlermeldung";
    public static final String HEADER_RETURN_PATH = "Return-Path";

    public static final String KIM_DEFAULT_DIENSTKENNUNG = "KIM-Mail;Default;V1.0";
    public static final String KIM_SUBJECT = "KOM-LE-Nachricht";
    public static final String KIM_CM_VERSION_PREFIX = "ARV40_";

    public static final String SMIME_AUTH_TYPE = "smime-type=authenticated-enveloped-data";
    public static final String SMIME_NAME = "name=smime.p7m";
    public static final String PKCS7 = "application/pkcs7-mime";
    public static final String HEADER_RECEIVED = "Received";

    public static final String CONTENT_TYPE_VALIDATOR = "text/plain; charset=utf-8";
    public static final String CONTENT_DISPOSITION_KAS_STRUCTURE = "x-kas";
    public static final String CONTENT_TRANSFER_ENCODING_BASE64 = "base64";

    /**
     * Erzeuge Nachricht mit KIM-Version-Header und KIM-Betreff.
     *
     * @param session
     *            Mail Session
     * @param headerKimVersion
     *            KIM Version
     * @throws MessagingException
     */
    public SMimeKimMessage(Session session, KimVersion headerKimVersion) throws MessagingException {
        // The session may be null, as create passes it; the message then has no session of its
        // own.
        super(session);
        // StandardHeader
        addHeader(HEADER_KIM_VERSION, headerKimVersion.toString());
        // KIM Betreff
        setSubject(KIM_SUBJECT);
    }

    /**
     * saveChanges calls this hook, so leaving it empty means saving never assigns a Message-ID;
     * one must be set explicitly if needed.
     */
    @Override
    protected void updateMessageID() throws MessagingException {
        // Message-ID is not generated here
    }

    /**
     * Setze Base64-codierten Content als _smime.p7m_.
     *
     * @param base64Content
     *            KAS Container
     * @throws MessagingException
     */
    public void setSMimeContent(byte[] base64Content) throws MessagingException {
        // The joined Content-Type is "application/pkcs7-mime; name=smime.p7m;
        // smime-type=authenticated-enveloped-data", which is the form isTypeOf later looks for.
        setContent(base64Content,
                StringUtils.joinWith("; ", PKCS7, SMIME_NAME, SMIME_AUTH_TYPE));
        setHeader("Content-Disposition", "attachment; filename=smime.p7m");
        // Writes the Content-Type and other derived headers into the message, which also runs the
        // overridden updateMessageID.
        saveChanges();
    }

    public static SMimeKimMessage create(byte[] base64Content, KimVersion headerKimVersion) throws MessagingException {
        SMimeKimMessage message = new SMimeKimMessage(null, headerKimVersion);
        message.setSMimeContent(base64Content);
        return message;
    }


    public static boolean isTypeOf(MimeMessage message) {
        try {
        // Repeated version headers are joined with ", " and then fail the equality test, so only a
        // single header with version 1.0 or 1.5 passes. The subject must match exactly. Only the
        // first PKCS7 part's content type is checked for the authenticated-enveloped-data marker.
        return (KimVersion.KIM_VERSION1_0.toString().equals(message.getHeader(HEADER_KIM_VERSION, ", ")) ||
                KimVersion.KIM_VERSION1_5.toString().equals(message.getHeader(HEADER_KIM_VERSION, ", "))) &&
                KIM_SUBJECT.equals(message.getSubject()) &&
                CollectionUtils.isNotEmpty(MimeUtils.getContent(message, PKCS7)) &&
                StringUtils.contains(MimeUtils.getContent(message, PKCS7).get(0).getContentType(), SMIME_AUTH_TYPE);

        } catch (MessagingException | IOException e) {
            // Unreadable headers or content count as "not a KIM message" instead of raising an
            // error.
            return false;
        }
    }

    public static Optional<MimeMessage> extractInnerSMIME(MimeMessage message) {
        try {
            // Only the first embedded message/rfc822 part is examined; further parts are ignored
            // even if they would match.
            List<MimePart> payload = MimeUtils.getContent(message, "message/rfc822");
            if (CollectionUtils.isNotEmpty(payload)) {
                MimePart mimePart = payload.get(0);
                MimeMessage potentialSMIME = MimeUtils.createSessionlessMessage(mimePart.getDataHandler().getInputStream());
                if (isTypeOf(potentialSMIME)) {
                    return Optional.of(potentialSMIME);
                }
            }
        } catch (MessagingException | IOException e) {
            return Optional.empty();
        }
        return Optional.empty();
    }

    public void foldHeaders() throws MessagingException {

        // The names are copied into a list first because setHeader below changes the header set
        // while the loop runs.
        List<String> headerNames = Collections.list(getAllHeaders()).stream().map(Header::getName).collect(Collectors.toList());
        for (String h : headerNames) {
            // X-KIM-Auth bleibt ungefaltet
            if ("X-KIM-Auth".equalsIgnoreCase(h)) {
                continue;
            }
            // The offset h.length() + 2 accounts for the "Name: " prefix on the first line.
            // getHeader with "," merges repeated headers into one value, and setHeader then
            // replaces all of them with that single folded header.
            String foldedHeader = MimeUtility.fold(h.length() + 2, getHeader(h, ","));
            setHeader(h, foldedHeader);
        }
    }

}
