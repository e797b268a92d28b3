/*
 * Validates the From header of the inner received message and, on failure, replaces the message
 * with a notice carrying error codes 4014 and X4012. FromHeaderValidationUtils returns null for a
 * valid header, and the input then passes through unchanged. Otherwise it returns an error text,
 * which goes into the notice body along with a reference ID. On failure the parameters are also
 * changed: a KAS attachment URL is dropped, and refId and integrityCheckResult are set.
 */
package de.garvatia.dranovia.clientmodul.core.mail.processor.post;

import de.garvatia.dranovia.clientmodul.core.config.CoreConfigurationService;
import de.garvatia.dranovia.clientmodul.core.mail.BaseMailHandler;
import de.garvatia.dranovia.clientmodul.core.mail.MailMessageBundle;
import de.garvatia.dranovia.clientmodul.core.mail.ReceiveMessagePostProcessor;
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

@ApplicationScoped
@ProcessorPriority(priority = 11)
public class ValidateInnerFromHeaderProcessor extends ReceiveMessagePostProcessor<Message> {

    private static final Logger LOG = LoggerFactory.getLogger(ValidateInnerFromHeaderProcessor.class);

    @Inject
    private CoreConfigurationService configurationService;

    @Inject
    private MailMessageBundle msgBundle;

    @Inject
    private ErrorMailService errorMailService;

    @Override
    public Message process(Message input, MessageProcessorParameter parameters) throws BaseMailHandler.MailProcessorException {

        try {
            MimeMessage mimeMessage = input.toMimeMessage();
            MimeMessage origMsg = parameters.getParameter("originalMsg", MimeMessage.class);
            // Whether this is a KAS mail is read before attachmentUrl may be removed below, so the
            // later attach decision still sees the original state.
            boolean isKasMail = parameters.hasParameter("attachmentUrl");

            String validationError = FromHeaderValidationUtils.validate(mimeMessage, configurationService, msgBundle);
            if (validationError == null) {
                return input;
            }

            LogTool.logOperation(LogTool.LogSeverity.ERROR, "FROM-Header-Validierung der inneren Mail fehlgeschlagen");
            LOG.warn("FROM-Header-Validierung der inneren Mail fehlgeschlagen");

            if (isKasMail) {
                parameters.getParameterMap().remove("attachmentUrl");
                LOG.info("KAS-Download wird verhindert, da FROM-Header ungültig ist");
            }

            // attach the original mail only for mails without KAS attachment
            boolean isIntegrityCheckMail = !isKasMail;

            // An existing refId is reused; a null or whitespace-only value gets a newly generated
            // one, and either way the value is written back to the parameters.
            String refId = parameters.getParameter("refId", String.class);
            if (StringUtils.isBlank(refId)) {
                refId = MimeUtils.generateIntegrityCheckRefId();
            }

            parameters.setParameter("refId", refId);
            parameters.setParameter("integrityCheckResult",
                    new IntegrityCheckResult[]{IntegrityCheckResult.FAILED_FROM_HEADER_VALIDATION});

            // The original inner mail is attached only for non-KAS mails and only when the
            // signature-error setting is on; a KAS mail never gets it, whatever the setting.
            boolean attachOriginalMail = isIntegrityCheckMail && configurationService.isSendMailInCaseOfSignatureError();

            Message errorMessage = new Message(errorMailService.createReceivingDsnMessage(
                    origMsg,
                    msgBundle.errorFromHeaderValidationTitle(),
                    FromHeaderValidationUtils.buildErrorBody(validationError, refId, msgBundle),
                    new KimMailErrorCode[]{KimMailErrorCode.CODE_4014, KimMailErrorCode.CODE_X4012}));
            // The integrity header gets the CORRUPT code, and the reference ID header matches the
            // refId stored in the parameters.
            errorMessage.addHeader("X-KIM-IntegrityCheckResult", IntegrityCheckResult.CORRUPT.getCode());
            errorMessage.setHeader("X-KIM-IntegrityCheckRefID", refId);

            if (attachOriginalMail) {
                // The attachment is built from the inner input message, not from originalMsg.
                errorMessage.addAttachment(MimeUtils.createInnerMailAttachmentPart(input, refId));
            }

            return errorMessage;

        } catch (Exception e) {
            throw new BaseMailHandler.MailProcessorException(e);
        }
    }

    @Override
    public boolean isAcceptable(Message input, MessageProcessorParameter parameters) {
        // Requires originalMsg, because the notice is built from it.
        return parameters.hasParameter("originalMsg");
    }
}
