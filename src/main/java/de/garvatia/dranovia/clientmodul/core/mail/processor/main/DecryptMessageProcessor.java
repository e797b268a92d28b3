/*
 * Decrypts an incoming KIM message in the receive chain. isAcceptable admits a message only when
 * it has a KIM MIME profile and no error header, and when the originalMsg, ctx and sender
 * parameters are present; process then reads those parameters. process takes the pkcs7-mime
 * attachment, parses it as a CMS container, and has MailEncryptionService decrypt it and later
 * verify its signature through the Konnektor context. It then swaps the input for the inner rfc822
 * message. Results are shared through the MessageProcessorParameter map under
 * decryptedMimeMessage, decryptionResult, innerMessageSubject, integrityCheckResult and
 * verificationReport.
 */
package de.garvatia.dranovia.clientmodul.core.mail.processor.main;

import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.VerificationResult;
import de.garvatia.dranovia.clientmodul.core.exception.CMErrorKey;
import de.garvatia.dranovia.clientmodul.core.exception.DecryptionFailedException;
import de.garvatia.dranovia.clientmodul.core.exception.InvalidMessageException;
import de.garvatia.dranovia.clientmodul.core.exception.KonnektorClientException;
import de.garvatia.dranovia.clientmodul.core.mail.BaseMailHandler;
import de.garvatia.dranovia.clientmodul.core.mail.LoginContext;
import de.garvatia.dranovia.clientmodul.core.mail.MailEncryptionService;
import de.garvatia.dranovia.clientmodul.core.mail.MailMessageBundle;
import de.garvatia.dranovia.clientmodul.core.mail.ReceiveMessageMainProcessor;
import de.garvatia.dranovia.clientmodul.core.mail.dsn.ErrorMailService;
import de.garvatia.dranovia.clientmodul.core.mail.model.Message;
import de.garvatia.dranovia.clientmodul.core.mail.model.MessageProcessorParameter;
import de.garvatia.dranovia.clientmodul.core.mail.model.header.KimMailErrorCode;
import de.garvatia.dranovia.clientmodul.core.mail.util.CMSUtils;
import de.garvatia.dranovia.clientmodul.core.mail.util.MimeUtils;
import de.garvatia.dranovia.clientmodul.core.mail.verification.DecryptionResult;
import de.garvatia.dranovia.clientmodul.core.mail.verification.IntegrityCheckResult;
import de.garvatia.dranovia.clientmodul.core.mail.verification.VerificationResolver;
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
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.cms.AuthEnvelopedData;
import org.bouncycastle.cms.CMSException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main receive step. It decrypts the CMS container of a KIM message, replaces the message with the
 * inner signed message and stores decryption and signature results as parameters. Konnektor
 * failures become a DSN error message instead of an exception.
 */
@ApplicationScoped
public class DecryptMessageProcessor extends ReceiveMessageMainProcessor<Message> {

  private static final Logger LOG = LoggerFactory.getLogger(DecryptMessageProcessor.class);

  @Inject
  private MailMessageBundle msgBundle;

  @Inject
  private MailEncryptionService<Message> service;

  @Inject
  private VerificationResolver verifyResolver;

  @Inject
  private ErrorMailService errorMailService;

  /**
   * Returns the inner message on success. On a Konnektor or read failure it returns a DSN message.
   * Any other failure is thrown as MailProcessorException.
   */
  @Override
  public Message process(Message input, MessageProcessorParameter parameters) throws BaseMailHandler.MailProcessorException {
    try {
      // process does not null-check these three values itself; it relies on isAcceptable having
      // confirmed all three before it dereferences context.
      final MimeMessage origMsg = parameters.getParameter("originalMsg", MimeMessage.class);
      final LoginContext context = parameters.getParameter("ctx", LoginContext.class);
      final String sender = parameters.getParameter("sender", String.class);

      if (LOG.isDebugEnabled()) {
        LOG.debug("process message {}", input.getHeader("Message-Id"));
      }

      MimeMessage decryptMessage = null;
      try {

        //read encrypted payload from receiving message
        byte[] encrypted = extractEncrypted(input);

        LogTool.logOperation(LogTool.LogSeverity.INFO, "Extrahiere CMS Container");
        final Optional<AuthEnvelopedData> encryptedCMS = CMSUtils.extractEnvelopedCMS(encrypted);
        if (encryptedCMS.isEmpty()) {
          LogTool.logOperation(LogTool.LogSeverity.ERROR, "Es wurde kein CMS Container gefunden");
          // toErrorMessage maps CM_ENCRYPT_ERROR to the 4010 wrong-format DSN.
          throw new KonnektorClientException(CMErrorKey.CM_ENCRYPT_ERROR, "Es wurde kein CMS Container gefunden");
        }
        LogTool.logOperation(LogTool.LogSeverity.INFO, "CMS Container wurde erfolgreich extrahiert");

        LogTool.logOperation(LogTool.LogSeverity.INFO, "Nachricht wird entschlüsselt");
        CMSUtils.getSerialNumbers(encryptedCMS.get(), sender);
        decryptMessage = service.decryptMessage(context.getKonnektorContext(), encrypted, encryptedCMS.get(), sender, context.getUsername());
        // Stored before the inner message is extracted, so it is set even if that extraction
        // yields nothing.
        parameters.setParameter("decryptedMimeMessage", decryptMessage);

        LogTool.logOperation(LogTool.LogSeverity.INFO, "Die Nachricht wurde erfolgreich entschlüsselt");

        //Decryption was successful, extract message from decrypted payload to new Message
        try (InputStream stream = extractOriginalMessageInputStream(decryptMessage)) {
          // The whole inner message is buffered before parsing. An empty stream from
          // extractOriginalMessageInputStream is passed on as zero bytes, not as an error.
          final byte[] messageContent = IOUtils.toByteArray(stream);
          // Reassigning input is what makes the final return of process yield the inner message
          // rather than the encrypted one.
          input = new Message(MimeUtils.createSessionlessMessage(new ByteArrayInputStream(messageContent)));
          parameters.setParameter("decryptionResult", DecryptionResult.KIM_DECRYPTION_RESULT_SUCCESS.getCode());
          parameters.setParameter("innerMessageSubject", input.getHeader("Subject"));
          LogTool.logOperation(LogTool.LogSeverity.INFO, "Entschlüsselung erfolgreich abgeschlossen");
        }

        LogTool.logOperation(LogTool.LogSeverity.INFO, "Prüfe die Signatur");
        // Signature verification runs only after decryption succeeded and uses the decrypted
        // container plus the original received message.
        final VerificationResult result = service.verifySignature(context.getKonnektorContext(), decryptMessage, encryptedCMS.get(), MimeUtils.toMessageModel(origMsg));
        processSignatureVerificationResult(parameters, result);
      } catch (KonnektorClientException e) {
        LogTool.logOperation(LogTool.LogSeverity.ERROR, "Die Nachricht konnte nicht entschlüsselt werden");
        return toErrorMessage(sender, origMsg, e);
      } catch (IOException e) {
        return new Message(errorMailService.createReceivingDsnMessage(origMsg, msgBundle.errorFailedDecryptionTitle(),
          String.format(msgBundle.errorKonnektorUnreachableMessage(), sender),
          KimMailErrorCode.CODE_4011));
      }

    } catch (Exception e) {
      // Anything not handled inside is wrapped here, such as a failure while toErrorMessage builds
      // the DSN inside the catch block above.
      throw new BaseMailHandler.MailProcessorException(e);
    }

    return input;
  }

  @Override
  public boolean isAcceptable(Message message, MessageProcessorParameter parameters) {
    // Checked before any parameter lookup, so a message with a blank KIM MIME profile is rejected
    // at once.
    if (message.isKimMimeProfilBlank()) {
      return false;
    }

    final boolean isValid = !MimeUtils.hasErrorHeader(message);
    final MimeMessage origMsg = parameters.getParameter("originalMsg", MimeMessage.class);
    final LoginContext context = parameters.getParameter("ctx", LoginContext.class);
    final String sender = parameters.getParameter("sender", String.class);
    // All three parameters must be present because process uses them without further checks.
    return isValid && Objects.nonNull(origMsg) && Objects.nonNull(context) && Objects.nonNull(sender);
  }

  /**
   * Accepts only a message with exactly one attachment, no text body and exactly one
   * application/pkcs7-mime part.
   */
  private byte[] extractEncrypted(Message msgModel) {
    // The caller cannot tell a layout mismatch from a read failure; both return this empty array.
    byte[] returnValue = new byte[]{};
    try {
      LogTool.logOperation(LogTool.LogSeverity.INFO, "Lese verschlüsselte Nachricht aus KOM-LE-Nachricht");
      // For example, a mail with the pkcs7-mime attachment plus a text body, or with a second
      // attachment, fails this test and yields the empty array.
      if (msgModel.getAttachmentCount() == 1 && msgModel.getTextType() == null
        && msgModel.getAttachmentByMimeType("application/pkcs7-mime").size() == 1) {
        final DataSource encryptedPart = IterableUtils.first(msgModel.getAttachmentByMimeType("application/pkcs7-mime"));
        returnValue = IOUtils.toByteArray(encryptedPart.getInputStream());
      }
    } catch (IOException e) {
      LOG.warn("encrypted part could not be read", e);
      LogTool.logOperation(LogTool.LogSeverity.ERROR, "Verschlüsselte Nachricht konnte nicht gelesen werden");
    }

    return returnValue;
  }

  /**
   * Takes the first message/rfc822 part of the signed content. Never returns null: missing or
   * malformed content gives an empty stream.
   */
  private InputStream extractOriginalMessageInputStream(MimePart decryptMessage) {
    try {

      // A null signed content falls through to the empty stream below.
      final MimeMessage extractSignedContent = CMSUtils.extractSignedContent(decryptMessage);
      if (extractSignedContent != null) {
        final List<MimePart> originalContent = MimeUtils.getContent(extractSignedContent, "message/rfc822");
        if (CollectionUtils.isNotEmpty(originalContent)) {
          // Only the first message/rfc822 part is used; any further ones are ignored.
          return IterableUtils.first(originalContent).getInputStream();
        }
      }
    } catch (MessagingException | IOException | CMSException e) {
      LOG.warn("message format not valid", e);
    }

    return new ByteArrayInputStream(new byte[]{});
  }

  /**
   * Maps the Konnektor error to a DSN. A missing card gives 4009 (missing key). Wrong format or no
   * CMS container gives 4010. Everything else gives 4011 (Konnektor unavailable). Each DSN gets a
   * matching X-KIM-DecryptionResult header.
   */
  private Message toErrorMessage(final String acting, final MimeMessage message, final KonnektorClientException e) {
    try {
      final MimeMessage failedMessage;
      // Calling equals on the constant also handles a null error key, which then falls through to
      // the 4011 branch.
      if (CMErrorKey.KONNEKTOR_DECRYPT_CARD_NOT_AVAILABLE.equals(e.getCmErrorKey())) {
        failedMessage = errorMailService.createReceivingDsnMessage(message,
          msgBundle.errorFailedDecryptionTitle(), String.format(msgBundle.errorMissingKeyMessage(), acting), KimMailErrorCode.CODE_4009);
        failedMessage.setHeader("X-KIM-DecryptionResult", DecryptionResult.KIM_DECRYPTION_RESULT_MISSING_KEY.getCode());
      } else if (CMErrorKey.KONNEKTOR_DECRYPT_WRONG_FORMAT.equals(e.getCmErrorKey()) || CMErrorKey.CM_ENCRYPT_ERROR.equals(e.getCmErrorKey())) {
        failedMessage = errorMailService.createReceivingDsnMessage(message,
          msgBundle.errorFailedDecryptionTitle(), msgBundle.errorFailedDecryptionWrongFormatMessage(), KimMailErrorCode.CODE_4010);
        failedMessage.setHeader("X-KIM-DecryptionResult", DecryptionResult.KIM_DECRYPTION_RESULT_WRONG_FORMAT.getCode());
      } else {
        failedMessage = errorMailService.createReceivingDsnMessage(message, msgBundle.errorFailedDecryptionTitle(),
          String.format(msgBundle.errorKonnektorUnreachableMessage(), acting), KimMailErrorCode.CODE_4011);
        failedMessage.setHeader("X-KIM-DecryptionResult", DecryptionResult.KIM_DECRYPTION_RESULT_KONNEKTOR_UNAVAILABLE.getCode());
      }
      return new Message(failedMessage);
    } catch (Exception ex) {
        throw new InvalidMessageException("error message could not be created", ex);
    }
  }

  /**
   * An empty code list means the verification result could not be resolved and aborts processing.
   * The report XML is stored only for an invalid result that carries one.
   */
  private void processSignatureVerificationResult(final MessageProcessorParameter params,
                                                  final VerificationResult verified) {
    final List<IntegrityCheckResult> integrityCheckResultCodes = verifyResolver.resolveCodes(verified);
    // For example, if resolveCodes returns an empty list, no integrityCheckResult parameter is
    // stored before the exception.
    if (integrityCheckResultCodes.isEmpty()) {
      LogTool.logOperation(LogTool.LogSeverity.ERROR, "Signaturprüfung hat einen unbekannten Code geliefert: {}", verified.getValidFormat());
      throw new DecryptionFailedException();
    }
    final IntegrityCheckResult[] result = integrityCheckResultCodes.toArray(IntegrityCheckResult[]::new);
    params.setParameter("integrityCheckResult", result);
    final byte[] reportXml = verified.getVerificationReportXml();
    // A valid result never stores its report, even when one is present.
    if (!verified.isValid() && reportXml != null) {
      params.setParameter("verificationReport", reportXml);
    }
    // Codes are joined with ", ", so two results log as "codeA, codeB".
    LogTool.logOperation(LogTool.LogSeverity.INFO, "Signaturprüfung beendet mit Ergebnis {}", Arrays.stream(result).map(IntegrityCheckResult::getCode).collect(Collectors.joining(", ")));
  }
}
