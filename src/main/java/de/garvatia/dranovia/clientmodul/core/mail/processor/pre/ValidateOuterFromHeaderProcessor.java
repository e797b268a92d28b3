/*
 * Validates the From header of the outer message and replaces the message with a DSN error mail on
 * failure. FromHeaderValidationUtils.validate returns null for a valid header, or an error text
 * that goes into the body. On failure, process reuses or creates the shared "refId" and overwrites
 * "integrityCheckResult" with FAILED_FROM_HEADER_VALIDATION; this later makes
 * XKimAuthHeaderProcessor.isAcceptable decline. The error mail carries codes 4014 and X4012.
 */
package de.garvatia.dranovia.clientmodul.core.mail.processor.pre;

import de.garvatia.dranovia.clientmodul.core.config.CoreConfigurationService;
import de.garvatia.dranovia.clientmodul.core.mail.BaseMailHandler;
import de.garvatia.dranovia.clientmodul.core.mail.MailMessageBundle;
import de.garvatia.dranovia.clientmodul.core.mail.ReceiveMessagePreProcessor;
import de.garvatia.dranovia.clientmodul.core.mail.dsn.ErrorMailService;
import de.garvatia.dranovia.clientmodul.core.mail.model.Message;
import de.garvatia.dranovia.clientmodul.core.mail.model.MessageProcessorParameter;
import de.garvatia.dranovia.clientmodul.core.mail.model.ProcessorPriority;
import de.garvatia.dranovia.clientmodul.core.mail.model.header.KimMailErrorCode;
import de.garvatia.dranovia.clientmodul.core.mail.util.FromHeaderValidationUtils;
import de.garvatia.dranovia.clientmodul.core.mail.util.MimeUtils;
import de.garvatia.dranovia.clientmodul.core.mail.verification.IntegrityCheckResult;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.mail.internet.MimeMessage;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prüfe den From-Header der äußeren Mail.
 */
@ApplicationScoped
@ProcessorPriority(priority = 1)
public class ValidateOuterFromHeaderProcessor extends ReceiveMessagePreProcessor<Message> {

    private static final Logger LOG = LoggerFactory.getLogger(ValidateOuterFromHeaderProcessor.class);

    @Inject
    private CoreConfigurationService configurationService;
    @Inject
    private MailMessageBundle msgBundle;
    @Inject
    private ErrorMailService errorMailService;


    /**
     * Prüfe den From-Header der äußeren Mail.
     *
     * @param input                message
     * @param parameters parameters
     * @return input message or error message
     * @throws BaseMailHandler.MailProcessorException `wraps any exceptions this class handle`
     */
    @Override
    public Message process(final Message input, final MessageProcessorParameter parameters) throws BaseMailHandler.MailProcessorException {
        try {
            // The original message is used only as the base of the DSN; validation runs on the
            // input converted to a MimeMessage.
            MimeMessage origMsg = parameters.getParameter("originalMsg", MimeMessage.class);
            final MimeMessage mimeMessage = input.toMimeMessage();
            final String validationError = FromHeaderValidationUtils.validate(mimeMessage, configurationService, msgBundle);
            if (validationError == null) {
                return input;
            }

            LogTool.logOperation(LogTool.LogSeverity.ERROR, "FROM-Header-Validierung der äußeren Mail fehlgeschlagen");
            LOG.warn("FROM-Header-Validierung der äußeren Mail fehlgeschlagen");
            // A refId already set by an earlier processor is kept, so all processors report under
            // one ID.
            String refId = parameters.getParameter("refId", String.class);
            if (StringUtils.isBlank(refId)) {
                refId = MimeUtils.generateIntegrityCheckRefId();
            }
            parameters.setParameter("refId", refId);
            // Replaces any earlier results array instead of appending to it.
            parameters.setParameter("integrityCheckResult", new IntegrityCheckResult[]{IntegrityCheckResult.FAILED_FROM_HEADER_VALIDATION});

            Message errorMessage = new Message(
                    errorMailService.createReceivingDsnMessage(
                            origMsg,
                            msgBundle.errorFromHeaderValidationTitle(),
                            FromHeaderValidationUtils.buildErrorBody(validationError, refId, msgBundle),
                            KimMailErrorCode.CODE_4014,
                            KimMailErrorCode.CODE_X4012)
            );
            // The header reports CORRUPT, while the parameter above keeps the more specific
            // FAILED_FROM_HEADER_VALIDATION for later processors.
            errorMessage.addHeader("X-KIM-IntegrityCheckResult", IntegrityCheckResult.CORRUPT.getCode());
            errorMessage.setHeader("X-KIM-IntegrityCheckRefID", refId);
            return errorMessage;
        } catch (Exception e) {
            // Validation errors never reach this point, because they return an error mail; only
            // exceptions thrown during processing are wrapped here.
            throw new BaseMailHandler.MailProcessorException(e);
        }
    }

    /**
     * Check for the needed parameters
     *
     * @param message                message
     * @param parameters parameters
     * @return true if acceptable
     */
    @Override
    public boolean isAcceptable(final Message message, final MessageProcessorParameter parameters) {
        // Only the original message is needed, because it is the base of the DSN.
        return parameters.hasParameter("originalMsg");
    }
}
