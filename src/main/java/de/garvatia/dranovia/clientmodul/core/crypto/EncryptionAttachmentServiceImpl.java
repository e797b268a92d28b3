/*
 * Encrypts attachments or whole MIME messages with AES-GCM under a freshly generated key per call,
 * and checks content against a SHA-256 digest. encrypt returns the ciphertext together with its
 * key and stores the Base64 SHA-256 of the plaintext on the result. decrypt reverses this given
 * that key, and validateAttachmentIntegrity compares content against a stored digest. Encryption
 * and decryption failures are logged and rethrown as AttachmentEncryptException carrying only the
 * original message.
 */
package de.garvatia.dranovia.clientmodul.core.crypto;

import de.garvatia.dranovia.clientmodul.core.exception.AttachmentEncryptException;
import de.garvatia.dranovia.clientmodul.core.exception.AttachmentIntegrityException;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.lang3.StringUtils;

/**
 * Verantwortlich für Verschlüsselung und Integritätsprüfung von Dateianhänge.
 *
 */

@ApplicationScoped
public class EncryptionAttachmentServiceImpl implements EncryptionAttachmentService {

	/**
	 * Each call generates a new 256-bit key, so the key kept in the returned
	 * AuthenticatedCipherText is the only way to decrypt. No associated data is used, and the hash
	 * covers the plaintext, not the ciphertext.
	 */
	public AuthenticatedCipherText encrypt(byte[] plainData)  {
		try {
			String encryptionKey = AESGCM.generateEncryptionKey(SEED);
			AuthenticatedCipherText encrypt = AESGCM.encrypt(plainData, encryptionKey, null, SEED);
			encrypt.setSha256Hex(AESGCM.sha256Hex(plainData));
			return encrypt;
		} catch(Exception ex) {
			LogTool.logOperation(LogTool.LogSeverity.ERROR, "Anhang konnte nicht verschlüsselt werden.");
			throw new AttachmentEncryptException(ex.getMessage());
		}
	}

	@Override
	public byte[] decrypt(String encryptionKey, byte[] cipherText)  {
		try {
			// cipherText must start with the 12-byte IV that AESGCM.encrypt prepends. A wrong key
			// or altered bytes make the GCM tag check fail, which surfaces here as
			// AttachmentEncryptException.
			return AESGCM.decrypt(cipherText, encryptionKey, null);
		} catch(Exception ex) {
			LogTool.logOperation(LogTool.LogSeverity.ERROR, "Anhang konnte nicht entschlüsselt werden.");
			throw new AttachmentEncryptException(ex.getMessage());
		}
	}

	@Override
	public AuthenticatedCipherText encrypt(MimeMessage message) throws IOException, MessagingException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// Serializes the whole message, headers included, so the ciphertext and digest cover the
		// full MIME form.
		message.writeTo(outputStream);
		return encrypt(outputStream.toByteArray());
	}

	@Override
	public void validateAttachmentIntegrity(byte[] content, String sha256) throws AttachmentIntegrityException {
		try {
			// Both sides are Base64 SHA-256 strings. A null expected value never equals the
			// computed digest, so it always fails the check.
			if(!StringUtils.equals(sha256,AESGCM.sha256Hex(content))){
				LogTool.logOperation(LogTool.LogSeverity.ERROR, "Anhanggröße stimmt nicht mit dem SOLL-Wert überein.");

				throw new AttachmentIntegrityException(content);
			}
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}

	}

	
}
