/*
 * Checks the received outer message before further processing and returns either the input
 * unchanged or a DSN error message built from the original message. process runs its checks in a
 * fixed order: the KIM version stated in the message headers, the recipient's KIM version from the
 * directory entry of the logged-in user, the announced X-KIM-KAS-Size against the configured KIM 1
 * size limit, and finally the S/MIME KIM format. The first failing check returns its error mail,
 * and the remaining checks do not run. isAcceptable requires a KIM MIME profile and the
 * "originalMsg" parameter.
 */
package de.garvatia.dranovia.clientmodul.core.mail.processor.pre;

import de.garvatia.dranovia.clientmodul.core.config.CoreConfigurationService;
import de.garvatia.dranovia.clientmodul.core.mail.BaseMailHandler;
import de.garvatia.dranovia.clientmodul.core.mail.LoginContext;
import de.garvatia.dranovia.clientmodul.core.mail.MailMessageBundle;
import de.garvatia.dranovia.clientmodul.core.mail.ReceiveMessagePreProcessor;
import de.garvatia.dranovia.clientmodul.core.mail.SMimeKimMessage;
import de.garvatia.dranovia.clientmodul.core.mail.dsn.ErrorMailService;
import de.garvatia.dranovia.clientmodul.core.mail.model.Message;
import de.garvatia.dranovia.clientmodul.core.mail.model.MessageProcessorParameter;
import de.garvatia.dranovia.clientmodul.core.mail.model.ProcessorPriority;
import de.garvatia.dranovia.clientmodul.core.mail.model.VzdEntryInfo;
import de.garvatia.dranovia.clientmodul.core.mail.model.header.KimMailErrorCode;
import de.garvatia.dranovia.clientmodul.core.mail.model.header.KimVersion;
import de.garvatia.dranovia.clientmodul.core.mail.verification.DecryptionResult;
import de.garvatia.dranovia.clientmodul.core.vzd.DirectoryService;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.mail.internet.MimeMessage;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Überprüfe, ob die KIM-Nachricht ordnungsgemäß ist.
 */
@ApplicationScoped
@ProcessorPriority(priority = 0)
public class CheckOuterMessageProcessor extends ReceiveMessagePreProcessor<Message> {

    private static final Logger LOG = LoggerFactory.getLogger(CheckOuterMessageProcessor.class);

    @Inject
    private MailMessageBundle msgBundle;
    @Inject
    private DirectoryService directoryService;
    @Inject
    private CoreConfigurationService coreConfigurationService;
    @Inject
    private ErrorMailService errorMailService;

    /**
     * Überprüfe, ob die KIM-Nachricht ordnungsgemäß ist.
     *
     * @param input                message
     * @param parameters parameters
     * @return input message or error message
     * @throws BaseMailHandler.MailProcessorException `wraps any exceptions this class handle`
     */
    @Override
    public Message process(final Message input, final MessageProcessorParameter parameters) throws BaseMailHandler.MailProcessorException {
        final MimeMessage origMsg = parameters.getParameter("originalMsg", MimeMessage.class);
        try {
            // An unsupported version in the mail's own headers is reported with CODE_4008, and the
            // reason text quotes the header value.
            if (KimVersion.NOT_SUPPORTED.equals(input.getKimVersion())) {
                String reason = msgBundle.errorKimVersionMismatchMessage(input.getKimVersionFromHeader());
                LogTool.logOperation(LogTool.LogSeverity.ERROR, reason);
                return new Message(errorMailService.createReceivingDsnMessage(origMsg, msgBundle.errorKimVersionMismatchTitle(),
                        reason, KimMailErrorCode.CODE_4008));
            }

            // Recipient KIM version.
            final LoginContext ctx = parameters.getParameter("ctx", LoginContext.class);
            // The recipient is looked up by the login username, so the size check below depends on
            // the recipient's directory entry, not on the sender.
            final VzdEntryInfo vzdEntryInfo = directoryService.findVzdEntryByEmailAddress(ctx.getUsername());
            final KimVersion version = vzdEntryInfo.getKimVersion();
            if (KimVersion.NOT_SUPPORTED.equals(version)) {
                String reason = msgBundle.errorKimVersionMismatchMessage(version.toString());
                // For the recipient case, the reason text uses version.toString(), while the
                // operational log names the username.
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Die KIM-Version im VZD für Empfänger {} wird vom Clientmodul nicht unterstützt", ctx.getUsername());
                return new Message(errorMailService.createReceivingDsnMessage(origMsg, msgBundle.errorKimVersionMismatchTitle(),
                        reason, KimMailErrorCode.CODE_4008));
            }

            // Rejects only when all three conditions hold. A non-numeric X-KIM-KAS-Size value
            // makes Long.parseLong throw NumberFormatException, which is caught below and wrapped.
            // Example: an announced size above getMaxMailSizeKim1 for a recipient without
            // large-mail support gives CODE_4018.
            if (input.hasHeader("X-KIM-KAS-Size")
                    && Long.parseLong(input.getHeader("X-KIM-KAS-Size")) > coreConfigurationService.getMaxMailSizeKim1()
                    && !canReceiveLargeEmails(version)) {
                return new Message(errorMailService.createReceivingDsnMessage(origMsg, msgBundle.errorReceiveLargeMailNotAllowedTitle(),
                        msgBundle.errorReceiveLargeMailNotAllowedMessage(), KimMailErrorCode.CODE_4018));
            }

            // A message that is not an S/MIME KIM message gets CODE_4010. The
            // X-KIM-DecryptionResult header on the error mail carries the wrong-format code.
            if (!SMimeKimMessage.isTypeOf(input.toMimeMessage())) {
                final Message failedMessage = new Message(errorMailService.createReceivingDsnMessage(origMsg,
                        msgBundle.errorFailedDecryptionTitle(),
                        msgBundle.errorFailedDecryptionWrongFormatMessage(),
                        KimMailErrorCode.CODE_4010));
                failedMessage.setHeader("X-KIM-DecryptionResult", DecryptionResult.KIM_DECRYPTION_RESULT_WRONG_FORMAT.getCode());
                return failedMessage;
            }

            return input;
        } catch (Exception e) {
            // The full stack trace goes to the application log, and only a short message naming
            // this class goes to the operational log.
            LOG.error(ExceptionUtils.getStackTrace(e));
            LogTool.logOperation(LogTool.LogSeverity.ERROR, String.format("Unexpected error while processing. [%s]", this.getClass().getSimpleName()));
            throw new BaseMailHandler.MailProcessorException(e);
        }
    }

    /**
     * Both conditions must hold: a plus version that fails the comparison with KIM_VERSION1_5
     * still cannot receive large mails.
     */
    private boolean canReceiveLargeEmails(KimVersion version) {
        return KimVersion.KIM_VERSION1_5.compareToVersion(version) <= 0 && version.isPlus();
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
        // Without a KIM MIME profile, the processor is skipped and the message is not rejected;
        // the skip is logged at INFO level.
        if (message.isKimMimeProfilBlank()) {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Im E-Mail Header wurde keine KOM-LE Version gefunden.");
            return false;
        }
        return parameters.hasParameter("originalMsg");
    }
}
