/*
 * Application-scoped receive-message service in which every method has an empty body,
 * logEmailWithoutBody included. Saving mail-server, decrypted, result or kas data messages
 * therefore records nothing and never throws, whatever the arguments are, null included.
 */
package de.garvatia.dranovia.clientmodul.core.developer;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.mail.internet.MimeMessage;

@ApplicationScoped
public class DeveloperToolsReceiveMessageServiceDummy implements DeveloperToolsReceiveMessageServiceI {
    @Override
    public void saveMailserverMessage(MimeMessage inMessage) {
    }

    @Override
    public void saveKasDataEncrypted(MimeMessage inMessage, byte[] kasData) {
    }

    @Override
    public void saveKasJson(MimeMessage inMessage, String kasJson) {
    }

    @Override
    public void saveKimDecryptedMessage(MimeMessage inMessage) {
    }

    @Override
    public void saveResultMessage(MimeMessage responseMessage) {
    }

    public void logEmailWithoutBody(String logFilename, MimeMessage inMessage) {
    }
}
