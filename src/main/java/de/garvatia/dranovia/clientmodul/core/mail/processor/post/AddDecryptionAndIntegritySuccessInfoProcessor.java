/*
 * Flags a received message as multipart when the pipeline parameters report either a successful
 * decryption code under "decryptionResult" or a VALID entry in the "integrityCheckResult" array.
 * The handler calls isAcceptable to decide whether process runs. process only sets the flag on the
 * same Message and returns it.
 */
package de.garvatia.dranovia.clientmodul.core.mail.processor.post;

import de.garvatia.dranovia.clientmodul.core.mail.BaseMailHandler;
import de.garvatia.dranovia.clientmodul.core.mail.MailMessageBundle;
import de.garvatia.dranovia.clientmodul.core.mail.ReceiveMessagePostProcessor;
import de.garvatia.dranovia.clientmodul.core.mail.model.Message;
import de.garvatia.dranovia.clientmodul.core.mail.model.MessageProcessorParameter;
import de.garvatia.dranovia.clientmodul.core.mail.model.ProcessorPriority;
import de.garvatia.dranovia.clientmodul.core.mail.verification.DecryptionResult;
import de.garvatia.dranovia.clientmodul.core.mail.verification.IntegrityCheckResult;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Marks the message as multipart when decryption or integrity verification of the original message was
 * successful.
 */
@ApplicationScoped
@ProcessorPriority(priority= 42)
public class AddDecryptionAndIntegritySuccessInfoProcessor extends ReceiveMessagePostProcessor<Message> {
    private static final Logger LOG = LoggerFactory.getLogger(AddDecryptionAndIntegritySuccessInfoProcessor.class);

    @Inject
    private MailMessageBundle msgBundle;


    @Override
    public Message process(Message input, MessageProcessorParameter parameters) throws BaseMailHandler.MailProcessorException {
        try {
            // Any exception from the flag setter is rethrown as MailProcessorException, so the
            // handler sees one failure type.
            input.setMessageIsMultipartTrue();
            return input;
        } catch (Exception e) {
            throw new BaseMailHandler.MailProcessorException(e);
        }
    }

    @Override
    public boolean isAcceptable(Message input, MessageProcessorParameter parameters) {
        // Either condition alone is enough. A message whose integrity results contain no VALID
        // entry is still accepted when decryption succeeded.
        return isIntegrityCheckResultValid(parameters) || isDecryptionResultValid(parameters);
    }

    private boolean isDecryptionResultValid(MessageProcessorParameter parameters) {
        // Calling equals on the constant's code means a missing decryptionResult parameter (null)
        // simply yields false.
        return DecryptionResult.KIM_DECRYPTION_RESULT_SUCCESS.getCode().equals(
                parameters.getParameter("decryptionResult", String.class));
    }

    private boolean isIntegrityCheckResultValid(MessageProcessorParameter parameters) {
        var integrityCheckResults = parameters.getParameter("integrityCheckResult",
                IntegrityCheckResult[].class);
        // A missing array gives false. Otherwise one VALID entry among failures is enough: for
        // example [CORRUPT, VALID] is accepted.
        return integrityCheckResults != null //NOSONAR
                && Arrays.stream(integrityCheckResults).anyMatch(result -> result == IntegrityCheckResult.VALID);
    }
}
