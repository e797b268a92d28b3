/*
 * Runs after a message is received and checks the address headers of the inner message, passing
 * the message on unchanged when they are valid. On a validation failure it replaces the message
 * with an error message built by HeaderValidationUtils. For a message carrying an attachmentUrl
 * parameter, it first drops that parameter from the shared parameter map. isAcceptable restricts
 * it to runs that supply the originalMsg parameter, which feeds the error message.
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
import de.garvatia.dranovia.clientmodul.core.mail.util.HeaderValidationUtils;
import de.garvatia.dranovia.clientmodul.core.mail.util.MimeUtils;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validiert die Adress-Header der inneren KIM Nachricht.
 */
@ApplicationScoped
@ProcessorPriority(priority = 11)
public class ValidateAddressHeaderProcessor extends ReceiveMessagePostProcessor<Message> {

    private static final Logger LOG = LoggerFactory.getLogger(ValidateAddressHeaderProcessor.class);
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
            // Captured before validation, because the failure path removes this parameter and
            // later checks must still see the original state.
            boolean isKasMail = parameters.hasParameter("attachmentUrl");
            try {
                HeaderValidationUtils.validate(mimeMessage, configurationService, msgBundle);
                return input;

            } catch (HeaderValidationUtils.HeaderValidationException e) {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Adress-Header-Validierung der inneren Mail fehlgeschlagen");
                LOG.warn("Adress-Header-Validierung der inneren Mail fehlgeschlagen");

                if (isKasMail) {
                    // The parameter map is shared with later processing, so removing the entry
                    // here is what the log line below calls preventing the download.
                    parameters.getParameterMap().remove("attachmentUrl");
                    LOG.info("KAS-Download wird verhindert, da Adress-Header ungültig ist");
                }

                // The same refId goes into the error message and into the name or reference of the
                // optional inner-mail attachment, tying the two together.
                String refId = HeaderValidationUtils.applyFromHeaderFailure(parameters);
                Message errorMessage = HeaderValidationUtils.buildFromHeaderErrorMessage(
                        e.getMessage(), refId, origMsg, errorMailService, msgBundle);

                // The inner mail is attached only for mails without attachmentUrl, and only when
                // the configuration flag is set.
                if (!isKasMail && configurationService.isSendMailInCaseOfSignatureError()) {
                    errorMessage.addAttachment(MimeUtils.createInnerMailAttachmentPart(input, refId));
                }

                return errorMessage;
            }

        } catch (Exception e) {
            // Every failure, including toMimeMessage conversion errors, reaches the caller as a
            // MailProcessorException.
            throw new BaseMailHandler.MailProcessorException(e);
        }
    }

    @Override
    public boolean isAcceptable(Message input, MessageProcessorParameter parameters) {
        return parameters.hasParameter("originalMsg");
    }
}
