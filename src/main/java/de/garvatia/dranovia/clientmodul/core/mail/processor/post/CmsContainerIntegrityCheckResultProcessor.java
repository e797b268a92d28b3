/*
 * Turns the decryption and integrity-check parameters of a received message into X-KIM headers.
 * When a CMS integrity failure is present, it replaces the message with a receiving DSN built by
 * ErrorMailService. process reads decryptionResult, integrityCheckResult, refId,
 * verificationReport and originalMsg from the parameters and sorts the integrity results into
 * those to report. It then either decorates the input or builds the error message with
 * attachments. buildIntegrityCheckBody and buildDetailMessageMap assemble the notification text,
 * and addIntegrityCheckHeaders writes one header per reported result code. isAcceptable lets
 * process run when any integrity result exists or decryption succeeded.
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
import de.garvatia.dranovia.clientmodul.core.mail.util.MimeUtils;
import de.garvatia.dranovia.clientmodul.core.mail.verification.DecryptionResult;
import de.garvatia.dranovia.clientmodul.core.mail.verification.IntegrityCheckResult;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

@ApplicationScoped
@ProcessorPriority(priority = 22)
public class CmsContainerIntegrityCheckResultProcessor extends ReceiveMessagePostProcessor<Message> {

    /**
     * Separates single body lines; paragraphs in the body use a literal double newline instead.
     */
    public static final String LINE_BREAK = "\n";
    @Inject
    private MailMessageBundle msgBundle;
    @Inject
    private CoreConfigurationService configurationService;
    @Inject
    private ErrorMailService errorMailService;

    @Override
    public Message process(Message input, MessageProcessorParameter parameters) throws BaseMailHandler.MailProcessorException {
        try {
            final String decryptionResult = parameters.getParameter("decryptionResult", String.class);

            // set custom decryption-result header
            if (DecryptionResult.KIM_DECRYPTION_RESULT_SUCCESS.getCode().equals(decryptionResult)) {
                LogTool.logOperation(LogTool.LogSeverity.INFO, "Füge Decryption-Result Header hinzu");
                // Only the success code is written as a header; any other or missing decryption
                // result leaves the message without X-KIM-DecryptionResult.
                input.setHeader("X-KIM-DecryptionResult", decryptionResult);
            }

            // set custom integrityCheckResult header
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Prüfe Integritätscheck-Result");
            final IntegrityCheckResult[] integrityCheckResults = parameters
                    .getParameter("integrityCheckResult",
                            IntegrityCheckResult[].class);

            // Stays the input unless the CMS-failure branch replaces it with the error message.
            // The header steps further down apply to whichever message is finally returned.
            Message messageToReturn = input;

            // A missing array is treated as an empty list, so the later contains and stream calls
            // need no null checks.
            List<IntegrityCheckResult> allIntegrityCheckResults = integrityCheckResults == null
                    ? Collections.emptyList()
                    : Arrays.asList(integrityCheckResults);

            // Anything other than VALID and the two header-validation failures counts as a CMS
            // failure.
            List<IntegrityCheckResult> cmsIntegrityCheckFailures = allIntegrityCheckResults.stream()
                    .filter(this::isCmsIntegrityFailure)
                    .toList();

            List<IntegrityCheckResult> cmsIntegrityCheckResultsToReport;

            // Worked cases: [VALID, CORRUPT] reports [CORRUPT]; [VALID,
            // FAILED_FROM_HEADER_VALIDATION] reports nothing; [VALID] reports [VALID]; [VALID,
            // VALID] has size 2 and reports nothing; an empty list reports nothing.
            if (!cmsIntegrityCheckFailures.isEmpty()) {
                // If any CMS integrity failures are present, report only those
                cmsIntegrityCheckResultsToReport = cmsIntegrityCheckFailures;
            } else if (allIntegrityCheckResults.contains(IntegrityCheckResult.FAILED_X_KIM_AUTH_VALIDATION)
                    || allIntegrityCheckResults.contains(IntegrityCheckResult.FAILED_FROM_HEADER_VALIDATION)) {
                // do not report integrity-check results when a failure occurred which is neither CMS nor S/MIME
                cmsIntegrityCheckResultsToReport = Collections.emptyList();
            } else if (allIntegrityCheckResults.size() == 1 && allIntegrityCheckResults.contains(IntegrityCheckResult.VALID)) {
                // If none of the above, report the VALID result only if that's the single result
                cmsIntegrityCheckResultsToReport = allIntegrityCheckResults;
            } else {
                // Default case: report nothing
                cmsIntegrityCheckResultsToReport = Collections.emptyList();
            }

            String refId = parameters.getParameter("refId", String.class);
            // A missing or blank refId is replaced by a generated one. The returned message
            // therefore always gets a non-blank reference for its header and attachment names.
            if (refId == null || refId.isBlank()) {
                refId = MimeUtils.generateIntegrityCheckRefId();
            }
            // Only CMS failures produce an error message. X-KIM-Auth or From-header failures alone
            // leave the input message in place.
            if (!cmsIntegrityCheckFailures.isEmpty()) {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, msgBundle.errorKimMailIntegrityCheckTitle());
                LogTool.logOperation(LogTool.LogSeverity.INFO, "Erzeuge Fehlernachricht aufgrund von Integritätsprüfungsfehler");

                // The report is optional. Whether it is present decides both its attachment and
                // the matching line in the body text.
                byte[] reportXml = parameters.getParameter(
                        "verificationReport", byte[].class);

                boolean attachOriginalMail = configurationService.isSendMailInCaseOfSignatureError();
                List<KimMailErrorCode> errorCodes = new ArrayList<>();
                // X4012 is always included. 4014 is added for corrupt or manipulated headers, and
                // 4015 for signature, certificate path, connector, OCSP or recipient manipulation
                // failures, so both can appear together.
                errorCodes.add(KimMailErrorCode.CODE_X4012);
                if (cmsIntegrityCheckFailures.contains(IntegrityCheckResult.CORRUPT)
                        || cmsIntegrityCheckFailures.contains(IntegrityCheckResult.MANIPULATED_HEADERS)) {
                    errorCodes.add(KimMailErrorCode.CODE_4014);
                }
                if (cmsIntegrityCheckFailures.contains(IntegrityCheckResult.MISSING_SIGNATURE)
                        || cmsIntegrityCheckFailures.contains(IntegrityCheckResult.INVALID_SIGNATURE)
                        || cmsIntegrityCheckFailures.contains(IntegrityCheckResult.INVALID_CERTIFICATE_PATH)
                        || cmsIntegrityCheckFailures.contains(IntegrityCheckResult.UNKNOWN_KONNEKTOR_ERROR)
                        || cmsIntegrityCheckFailures.contains(IntegrityCheckResult.UNKNOWN_OCSP)
                        || cmsIntegrityCheckFailures.contains(IntegrityCheckResult.MANIPULATED_RECIPIENTS_MAIL)) {
                    errorCodes.add(KimMailErrorCode.CODE_4015);
                }

                // In this branch the list to report equals cmsIntegrityCheckFailures, so the body
                // lists exactly the CMS failures.
                messageToReturn = new Message(errorMailService.createReceivingDsnMessage(
                        parameters.getParameter("originalMsg", MimeMessage.class),
                        msgBundle.integrityCheckSubject(),
                        buildIntegrityCheckBody(cmsIntegrityCheckResultsToReport, refId, reportXml != null, attachOriginalMail),
                        errorCodes.toArray(new KimMailErrorCode[0])));
                // Carries the decrypted message's inner headers over to the new error message,
                // which otherwise would not have them.
                MimeUtils.copyInnerMailHeadersToErrorMessage(messageToReturn, input.toMimeMessage());

                // The verification report is attached before the original mail; both attachments
                // are named using the same refId cited in the body.
                if (reportXml != null) {
                    LogTool.logOperation(LogTool.LogSeverity.INFO, "Hänge VerificationReport an Fehlernachricht an");
                    messageToReturn.addAttachment(MimeUtils.createVerificationReportAttachmentPart(reportXml, refId));
                }
                if (attachOriginalMail) {
                    LogTool.logOperation(LogTool.LogSeverity.INFO, "Hänge entschlüsselte Original-Mail gemäß sendMailInCaseOfSignatureError-Konfiguration an");
                    messageToReturn.addAttachment(MimeUtils.createInnerMailAttachmentPart(input, refId));
                }
            }
            // Result headers go onto messageToReturn, which is the error message in the failure
            // case and the input otherwise.
            if (!cmsIntegrityCheckResultsToReport.isEmpty()) {
                addIntegrityCheckHeaders(messageToReturn, cmsIntegrityCheckResultsToReport);
            }
            // Writes the reference header only when it is absent or holds a different value.
            if (messageToReturn.getHeader("X-KIM-IntegrityCheckRefID") == null
                    || !messageToReturn.getHeader("X-KIM-IntegrityCheckRefID").equals(refId)) {
                messageToReturn.setHeader("X-KIM-IntegrityCheckRefID", refId);
            }
            return messageToReturn;
        } catch (Exception e) {
            throw new BaseMailHandler.MailProcessorException(e);
        }
    }

    /**
     * Builds the body in a fixed order: intro, one "- " line per result, an attachments section
     * only when something is attached, and then the footer. A result without a map entry falls
     * back to the integrityCheckNotSupported text.
     */
    private String buildIntegrityCheckBody(List<IntegrityCheckResult> failures,
                                           String refId,
                                           boolean hasVerificationReport,
                                           boolean hasOriginalMail) {
        // The map is rebuilt on each call. Its suppliers fetch the bundle text only for results
        // that are actually listed.
        final Map<IntegrityCheckResult, Supplier<String>> detailMessages = buildDetailMessageMap();

        final StringBuilder body = new StringBuilder(msgBundle.errorKimMailIntegrityCheckIntro());
        for (final IntegrityCheckResult failure : failures) {
            final String detail = detailMessages
                    .getOrDefault(failure, msgBundle::integrityCheckNotSupported)
                    .get();
            body.append(LINE_BREAK).append("- ").append(detail);
        }

        // The attachments header and disclaimer appear only when at least one attachment is
        // mentioned. With neither attachment, the body goes straight from the list to the footer.
        if (hasVerificationReport || hasOriginalMail) {
            body.append("\n\n").append(msgBundle.errorKimMailIntegrityCheckAttachmentsHeader());
            if (hasVerificationReport) {
                body.append(LINE_BREAK).append(msgBundle.errorKimMailIntegrityCheckAttachmentsReport(refId));
            }
            if (hasOriginalMail) {
                body.append(LINE_BREAK).append(msgBundle.errorKimMailIntegrityCheckAttachmentsMail(refId));
            }
            body.append(LINE_BREAK).append(msgBundle.errorKimMailIntegrityCheckAttachmentsDisclaimer(refId));
        }

        body.append("\n\n")
                .append(msgBundle.errorKimMailIntegrityCheckFooter());
        return body.toString();
    }

    private Map<IntegrityCheckResult, Supplier<String>> buildDetailMessageMap() {
        // Holds one entry for each failure type with a dedicated detail text; VALID and the two
        // header-validation results have no entry.
        final Map<IntegrityCheckResult, Supplier<String>> map = new EnumMap<>(IntegrityCheckResult.class);
        map.put(IntegrityCheckResult.CORRUPT, msgBundle::integrityCheckCorrupt);
        map.put(IntegrityCheckResult.MISSING_SIGNATURE, msgBundle::integrityCheckMissingSignature);
        map.put(IntegrityCheckResult.INVALID_SIGNATURE, msgBundle::integrityCheckInvalidSignature);
        map.put(IntegrityCheckResult.INVALID_CERTIFICATE_PATH, msgBundle::integrityCheckInvalidCertificatePath);
        map.put(IntegrityCheckResult.UNKNOWN_KONNEKTOR_ERROR, msgBundle::integrityCheckUnknownKonnektorError);
        map.put(IntegrityCheckResult.UNKNOWN_OCSP, msgBundle::integrityCheckUnknownOCSP);
        map.put(IntegrityCheckResult.MANIPULATED_HEADERS, msgBundle::integrityCheckManipulatedHeaders);
        map.put(IntegrityCheckResult.MANIPULATED_RECIPIENTS_MAIL, msgBundle::integrityCheckManipulatedRecipientsMail);
        return map;
    }

    private void addIntegrityCheckHeaders(Message message, List<IntegrityCheckResult> integrityCheckResultsToReport) {
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Füge Header hinzu: {}", "X-KIM-IntegrityCheckResult");
        // Uses addHeader, so each code becomes its own header line: [CORRUPT, INVALID_SIGNATURE]
        // yields two X-KIM-IntegrityCheckResult headers.
        integrityCheckResultsToReport.stream()
                .map(IntegrityCheckResult::getCode)
                .forEach(code -> message.addHeader("X-KIM-IntegrityCheckResult", code));
    }

    @Override
    public boolean isAcceptable(Message input, MessageProcessorParameter parameters) {
        // An empty or missing integrity array combined with a non-success decryption result skips
        // this processor entirely.
        return integrityCheckResultAvailable(parameters) || isDecryptionResultValid(parameters);
    }

    private boolean isDecryptionResultValid(MessageProcessorParameter parameters) {
        return DecryptionResult.KIM_DECRYPTION_RESULT_SUCCESS.getCode().equals(
                parameters.getParameter("decryptionResult", String.class));
    }

    private boolean integrityCheckResultAvailable(MessageProcessorParameter parameters) {
        final IntegrityCheckResult[] integrityCheckResults = parameters
                .getParameter("integrityCheckResult", IntegrityCheckResult[].class);
        // An empty array counts as unavailable here, although process would accept it and report
        // nothing.
        return integrityCheckResults != null && integrityCheckResults.length > 0; //NOSONAR
    }

    private boolean isCmsIntegrityFailure(IntegrityCheckResult result) {
        // This rule must match the header-validation cases checked in process, or the same results
        // would be reported in two branches.
        return result != IntegrityCheckResult.VALID &&
                result != IntegrityCheckResult.FAILED_X_KIM_AUTH_VALIDATION && result != IntegrityCheckResult.FAILED_FROM_HEADER_VALIDATION;
    }
}
