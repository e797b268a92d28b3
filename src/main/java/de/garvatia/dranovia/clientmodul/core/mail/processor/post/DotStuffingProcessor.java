/*
 * Applies dot stuffing to the whole message through MimeUtils.doDotStuffing. It runs only when the
 * parameter "decryptionResult" equals the success code. If the conversion throws IOException or
 * MessagingException, the failure is logged and the input is returned unchanged, so processing
 * continues.
 */
package de.garvatia.dranovia.clientmodul.core.mail.processor.post;

import de.garvatia.dranovia.clientmodul.core.mail.BaseMailHandler;
import de.garvatia.dranovia.clientmodul.core.mail.ReceiveMessagePostProcessor;
import de.garvatia.dranovia.clientmodul.core.mail.model.Message;
import de.garvatia.dranovia.clientmodul.core.mail.model.MessageProcessorParameter;
import de.garvatia.dranovia.clientmodul.core.mail.model.ProcessorPriority;
import de.garvatia.dranovia.clientmodul.core.mail.util.MimeUtils;
import de.garvatia.dranovia.clientmodul.core.mail.verification.DecryptionResult;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link Message} processor for add missing dots in the input. It is only executed when the decryption is ok.
 *
 */
@ApplicationScoped
@ProcessorPriority(priority = 900)
public class DotStuffingProcessor extends ReceiveMessagePostProcessor<Message> {
    private static final Logger LOG = LoggerFactory.getLogger(DotStuffingProcessor.class);

    @Override
    public Message process(Message input, MessageProcessorParameter parameters) throws BaseMailHandler.MailProcessorException {
        try {
            // Apply dot stuffing to the mail content
        	MimeMessage mimeMessage = MimeUtils.doDotStuffing(input.toMimeMessage());
        	// The stuffed MimeMessage is converted back to the model, and that new object replaces
        	// the input.
        	return MimeUtils.toMessageModel(mimeMessage);
        } catch (IOException | MessagingException e) {
            LOG.warn("Could not add dots", e );
            LogTool.logOperation(LogTool.LogSeverity.INFO, "DotStuffing konnte nicht durchgeführt werden");
        }
        return input;
    }

    @Override
    public boolean isAcceptable(Message message, MessageProcessorParameter parameters) {
        // The constant's code is the receiver of equals, so a missing "decryptionResult" parameter
        // simply yields false.
        return DecryptionResult.KIM_DECRYPTION_RESULT_SUCCESS.getCode()
        		.equals(parameters.getParameter("decryptionResult", String.class));
    }
}
