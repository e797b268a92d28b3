package de.garvatia.dranovia.clientmodul.core.crypto;

import de.garvatia.dranovia.clientmodul.core.exception.AttachmentIntegrityException;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public interface EncryptionAttachmentService {

    /**
     * Interface fields are implicitly public static final, so every implementation shares this one
     * array.
     */
    byte[] SEED = "MCGSEA".getBytes(StandardCharsets.UTF_8);

    /**
     * Encrypts unencrypted data
     *
     * @param plainData the data to encrypt
     * @return the encrypted content with its encryption key
     */
    AuthenticatedCipherText encrypt(byte[] plainData);

    /**
     * Encrypts a whole MimeMessage; reading it can fail with IOException or MessagingException.
     */
    AuthenticatedCipherText encrypt(MimeMessage message) throws IOException, MessagingException;

    byte[] decrypt(String encryptKey, byte[] cipherData);

    /**
     * calculates HASH of byte[], and compares with given one
     */
    void validateAttachmentIntegrity(byte[] attachment, String hashOfAttachment) throws AttachmentIntegrityException;
}
