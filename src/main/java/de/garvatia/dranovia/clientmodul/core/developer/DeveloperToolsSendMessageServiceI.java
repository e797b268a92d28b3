/*
 * Save hooks for an outgoing message and its derived data (raw bytes, JSON, unencrypted and
 * encrypted forms), plus logging a message without its body to a path.
 */
package de.garvatia.dranovia.clientmodul.core.developer;

import jakarta.mail.internet.MimeMessage;

public interface DeveloperToolsSendMessageServiceI {

    void saveIncomingMessage(MimeMessage message);
    void saveKasData(MimeMessage message, byte[] data);
    void saveKasJson(MimeMessage message, String contentString);
    void saveKimUnencryptedMessage(MimeMessage message);
    void saveKimEncryptedMessage(MimeMessage message);
    void logEmailWithoutBody(String filePath, MimeMessage message);
}
