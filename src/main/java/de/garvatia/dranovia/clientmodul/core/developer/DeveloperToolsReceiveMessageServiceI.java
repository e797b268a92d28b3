/*
 * Save hooks for a received message and its derived data (encrypted bytes, JSON, decrypted and
 * result messages), plus logging a message without its body to a path.
 */
package de.garvatia.dranovia.clientmodul.core.developer;

import jakarta.mail.internet.MimeMessage;

public interface DeveloperToolsReceiveMessageServiceI {

    void saveMailserverMessage(MimeMessage srcMessage);
    void saveKasDataEncrypted(MimeMessage srcMessage, byte[] contentBytes);
    void saveKasJson(MimeMessage srcMessage, String contentString);
    void saveKimDecryptedMessage(MimeMessage decryptedMessage);
    void saveResultMessage(MimeMessage decryptedMessage);
    void logEmailWithoutBody(String filePath, MimeMessage message);
}
