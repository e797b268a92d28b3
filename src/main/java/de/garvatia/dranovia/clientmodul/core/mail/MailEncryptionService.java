package de.garvatia.dranovia.clientmodul.core.mail;

import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.VerificationResult;
import de.garvatia.dranovia.clientmodul.core.dto.KonnektorContext;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimePart;

import org.bouncycastle.asn1.cms.AuthEnvelopedData;

/**
 * Interface für den Mail-Encryption Service
 * @param <T> Typ des Report-Empfängers
 */
public interface MailEncryptionService<T> {
    /**
     * The implementation picks the report receiver type T.
     */
    VerificationResult verifySignature(KonnektorContext konnektorContext, MimePart mimeEnvelope, AuthEnvelopedData authenticatedEncrypted, T reportReceiver);
    /**
     * The recipient and currentUser are passed separately from konnektorContext.
     */
    MimeMessage decryptMessage(KonnektorContext konnektorContext, byte[] encryptedMessage, AuthEnvelopedData encryptedCms, String recipient, String currentUser);
}
