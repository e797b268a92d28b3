package de.garvatia.dranovia.clientmodul.core.mail.dsn;

import de.garvatia.dranovia.clientmodul.core.mail.model.header.KimMailErrorCode;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

/**
 * Builds DSN mails for the sending direction and the receiving direction.
 */
public interface ErrorMailService {

    /**
     * Erzeugt eine Delivery Status Notification (DSN).
     *
     * @param mailFromUser Der Sender
     * @param subject      Der Betreff
     * @param text         Der Text
     * @param errorCodes   Die Fehlercodes
     * @return Eine Error E-Mail
     * @throws MessagingException Fehler beim Erzeugen der Nachricht
     */
    MimeMessage createSendingDsnMessage(String mailFromUser, String subject, String text, KimMailErrorCode... errorCodes) throws MessagingException;

    /**
     * The varargs errorCodes may be empty. Unlike the sending variant, this one declares no checked
     * MessagingException.
     */
    MimeMessage createReceivingDsnMessage(MimeMessage message, String subject, String text, KimMailErrorCode... errorCodes);
}
