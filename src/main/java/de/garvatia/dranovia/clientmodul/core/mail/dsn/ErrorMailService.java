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
     * @param sender    Der Sender
     * @param recipient Der Empfänger
     * @param messageId Die Message-ID
     * @param errorCode Der Fehlercode
     * @return Eine Error E-Mail
     * @throws MessagingException Fehler beim Erzeugen der Nachricht
     */
    MimeMessage createSendingDsnMessage(String sender, String recipient, String messageId, KimMailErrorCode... errorCode) throws MessagingException;

    /**
     * The varargs errorCode may be empty. Unlike the sending variant, this one declares no checked
     * MessagingException.
     */
    MimeMessage createReceivingDsnMessage(MimeMessage message, String sender, String recipient, KimMailErrorCode... errorCode);
}
