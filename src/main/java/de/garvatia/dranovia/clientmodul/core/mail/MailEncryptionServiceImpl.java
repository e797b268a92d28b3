/*
 * Decrypts incoming encrypted mails through the Konnektor and judges the signature and integrity
 * of the decrypted content. decryptMessage finds the current user's Telematik ID in the directory
 * and has the Konnektor decrypt the payload for the recipient's certificate serial numbers. It
 * then parses the result into a MimeMessage. verifySignature takes a decrypted part, has the
 * Konnektor verify its embedded signed CMS, and lowers the result when recipient addresses or
 * headers of the inner original message differ from the outer message model. The private helpers
 * return empty, null or false results on parse failures instead of throwing.
 */
package de.garvatia.dranovia.clientmodul.core.mail;

import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.KonnektorService;
import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.VerificationFormat;
import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.VerificationResult;
import de.garvatia.dranovia.clientmodul.core.dto.KonnektorContext;
import de.garvatia.dranovia.clientmodul.core.exception.CMErrorKey;
import de.garvatia.dranovia.clientmodul.core.exception.KonnektorClientException;
import de.garvatia.dranovia.clientmodul.core.mail.model.Message;
import de.garvatia.dranovia.clientmodul.core.mail.util.CMSUtils;
import de.garvatia.dranovia.clientmodul.core.mail.util.MimeUtils;
import de.garvatia.dranovia.clientmodul.core.mail.verification.VerificationResolver;
import de.garvatia.dranovia.clientmodul.core.vzd.DirectoryService;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.activation.DataSource;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimePart;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.AuthEnvelopedData;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class MailEncryptionServiceImpl implements MailEncryptionService<Message> {

    private static final Logger LOG = LoggerFactory.getLogger(MailEncryptionServiceImpl.class);

    @Inject
    private KonnektorService konnektor;

    @Inject
    private VerificationResolver verifyResolver;

    @Inject
    private DirectoryService directoryService;

    @Override
    public VerificationResult verifySignature(KonnektorContext ctx, MimePart decryptMessage,
                                              AuthEnvelopedData encryptedCMS, Message msgModel) {

        // One result object is created up front and passed through every branch, so each catch
        // block can still set a format on it and return it.
        var preInitializedVerificationResult = new VerificationResult();
        try {
            Optional<CMSSignedData> extractSignedCMS = CMSUtils.extractSignedCMS(decryptMessage.getDataHandler().getDataSource());
            // Both checks are needed, because a signed container may exist whose first signer has
            // no signature bytes. Either case ends as MISSING_SIGNATURE.
            if (extractSignedCMS.isPresent() && containsSignature(extractSignedCMS)) {
                var cmsSignedData = extractSignedCMS.get();

                LogTool.logOperation(LogTool.LogSeverity.INFO, "Signatur wurde erfolgreich extrahiert");
                byte[] encoded = cmsSignedData.getEncoded();

                // The Konnektor fills in the verification outcome; the instance it returns
                // replaces the pre-initialized one from here on.
                preInitializedVerificationResult = konnektor.verify(ctx, encoded, preInitializedVerificationResult);

                // The checks run in order and each overwrites validFormat. A corrupt inner message
                // or a header mismatch therefore hides an earlier recipient-mail mismatch, and any
                // of them replaces the Konnektor's verdict.
                if (!CMSUtils.matchingRecipientMails(cmsSignedData, encryptedCMS)) {
                    LogTool.logOperation(LogTool.LogSeverity.INFO, "Das recipient-emails Attribut wurde manipuliert.");
                    preInitializedVerificationResult.setValidFormat(VerificationFormat.MANIPULATED_RECIPIENTS_MAIL);
                }

                // An inner message that cannot be parsed into a model is reported as corrupt.
                Message originalMessage = extractOriginalMessage(decryptMessage);
                if (originalMessage == null) {
                    preInitializedVerificationResult.setValidFormat(VerificationFormat.CORRUPT);
                } else if (!hasMatchingHeaders(originalMessage, msgModel)) {
                    LogTool.logOperation(LogTool.LogSeverity.INFO, "Die Header der Nachricht wurden manipuliert.");

                    preInitializedVerificationResult.setValidFormat(VerificationFormat.MANIPULATED_HEADERS);
                }

                // Algorithm names come from the first signer only; further signers in the
                // container do not affect these fields.
                var finder = new DefaultAlgorithmNameFinder();
                SignerInformation info = IterableUtils.first(cmsSignedData.getSignerInfos().getSigners());
                preInitializedVerificationResult.setDigestAlgorithm(finder.getAlgorithmName(info.getDigestAlgorithmID()));
                preInitializedVerificationResult
                        .setEncryptionAlgorithm(finder.getAlgorithmName(new ASN1ObjectIdentifier(info.getEncryptionAlgOID())));

                LogTool.logOperation(LogTool.LogSeverity.INFO, "Ergebnis der Signaturprüfung: {}",
                        preInitializedVerificationResult.getValidFormat());

            } else {
                preInitializedVerificationResult.setValidFormat(VerificationFormat.MISSING_SIGNATURE);
                LogTool.logOperation(LogTool.LogSeverity.INFO, "Die Nachricht enthält keine Signatur");
            }
        } catch (KonnektorClientException ex) {
            LOG.warn("extract failed", ex);
            // Only a failed Konnektor operation becomes UNKNOWN_KONNEKTOR_ERROR; every other
            // Konnektor client error is treated as a corrupt message.
            if (CMErrorKey.KONNEKTOR_OPERATION_FAILED.equals(ex.getCmErrorKey())) {
                preInitializedVerificationResult.setValidFormat(VerificationFormat.UNKNOWN_KONNEKTOR_ERROR);
            } else {
                preInitializedVerificationResult.setValidFormat(VerificationFormat.CORRUPT);
            }
        } catch (IOException | MessagingException ex) {
            LOG.warn("extract failed", ex);

            // if the message is invalid set it to corrupt
            preInitializedVerificationResult.setValidFormat(VerificationFormat.CORRUPT);
        }

        // Returned in every handled case, so signature and parsing problems come back as a result,
        // not an exception; other unchecked exceptions still propagate.
        return preInitializedVerificationResult;
    }

    @Override
    public MimeMessage decryptMessage(KonnektorContext ctx, byte[] encrypted, AuthEnvelopedData encryptedCMS, String recipient,
                                      String currentUser) {

        LogTool.logOperation(LogTool.LogSeverity.INFO, "CMS Container wurde erfolgreich extrahiert");

        try {
            // The user's address is lowercased before the directory lookup. A missing entry raises
            // IllegalStateException, which the generic catch below turns into
            // KONNEKTOR_OPERATION_FAILED with that text appended.
            String telematikId = directoryService.findTelematikIdForEmail(StringUtils.lowerCase(currentUser))
                    .orElseThrow(() -> new IllegalStateException("Telematik ID not found for user: " + currentUser));
            // The serial numbers read from the CMS for this recipient are passed with the
            // Telematik ID, together selecting what the Konnektor decrypts with.
            byte[] decrypt = konnektor.decrypt(ctx, encrypted, CMSUtils.getSerialNumbers(encryptedCMS, recipient), telematikId);
            // isNotEmpty is false for null and for a zero-length array; both fall through to the
            // generic failure thrown at the end.
            if (ArrayUtils.isNotEmpty(decrypt)) {
                return MimeUtils.createSessionlessMessage(new ByteArrayInputStream(decrypt));
            } else {
                LOG.info("decrypting the message was not possible");
            }

        } catch (KonnektorClientException ex) {
            // Rethrown unchanged so its own error key survives instead of being rewrapped as
            // KONNEKTOR_OPERATION_FAILED.
            throw ex;
        } catch (Exception e) {
            LOG.error("decrypting message failed", e);
            throw new KonnektorClientException(CMErrorKey.KONNEKTOR_OPERATION_FAILED, "Entschlüsselung fehlgeschlagen: " + e.getMessage());
        }
        throw new KonnektorClientException(CMErrorKey.KONNEKTOR_OPERATION_FAILED, "Entschlüsselung fehlgeschlagen");
    }

    private InputStream extractOriginalMessageInputStream(MimePart decryptMessage) {
        try {
            // Walks from the signed content of the decrypted part to its message/rfc822 parts and
            // takes the first of them as the original mail.
            var extractSignedContent = CMSUtils.extractSignedContent(decryptMessage);

            if (extractSignedContent != null) {

                var originalContent = MimeUtils.getContent(extractSignedContent, "message/rfc822");

                if (CollectionUtils.isNotEmpty(originalContent)) {
                    return IterableUtils.first(originalContent).getInputStream();
                }
            }
        } catch (MessagingException | IOException | CMSException e) {
            LOG.warn("message format not valid", e);
        }
        // Never returns null. Absent content or a parse failure gives an empty stream, and the
        // parser in extractOriginalMessage decides whether to accept it.
        return new ByteArrayInputStream(new byte[0]);
    }

    private boolean containsSignature(Optional<CMSSignedData> cms) {
        // Only the first signer is inspected; a null at any step of the chain ends in false.
        return cms.map(CMSSignedData::getSignerInfos).map(SignerInformationStore::getSigners).map(IterableUtils::first)
                .map(SignerInformation::getSignature).map(ArrayUtils::isNotEmpty).orElse(false);
    }

    private boolean hasMatchingHeaders(Message originalMsg, Message msgModel) {
        try {
            // Address lists are compared as multisets: order is ignored but counts matter, so To
            // [a, b] equals [b, a] while [a, a] differs from [a]. A MessagingException while
            // reading counts as a mismatch.
            return CollectionUtils.isEqualCollection(Arrays.asList(originalMsg.getTo()), Arrays.asList(msgModel.getTo()))
                    && CollectionUtils.isEqualCollection(Arrays.asList(originalMsg.getCc()), Arrays.asList(msgModel.getCc()))
                    && CollectionUtils.isEqualCollection(Arrays.asList(originalMsg.getReplyTo()), Arrays.asList(msgModel.getReplyTo()))
                    && CollectionUtils.isEqualCollection(Arrays.asList(originalMsg.getFrom()), Arrays.asList(msgModel.getFrom()))
                    && Objects.equals(originalMsg.getHeader("Sender"), msgModel.getHeader("Sender"));
        } catch (MessagingException e) {
            LOG.warn("message could not be parsed", e);
            return false;
        }
    }

    private Message extractOriginalMessage(MimePart decryptMessage) {

        // The stream, never null, is closed after parsing, and the model wraps a session-less
        // MimeMessage.
        try (InputStream stream = extractOriginalMessageInputStream(decryptMessage)) {
            return new Message(MimeUtils.createSessionlessMessage(stream));
        } catch (MessagingException | IOException e) {
            LOG.warn("message format not valid", e);
        }
        // null tells verifySignature that the inner message is corrupt.
        return null;
    }

    private byte[] extractEncrypted(Message msgModel) {
        try {
            // Qualifies only when there is exactly one attachment, the text type is null and
            // exactly one application/pkcs7-mime part exists. Anything else, or a read error,
            // gives an empty array.
            if (msgModel.getAttachmentCount() == 1 && msgModel.getTextType() == null
                    && msgModel.getAttachmentByMimeType("application/pkcs7-mime").size() == 1) {
                DataSource encryptedPart = IterableUtils.first(msgModel.getAttachmentByMimeType("application/pkcs7-mime"));
                return IOUtils.toByteArray(encryptedPart.getInputStream());
            }

        } catch (IOException e) {
            LOG.warn("encrypted part could not be read", e);
        }
        return new byte[0];
    }

}
