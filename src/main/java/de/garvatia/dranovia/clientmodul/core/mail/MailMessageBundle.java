/*
 * Declares the localized texts for mail integrity results and mail error notices as a DeltaSpike
 * message bundle. Each method returns the text stored under the key in its template, resolved from
 * the mailmessages source, with any String arguments filled in by position. The integrity.check
 * entries describe signature-check outcomes without arguments. The error entries mostly pair a
 * title method with a message method per notice: sender-header validation, decryption, missing
 * certificates, version conflicts, attachment storage, account space, Telematik ID conflicts and
 * receive failures.
 */
package de.garvatia.dranovia.clientmodul.core.mail;

import org.apache.deltaspike.core.api.message.MessageBundle;
import org.apache.deltaspike.core.api.message.MessageContextConfig;
import org.apache.deltaspike.core.api.message.MessageTemplate;

/**
 * DeltaSpike provides the implementation at runtime, and messageSource names the bundle base name
 * in which every key below is looked up.
 */
@MessageBundle
@MessageContextConfig(messageSource = "mailmessages")
public interface MailMessageBundle {

    /**
     * Integrity-check texts take no arguments, so their wording is fixed per locale.
     */
    @MessageTemplate("{integrity.check.subject}")
    String integrityCheckSubject();

    @MessageTemplate("{integrity.check.corrupt}")
    String integrityCheckCorrupt();

    @MessageTemplate("{integrity.check.missing.signature}")
    String integrityCheckMissingSignature();

    @MessageTemplate("{integrity.check.invalid.signature}")
    String integrityCheckInvalidSignature();

    @MessageTemplate("{integrity.check.invalid.certificate.path}")
    String integrityCheckInvalidCertificatePath();

    @MessageTemplate("{integrity.check.unknown.konnektor.error}")
    String integrityCheckUnknownKonnektorError();

    @MessageTemplate("{integrity.check.unknown.ocsp}")
    String integrityCheckUnknownOCSP();

    @MessageTemplate("{integrity.check.manipulated.headers}")
    String integrityCheckManipulatedHeaders();

    @MessageTemplate("{integrity.check.manipulated.recipients.mail}")
    String integrityCheckManipulatedRecipientsMail();

    /**
     * Lookup goes by the template key, not the method name, so the method can be renamed freely,
     * while the key must match the bundle exactly as spelled.
     */
    @MessageTemplate("{integrity.check.nut.supported}")
    String integrityCheckNotSupported();

    @MessageTemplate("{integrity.check.invalid.kim.auth}")
    String integrityCheckInvalidKimAuth();

    /**
     * From-header validation shares one title, with one message per failure: repeated header,
     * several addresses, wrong domain and missing header.
     */
    @MessageTemplate("{error.from.header.validation.title}")
    String errorFromHeaderValidationTitle();

    @MessageTemplate("{error.from.header.validation.multiple.headers}")
    String errorFromHeaderValidationMultipleHeaders();

    @MessageTemplate("{error.from.header.validation.multiple.addresses}")
    String errorFromHeaderValidationMultipleAddresses();

    @MessageTemplate("{error.from.header.validation.invalid.domain}")
    String errorFromHeaderValidationInvalidDomain();

    @MessageTemplate("{error.from.header.validation.missing}")
    String errorFromHeaderValidationMissing();

    /**
     * Unlike the From-specific domain text, this one takes the name of the offending header as its
     * only argument.
     */
    @MessageTemplate("{error.header.validation.invalid.domain}")
    String errorHeaderValidationInvalidDomain(String headerName);

    /**
     * Decryption failures share one title; the three messages separate wrong format, missing key
     * and an unreachable Konnektor.
     */
    @MessageTemplate("{error.decrypt.failed.title}")
    String errorFailedDecryptionTitle();

    @MessageTemplate("{error.decrypt.failed.wrong_format.message}")
    String errorFailedDecryptionWrongFormatMessage();

    @MessageTemplate("{error.decrypt.failed.missing_key.message}")
    String errorMissingKeyMessage();

    @MessageTemplate("{error.decrypt.failed.unreachable.message}")
    String errorKonnektorUnreachableMessage();

    /**
     * The title alone already carries the sent date, passed as a preformatted String.
     */
    @MessageTemplate("{error.missingCert.title}")
    String errorMissingCertTitle(String sentDate);

    /**
     * Four values in order: sent date, subject, recipients with and recipients without
     * certificate, all preformatted as Strings.
     */
    @MessageTemplate("{error.missingCert.message}")
    String errorMissingCertMessage(String sentDate, String subject, String recipientsWithCert, String recipientsWithoutCert);

    /**
     * Only the message half of this pair takes an argument, the active version.
     */
    @MessageTemplate("{error.kim.version.mismatch.title}")
    String errorKimVersionMismatchTitle();

    @MessageTemplate("{error.kim.version.mismatch.message}")
    String errorKimVersionMismatchMessage(String activeVersion);

    /**
     * Both texts about a refused large mail take no arguments.
     */
    @MessageTemplate("{error.receive.large.mail.not.allowed.title}")
    String errorReceiveLargeMailNotAllowedTitle();

    @MessageTemplate("{error.receive.large.mail.not.allowed.message}")
    String errorReceiveLargeMailNotAllowedMessage();

    /**
     * The integrity-check texts from here to the footer are separate fragments; three of them take
     * a reference id and the rest none.
     */
    @MessageTemplate("{error.kim.mail.integrity.check.title}")
    String errorKimMailIntegrityCheckTitle();

    @MessageTemplate("{error.kim.mail.integrity.check.message}")
    String errorKimMailIntegrityCheckMessage();

    @MessageTemplate("{error.kim.mail.integrity.check.intro}")
    String errorKimMailIntegrityCheckIntro();

    @MessageTemplate("{error.kim.mail.integrity.check.attachments.header}")
    String errorKimMailIntegrityCheckAttachmentsHeader();

    @MessageTemplate("{error.kim.mail.integrity.check.attachments.hash}")
    String errorKimMailIntegrityCheckAttachmentsHashFails();

    /**
     * refId is the only argument of this fragment and of the mail and disclaimer fragments that
     * follow.
     */
    @MessageTemplate("{error.kim.mail.integrity.check.attachments.report}")
    String errorKimMailIntegrityCheckAttachmentsReport(String refId);

    @MessageTemplate("{error.kim.mail.integrity.check.attachments.mail}")
    String errorKimMailIntegrityCheckAttachmentsMail(String refId);

    @MessageTemplate("{error.kim.mail.integrity.check.attachments.disclaimer}")
    String errorKimMailIntegrityCheckAttachmentsDisclaimer(String refId);

    @MessageTemplate("{error.kim.mail.integrity.check.footer}")
    String errorKimMailIntegrityCheckFooter();

    /**
     * In the kas attachment texts, reading, too many requests and inconsistent download take the
     * mailbox name, adding takes four values, and size, decryption and validation take none.
     */
    @MessageTemplate("{error.kim.kas.attachment.read.title}")
    String errorKimKasAttachmentReadTitle();

    @MessageTemplate("{error.kim.kas.attachment.read.message}")
    String errorKimKasAttachmentReadMessage(String mailbox);

    @MessageTemplate("{error.kim.kas.attachment.add.title}")
    String errorKimKasAttachmentAddTitle();

    /**
     * Four values in order: sent date, subject, error code, error text; the error code travels as a
     * String.
     */
    @MessageTemplate("{error.kim.kas.attachment.add.connection.message}")
    String errorKimKasAttachmentAddMessage(String sentDate,String subject,String errorCode,String errorText);

    @MessageTemplate("{error.kim.kas.attachment.size.title}")
    String errorKimKasAttachmentSizeTitle();

    @MessageTemplate("{error.kim.kas.attachment.size.message}")
    String errorKimKasAttachmentSizeMessage();

    @MessageTemplate("{error.kim.kas.attachment.decrypt.title}")
    String errorKimKasAttachmentDecryptionTitle();

    @MessageTemplate("{error.kim.kas.attachment.decrypt.message}")
    String errorKimKasAttachmentDecryptionMessage();

    @MessageTemplate("{error.kim.kas.attachment.validation.title}")
    String errorKimKasAttachmentValidationTitle();

    @MessageTemplate("{error.kim.kas.attachment.validation.message}")
    String errorKimKasAttachmentValidationMessage();

    /**
     * The only kas entry with a message but no matching title method.
     */
    @MessageTemplate("{error.kim.kas.data.check}")
    String errorKimKasDataCheckMessage();

    /**
     * The key is spelled to_many_requests, and lookup needs it exactly so, whatever the method
     * name says.
     */
    @MessageTemplate("{error.kim.kas.attachment.to_many_requests_title}")
    String errorKimKasAttachmentTooManyRequestsTitle();

    @MessageTemplate("{error.kim.kas.attachment.to_many_requests_message}")
    String errorKimKasAttachmentTooManyRequestsMessage(String mailbox);

    @MessageTemplate("{error.kim.kas.attachment.konsistent_download_error_title}")
    String errorKimKasAttachmentKonsistentDownloadErrorTitle();

    @MessageTemplate("{error.kim.kas.attachment.konsistent_download_error_message}")
    String errorKimKasAttachmentKonsistentDownloadErrorMessage(String mailbox);

    /**
     * The sender-side version text takes sent date and subject, while on the receiver side the
     * title itself already takes the sent date.
     */
    @MessageTemplate("{error.kim.version.sender.title}")
    String errorKimVersionSenderTitle();

    @MessageTemplate("{error.kim.version.sender.message}")
    String errorKimVersionSenderMessage(String sentDate, String subject);

    @MessageTemplate("{error.kim.version.receiver.title}")
    String errorKimVersionReceiverTitle(String sentDate);

    /**
     * The recipients sent to come before those not sent to; swapping them swaps the roles in
     * the text.
     */
    @MessageTemplate("{error.kim.version.receiver.message}")
    String errorKimVersionReceiverMessage(String sentDate,
                                          String subject,
                                          String sentTo,
                                          String notSentTo);

    @MessageTemplate("{error.account.kas.space.exceeded.title}")
    String errorExceededSpaceOnKasTitle();

    /**
     * Sent date and subject arrive already formatted as Strings, followed by remainingSpaceMb.
     */
    @MessageTemplate("{error.account.kas.space.exceeded.message}")
    String errorExceededSpaceOnKasMessage(String sentDate, String subject, String remainingSpaceMb);

    /**
     * The title has no argument; the message follows the same sent-to and not-sent-to order as the
     * receiver version notice.
     */
    @MessageTemplate("{error.multiple.telematikId.title}")
    String errorMultipleTelematikIdTitle();

    /**
     * The recipients sent to and not sent to follow the sent date and subject; every call must
     * supply all four arguments.
     */
    @MessageTemplate("{error.multiple.telematikId.message}")
    String errorMultipleTelematikIdMessage(String sentDate, String subject, String sentTo, String notSentTo);

    /**
     * Unexpected receive errors use three entries: a title, a fixed code text and a message that
     * embeds the error text passed in.
     */
    @MessageTemplate("{error.kim.receive.unexpected.error.title}")
    String kimReceiveUnexpectedErrorTitle();

    @MessageTemplate("{error.kim.receive.unexpected.error.code}")
    String kimReceiveUnexpectedErrorCode();

    @MessageTemplate("{error.kim.receive.unexpected.error.message}")
    String kimReceiveUnexpectedErrorMessage(String errorMessage);

    /**
     * Certificate renewal failures likewise embed the caller's error message text in the message
     * only.
     */
    @MessageTemplate("{error.kim.renew.certificate.error.title}")
    String kimErrorRenewCertificateTitle();

    @MessageTemplate("{error.kim.renew.certificate.error.message}")
    String kimErrorRenewCertificateMessage(String errorMessage);

    /**
     * Each numbered check has its own title and message, none with arguments. The order x102,
     * x103, x101 in this interface has no effect on lookup.
     */
    @MessageTemplate("{error.kim.mail.av.check.x102.title}")
    String errorKimMailAvCheckX102Title();

    @MessageTemplate("{error.kim.mail.av.check.x102.message}")
    String errorKimMailAvCheckX102Message();

    @MessageTemplate("{error.kim.mail.av.check.x103.title}")
    String errorKimMailAvCheckX103Title();

    @MessageTemplate("{error.kim.mail.av.check.x103.message}")
    String errorKimMailAvCheckX103Message();

    @MessageTemplate("{error.kim.mail.av.check.x101.title}")
    String errorKimMailAvCheckX101Title();

    @MessageTemplate("{error.kim.mail.av.check.x101.message}")
    String errorKimMailAvCheckX101Message();
}
