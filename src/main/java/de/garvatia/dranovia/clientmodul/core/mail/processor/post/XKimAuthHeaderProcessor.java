/*
 * Checks the X-KIM-Auth headers of a received, decrypted mail and turns a failed check into an
 * error notification. process collects the unfolded header values of the outer original message
 * and of the inner message, and takes the single From address of the inner message. It calls the
 * verification service only when both header lists are non-empty, a sender and the decrypted
 * message exist, and that sender does not match the TelematikID of the signer certificate. Results
 * are appended to the shared "integrityCheckResult" parameter left by earlier processors, and
 * "refId" is reused or created there. isAcceptable declines once a From-header failure is recorded
 * or decryption did not succeed.
 */
package de.garvatia.dranovia.clientmodul.core.mail.processor.post;

import de.garvatia.dranovia.clientmodul.core.config.CoreConfigurationService;
import de.garvatia.dranovia.clientmodul.core.mail.BaseMailHandler;
import de.garvatia.dranovia.clientmodul.core.mail.LoginContext;
import de.garvatia.dranovia.clientmodul.core.mail.MailMessageBundle;
import de.garvatia.dranovia.clientmodul.core.mail.ReceiveMessagePostProcessor;
import de.garvatia.dranovia.clientmodul.core.mail.dsn.ErrorMailService;
import de.garvatia.dranovia.clientmodul.core.mail.model.Message;
import de.garvatia.dranovia.clientmodul.core.mail.model.MessageProcessorParameter;
import de.garvatia.dranovia.clientmodul.core.mail.model.ProcessorPriority;
import de.garvatia.dranovia.clientmodul.core.mail.model.XKimAuthVerificationResult;
import de.garvatia.dranovia.clientmodul.core.mail.model.header.KimMailErrorCode;
import de.garvatia.dranovia.clientmodul.core.mail.util.CMSUtils;
import de.garvatia.dranovia.clientmodul.core.mail.util.MimeUtils;
import de.garvatia.dranovia.clientmodul.core.mail.verification.DecryptionResult;
import de.garvatia.dranovia.clientmodul.core.mail.verification.IntegrityCheckResult;
import de.garvatia.dranovia.clientmodul.core.mail.verification.XKimAuthVerificationService;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.mail.Address;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bouncycastle.cms.CMSException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prüfe den X-KIM-Auth Header der äußeren und inneren Mail.
 *
 */
@ApplicationScoped
@ProcessorPriority(priority = 21)
public class XKimAuthHeaderProcessor extends ReceiveMessagePostProcessor<Message> {

    private static final Logger LOG = LoggerFactory.getLogger(XKimAuthHeaderProcessor.class);

    @Inject
    private MailMessageBundle msgBundle;
    @Inject
    private CoreConfigurationService configurationService;
    @Inject
    private ErrorMailService errorMailService;
    /**
     * Used twice: once to decide whether verification is needed, via the TelematikID match, and
     * once for the signature check itself.
     */
    @Inject
    private XKimAuthVerificationService xKimAuthVerificationService;

    /**
     * Prüfe den X-KIM-Auth Header der äußeren und inneren Mail.
     *
     * @param input      message
     * @param parameters parameters
     * @return input message or error message
     * @throws BaseMailHandler.MailProcessorException `wraps any exceptions this class handle`
     */
    @Override
    public Message process(final Message input, final MessageProcessorParameter parameters) throws BaseMailHandler.MailProcessorException {
        try {
            // Copied into a mutable list because getExistingIntegrityCheckResults returns either
            // an immutable empty list or a fixed-size Arrays.asList view, and the addAll below
            // would throw on either.
            List<IntegrityCheckResult> integrityCheckResultCodes = new ArrayList<>(getExistingIntegrityCheckResults(parameters));
            // Receives the KIM error codes reported by the verification service; it stays empty
            // when no verification runs.
            List<KimMailErrorCode> authErrorCodes = new ArrayList<>();

            // getOuterKimAuthHeaders returns an empty list when this parameter is missing, which
            // then disables verification.
            final MimeMessage origMsg = parameters.getParameter("originalMsg", MimeMessage.class);
            final List<String> outerKimAuthHeaders = getOuterKimAuthHeaders(origMsg);
            final List<String> innerKimAuthHeaders = getInnerKimAuthHeaders(input);
            // The sender is null unless the inner From header holds exactly one InternetAddress; a
            // null sender also disables verification.
            String sender = processSender(input);
            final MimeMessage decryptedMail = parameters.getParameter("decryptedMimeMessage", MimeMessage.class);
            // When no verification is needed, both lists keep their previous content, and only
            // earlier results can still lead to an error mail.
            if (checkIfXKimAuthHeaderVerificationNeeded(outerKimAuthHeaders, innerKimAuthHeaders, sender, decryptedMail)) {
                XKimAuthVerificationResult verificationResult = xKimAuthVerificationService.verifyXKimAuthSignature(
                        outerKimAuthHeaders,
                        innerKimAuthHeaders,
                        sender,
                        parameters.getParameter("ctx", LoginContext.class).getKonnektorContext()
                );
                // Verification results are appended after the existing results, so earlier entries
                // stay first in the array written back below.
                integrityCheckResultCodes.addAll(verificationResult.integrityCheckResults());
                authErrorCodes.addAll(verificationResult.errorCodes());
            }
            // Written back even when nothing was added, so later processors always see the
            // combined results, including those of earlier processors.
            parameters.setParameter("integrityCheckResult", integrityCheckResultCodes.toArray(new IntegrityCheckResult[0]));
            // Any FAILED_X_KIM_AUTH_VALIDATION entry triggers the error mail, whether it came from
            // an earlier processor or from this verification. Results of other kinds stay in the
            // parameter but are ignored here.
            List<IntegrityCheckResult> authFailures =
                    integrityCheckResultCodes.stream()
                                             .filter(result -> result == IntegrityCheckResult.FAILED_X_KIM_AUTH_VALIDATION)
                                             .toList();
            Message messageToReturn;
            if (!authFailures.isEmpty()) {
                // Reuses a refId set by an earlier processor, so the header, the body text and the
                // attachment names all share one ID. A new ID is generated only when the parameter
                // is null or blank.
                String refId = parameters.getParameter("refId", String.class);
                if (refId == null || refId.isBlank()) {
                    refId = MimeUtils.generateIntegrityCheckRefId();
                }
                parameters.setParameter("refId", refId);
                byte[] reportXml = parameters.getParameter("verificationReport", byte[].class);
                // An empty byte array counts as no report, which keeps both the attachment and its
                // paragraph in the body out of the mail.
                boolean hasVerificationReport = reportXml != null && reportXml.length > 0;
                // One configuration flag decides both whether the inner mail is attached and
                // whether the body mentions it.
                boolean attachOriginalMail = configurationService.isSendMailInCaseOfSignatureError();
                final List<KimMailErrorCode> errorCodes = new ArrayList<>();
                // CODE_X4012 always comes first, followed by the codes from the verification
                // service, without removing duplicates.
                errorCodes.add(KimMailErrorCode.CODE_X4012);
                errorCodes.addAll(authErrorCodes);
                // The DSN is built from the outer original message, and the inner headers are
                // copied onto it afterwards.
                messageToReturn = new Message(errorMailService.createReceivingDsnMessage(
                        parameters.getParameter("originalMsg", MimeMessage.class),
                        msgBundle.integrityCheckSubject(),
                        buildXKimAuthIntegrityCheckBody(authFailures, refId, hasVerificationReport, attachOriginalMail),
                        errorCodes.toArray(new KimMailErrorCode[0])
                ));
                MimeUtils.copyInnerMailHeadersToErrorMessage(messageToReturn, input.toMimeMessage());
                messageToReturn.setHeader("X-KIM-IntegrityCheckRefID", refId);
                // Adds one X-KIM-IntegrityCheckResult header per failure entry, so a failure
                // recorded twice produces two headers with the same code.
                authFailures.stream()
                            .map(IntegrityCheckResult::getCode)
                            .forEach(code -> messageToReturn.addHeader("X-KIM-IntegrityCheckResult", code));
                if (hasVerificationReport) {
                    messageToReturn.addAttachment(MimeUtils.createVerificationReportAttachmentPart(reportXml, refId));
                }
                if (attachOriginalMail) {
                    messageToReturn.addAttachment(MimeUtils.createInnerMailAttachmentPart(input, refId));
                }
            } else {
                // Without failures, the unchanged input continues down the chain.
                messageToReturn = input;
            }
            return messageToReturn;
        } catch (Exception e) {
            // Every exception is wrapped, including the MessagingException raised when the signer
            // certificate cannot be extracted.
            throw new BaseMailHandler.MailProcessorException(e);
        }
    }

    /**
     * Builds the body from an intro, one "- " line per failure, an optional attachments section
     * and a footer. Example: one failure with a report but no original mail gives intro, "\n- "
     * plus the invalid-auth text, a blank line, the attachments header, the report line, the
     * disclaimer, a blank line and the footer.
     */
    private String buildXKimAuthIntegrityCheckBody(
            List<IntegrityCheckResult> authFailures,
            String refId,
            boolean hasVerificationReport,
            boolean hasOriginalMail
    ) {
        StringBuilder body = new StringBuilder(msgBundle.errorKimMailIntegrityCheckIntro());
        authFailures.forEach(result -> body.append("\n- ").append(getDetailMessage(result)));
        if (hasVerificationReport || hasOriginalMail) {
            body.append("\n\n").append(msgBundle.errorKimMailIntegrityCheckAttachmentsHeader());
            if (hasVerificationReport) {
                body.append("\n").append(msgBundle.errorKimMailIntegrityCheckAttachmentsReport(refId));
            }
            if (hasOriginalMail) {
                body.append("\n").append(msgBundle.errorKimMailIntegrityCheckAttachmentsMail(refId));
            }
            body.append("\n").append(msgBundle.errorKimMailIntegrityCheckAttachmentsDisclaimer(refId));
        }
        body.append("\n\n").append(msgBundle.errorKimMailIntegrityCheckFooter());
        return body.toString();
    }

    /**
     * FAILED_X_KIM_AUTH_VALIDATION gets the invalid-auth text; every other result gets the
     * not-supported text.
     */
    private String getDetailMessage(IntegrityCheckResult result) {
        if (result == IntegrityCheckResult.FAILED_X_KIM_AUTH_VALIDATION) {
            return msgBundle.integrityCheckInvalidKimAuth();
        }
        return msgBundle.integrityCheckNotSupported();
    }

    /**
     * getHeader yields null when the header is absent, which is mapped to an empty list. Each
     * value is unfolded separately, in header order.
     */
    private List<String> getOuterKimAuthHeaders(MimeMessage origMsg) throws MessagingException {
        if (origMsg == null) {
            return Collections.emptyList();
        }
        var headers = origMsg.getHeader("X-KIM-Auth");
        if (headers == null) {
            return Collections.emptyList();
        }
        return Arrays.stream(headers).map(MimeUtils::unfoldJwtHeaderValue).collect(Collectors.toList());
    }

    /**
     * Header names are matched case-insensitively, and header order is kept.
     */
    private List<String> getInnerKimAuthHeaders(Message input) {
        return input.getHeaders().stream()
                    .filter(h -> "X-KIM-Auth".equalsIgnoreCase(h.getName()))
                    .map(h -> MimeUtils.unfoldJwtHeaderValue(h.getValue()))
                    .toList();
    }

    /**
     * Two From addresses, a missing From header or a non-InternetAddress entry all lead to null,
     * which is only logged at debug level.
     */
    private String processSender(Message input) throws MessagingException {
        Address[] fromAddresses = input.getFrom();
        if (fromAddresses != null && fromAddresses.length == 1 && fromAddresses[0] instanceof InternetAddress internetAddress) {
            return internetAddress.getAddress();
        }
        LOG.debug("X-KIM-Auth: From-Header der inneren Mail fehlt oder ist ungültig");

        return null;
    }

    /**
     * Verification needs all four inputs. A failure to extract the signer certificate is logged
     * and rethrown as MessagingException instead of being treated as "not needed".
     */
    private boolean checkIfXKimAuthHeaderVerificationNeeded(final List<String> outerKimAuthHeaders, final List<String> innerKimAuthHeaders, final String sender, final MimeMessage decryptedMail) throws MessagingException {
        LOG.debug("Prüfe, ob Header `X-KIM-Auth` ausgewertet werden muss.");
        if (outerKimAuthHeaders != null && !outerKimAuthHeaders.isEmpty()
                && innerKimAuthHeaders != null && !innerKimAuthHeaders.isEmpty()
                && (sender != null)
                && (decryptedMail != null)) {
            final X509Certificate signerCertificate;
            try {
                signerCertificate = CMSUtils.extractSignerCertificate(decryptedMail);
            } catch (CertificateException | IOException | CMSException e) {
                LOG.error("Fehler beim Extrahieren des Signierzertifikats für X-KIM-Auth-Verifikation", e);
                throw new MessagingException("Fehler beim Extrahieren des Signierzertifikats für X-KIM-Auth-Verifikation", e);
            }

            // Auswertung nur nötig, wenn der Absender nicht zur TelematikID des Signierzertifikats passt
            return !xKimAuthVerificationService.isTelematikIdMatchingCertificate(sender, signerCertificate);
        } else {
            LOG.debug("X-KIM-Auth: Überprüfen des X-KIM-Auth-Headers nicht erforderlich bzw. nicht möglich");
        }
        return false;
    }

    /**
     * The returned list is either immutable or a fixed-size view backed by the parameter's array,
     * so callers must copy it before adding entries.
     */
    private List<IntegrityCheckResult> getExistingIntegrityCheckResults(MessageProcessorParameter params) {
        IntegrityCheckResult[] existingResults = params.getParameter("integrityCheckResult", IntegrityCheckResult[].class);
        if (existingResults == null || existingResults.length == 0) {
            return java.util.Collections.emptyList();
        }
        return java.util.Arrays.asList(existingResults);
    }

    /**
     * Check for the needed parameters
     *
     * @param input      message
     * @param parameters parameters
     * @return true if acceptable
     */
    @Override
    public boolean isAcceptable(final Message input, final MessageProcessorParameter parameters) {
        // wenn von-Header nicht passt, wird X-KIM-Auth gar nicht geprüft
        if (getExistingIntegrityCheckResults(parameters).contains(IntegrityCheckResult.FAILED_FROM_HEADER_VALIDATION)) {
            // A result recorded by ValidateOuterFromHeaderProcessor makes this processor skip the
            // X-KIM-Auth check completely.
            return false;
        }

        // A missing "decryptionResult" parameter yields false, because equals with null is false.
        // The three other parameters are read in process.
        return DecryptionResult.KIM_DECRYPTION_RESULT_SUCCESS.getCode().equals(parameters.getParameter("decryptionResult", String.class))
                && parameters.hasParameter("originalMsg")
                && parameters.hasParameter("decryptedMimeMessage")
                && parameters.hasParameter("ctx");
    }
}
