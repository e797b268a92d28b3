/*
 * Copies the Return-Path and Received headers from the original received MimeMessage (parameter
 * "originalMsg") onto the processed message. isAcceptable limits the processor to messages without
 * an error header and only when originalMsg is present. A MessagingException while copying is
 * logged, and the message is returned anyway instead of failing the pipeline.
 */
package de.garvatia.dranovia.clientmodul.core.mail.processor.post;

import de.garvatia.dranovia.clientmodul.core.mail.BaseMailHandler;
import de.garvatia.dranovia.clientmodul.core.mail.ReceiveMessagePostProcessor;
import de.garvatia.dranovia.clientmodul.core.mail.model.Message;
import de.garvatia.dranovia.clientmodul.core.mail.model.MessageProcessorParameter;
import de.garvatia.dranovia.clientmodul.core.mail.model.ProcessorPriority;
import de.garvatia.dranovia.clientmodul.core.mail.util.MimeUtils;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
@ProcessorPriority(priority = 1000)
public class CopyHeaderProcessor extends ReceiveMessagePostProcessor<Message> {
    private static final Logger LOG = LoggerFactory.getLogger(CopyHeaderProcessor.class);

    @Override
    public Message process(Message input, MessageProcessorParameter parameters) throws BaseMailHandler.MailProcessorException {
        // Read outside the try block; isAcceptable has already required this parameter to be
        // present.
        var originalMsg = parameters.getParameter("originalMsg", MimeMessage.class);
        try {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Kopiere Header: {}", "Return-Path");
            // Both copies share one try block, so a failure on Return-Path also skips the Received
            // headers.
            MimeUtils.copyHeaders(input, originalMsg, "Return-Path");
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Kopiere Header: {}", "Received");
            MimeUtils.copyHeaders(input, originalMsg, "Received");
        } catch (MessagingException e) {
            LOG.warn("Could not copy headers to decoded message", e);
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Header konnten nicht kopiert werden");
        }
        return input;
    }

    @Override
    public boolean isAcceptable(Message message, MessageProcessorParameter parameters) {
        // Messages carrying an error header are left untouched, whatever parameters are present.
        boolean isValid = !MimeUtils.hasErrorHeader(message);

        return isValid && parameters.hasParameter("originalMsg");
    }
}
