/*
 * Application-scoped send-message service in which every method has an empty body,
 * logEmailWithoutBody included. Saving incoming, unencrypted, encrypted or kas data messages
 * therefore records nothing and never throws, whatever the arguments are, null included.
 */
package de.garvatia.dranovia.clientmodul.core.developer;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.mail.internet.MimeMessage;

@ApplicationScoped
public class DeveloperToolsSendMessageServiceDummy implements DeveloperToolsSendMessageServiceI {
    @Override
    public void saveIncomingMessage(MimeMessage inMessage) {
    }

    @Override
    public void saveKasData(MimeMessage inMessage, byte[] kasData) {
    }

    @Override
    public void saveKasJson(MimeMessage inMessage, String kasJson) {
    }

    @Override
    public void saveKimUnencryptedMessage(MimeMessage unencryptedMessage) {
    }

    @Override
    public void saveKimEncryptedMessage(MimeMessage encryptedMessage) {
    }

    public void logEmailWithoutBody(String logFileName, MimeMessage mimeMessage) {
    }
}
