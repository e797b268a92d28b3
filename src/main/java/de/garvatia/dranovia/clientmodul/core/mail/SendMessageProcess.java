/*
 * Turns an outgoing mail, together with its login context, RCPT TO list and MAIL FROM, into a
 * signed and encrypted KOM-LE message, or rejects it with an SMTP status and an optional DSN mail.
 * process runs the header, sender, recipient and account-limit checks and then hands over to
 * sendWithRetries. sendWithRetries calls createRetry at most twice. createRetry rewrites the
 * recipient headers, collects certificates, builds the message model, has the Konnektor sign and
 * encrypt it, and wrap puts the result into the outer message. When the scaled size is above the
 * KIM 1.0 limit, the body is encrypted locally, uploaded to the KAS and replaced by a JSON
 * reference. The caller's recipient list is shrunk in place by several checks, and the uploaded
 * link is passed back through an AtomicReference so that a failed send can delete it.
 */
package de.garvatia.dranovia.clientmodul.core.mail;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.garvatia.dranovia.clientmodul.core.am.AccountLimitClientService;
import de.garvatia.dranovia.clientmodul.core.am.account.ProcessAccountService;
import de.garvatia.dranovia.clientmodul.core.am.iaccountlimitservice.model.AccountLimit;
import de.garvatia.dranovia.clientmodul.core.config.CoreConfigurationService;
import de.garvatia.dranovia.clientmodul.core.config.KonnektorConfigurationService;
import de.garvatia.dranovia.clientmodul.core.crypto.AuthenticatedCipherText;
import de.garvatia.dranovia.clientmodul.core.crypto.EncryptionAttachmentService;
import de.garvatia.dranovia.clientmodul.core.crypto.EncryptionCertificateService;
import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.EncryptionResult;
import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.KonnektorService;
import de.garvatia.dranovia.clientmodul.core.developer.DeveloperToolsConfiguration;
import de.garvatia.dranovia.clientmodul.core.developer.DeveloperToolsSendMessageServiceI;
import de.garvatia.dranovia.clientmodul.core.dto.CardDto;
import de.garvatia.dranovia.clientmodul.core.dto.KonnektorContext;
import de.garvatia.dranovia.clientmodul.core.dto.Recipient;
import de.garvatia.dranovia.clientmodul.core.dvd.KonnektorEndpointService;
import de.garvatia.dranovia.clientmodul.core.exception.CMErrorKey;
import de.garvatia.dranovia.clientmodul.core.exception.CMException;
import de.garvatia.dranovia.clientmodul.core.exception.EncryptionFailedException;
import de.garvatia.dranovia.clientmodul.core.exception.InsufficientCertificateException;
import de.garvatia.dranovia.clientmodul.core.exception.InvalidMessageException;
import de.garvatia.dranovia.clientmodul.core.exception.KonnektorClientException;
import de.garvatia.dranovia.clientmodul.core.jwt.JwtService;
import de.garvatia.dranovia.clientmodul.core.kas.AddAttachmentResponse;
import de.garvatia.dranovia.clientmodul.core.kas.AddMaildataRequest;
import de.garvatia.dranovia.clientmodul.core.kas.AttachmentService;
import de.garvatia.dranovia.clientmodul.core.kas.KasException;
import de.garvatia.dranovia.clientmodul.core.mail.dsn.ErrorMailService;
import de.garvatia.dranovia.clientmodul.core.mail.exception.SendMessageException;
import de.garvatia.dranovia.clientmodul.core.mail.model.CertificateInfo;
import de.garvatia.dranovia.clientmodul.core.mail.model.KasData;
import de.garvatia.dranovia.clientmodul.core.mail.model.RecipientInfo;
import de.garvatia.dranovia.clientmodul.core.mail.model.VzdEntryInfo;
import de.garvatia.dranovia.clientmodul.core.mail.model.header.KimMailErrorCode;
import de.garvatia.dranovia.clientmodul.core.mail.model.header.KimVersion;
import de.garvatia.dranovia.clientmodul.core.mail.model.header.MailHeader;
import de.garvatia.dranovia.clientmodul.core.mail.util.CertificateUtils;
import de.garvatia.dranovia.clientmodul.core.mail.util.MimeUtils;
import de.garvatia.dranovia.clientmodul.core.util.BrandProperties;
import de.garvatia.dranovia.clientmodul.core.util.MemoryUtils;
import de.garvatia.dranovia.clientmodul.core.util.SearchCardService;
import de.garvatia.dranovia.clientmodul.core.util.SearchCardServiceImpl;
import de.garvatia.dranovia.clientmodul.core.vzd.DirectoryService;
import de.garvatia.dranovia.clientmodul.core.vzd.DirectoryServiceException;
import de.garvatia.dranovia.clientmodul.core.vzd.EmailNotFoundInVzdException;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;
import de.dranovia.ws._int.version.productinformation.v1.ProductInformation;
import de.dranovia.ws._int.version.productinformation.v1.ProductTypeInformation;
import de.dranovia.ws._int.version.productinformation.v1.ProductVersionLocal;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.mail.Address;
import jakarta.mail.Header;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MailDateFormat;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimePart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application-scoped bean whose fields are only injected services and constants. All per-mail
 * state, such as the result builder, the recipient list and the KAS link reference, is passed
 * through method parameters.
 */
@ApplicationScoped
public class SendMessageProcess {

    private static final Logger LOG = LoggerFactory.getLogger(SendMessageProcess.class);
    /**
     * Used for every DSN text: the mail's Date header is converted to the JVM default time zone
     * and printed with this pattern.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Format wie ihn der KAS voraussetzt.
     */
    private static final String KAS_DATE_FORMAT = "dd MMM yy HH:mm:ss Z";
    /**
     * Compared with Objects.equals against the KasException's HTTP status string. A match ends the
     * upload with SMTP 521 and no DSN mail.
     */
    private static final String INSUFFICIENT_STORAGE_HTTP_STATUS_CODE = "507";
    /**
     * Upper bound on the characters after the last '@'. A 190-character domain is rejected even if
     * it matches the pattern and the suffix.
     */
    private static final int MAX_DOMAIN_PART_LENGTH = 189;
    /**
     * Common reply text for every 553 recipient rejection, so the client can't tell from it which
     * rule failed.
     */
    private static final String INVALID_RECIPIENT_ADDRESS_MESSAGE = "Nicht zugelassene Empfängeradresse(n)";

    /**
     * Allows only letters, digits, dots and hyphens. The domain is lowercased before matching, so
     * "Praxis.Example.de" and "praxis.example.de" both pass, while any domain with an umlaut or
     * underscore fails.
     */
    private static final Pattern VALID_KIM_DOMAIN_PATTERN = Pattern.compile("^[a-z0-9.-]+$", Pattern.CASE_INSENSITIVE);
    /**
     * getMailSize divides the raw MIME size by this factor and truncates. For example, 1,400,000
     * raw bytes count as 1,000,000 bytes for every limit check, while the KAS JSON and
     * X-KIM-KAS-Size use the raw figure.
     */
    private static final double MAIL_SIZE_FACTOR = 1.4;

    /**
     * Signs and encrypts the built message in createRetry, in that order.
     */
    @Inject
    protected KonnektorService konnektor;

    /**
     * Certificate source for getRecipientInfo: getCertificates on the first attempt,
     * getValidCertificates with the user's Konnektor context on the retry.
     */
    @Inject
    protected EncryptionCertificateService encryptionCertificateService;

    @Inject
    protected MailMessageBundle msgBundle;

    /**
     * Injected so that tests can fix time. It supplies the filler Date header and the instant used
     * to check certificate validity.
     */
    @Inject
    private Clock clock;

    @Inject
    private KonnektorEndpointService konnektorEndpointService;

    /**
     * Used for KIM version lookups of the sender and of the To/Cc recipients.
     */
    @Inject
    private DirectoryService directoryService;

    @Inject
    private CoreConfigurationService coreConfigurationService;

    @Inject
    private ErrorMailService errorMailService;

    @Inject
    private KonnektorConfigurationService konnektorConfigurationService;

    /**
     * Queried once in process for postbox and quota checks, and again on every expiry computation.
     */
    @Inject
    private AccountLimitClientService accountLimitClientService;

    /**
     * Uploads encrypted mail data and deletes it again in cleanupKas.
     */
    @Inject
    private AttachmentService attachmentClientService;

    @Inject
    private EncryptionAttachmentService encryptionAttachmentService;

    @Inject
    private ProcessAccountService accountService;

    @Inject
    private BrandProperties brandProperties;

    /**
     * Every call on this service is guarded by debug mode and only stores copies of intermediate
     * messages.
     */
    @Inject
    private DeveloperToolsSendMessageServiceI devTools;

    @Inject
    private DeveloperToolsConfiguration devToolsConfig;

    @Inject
    private JwtService jwtService;

    @Inject
    private SearchCardService searchCardService;

    /**
     * The order matters: Date is filled in before any check that formats getSentDate() into a DSN,
     * and limits are fetched before the postbox and quota checks. Validation failures throw
     * SendMessageException. Non-fatal findings add a DSN mail and a status to resultBuilder, and
     * the built result carries the outer message.
     */
    public SendMessageResult process(final LoginContext loginContext, final MimeMessage mail, List<Recipient> rcptRecipients, final String mailFrom) throws MessagingException, SendMessageException, IOException {
        LOG.debug("processing outgoing message");
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Verarbeite einkommende Mail {}", mail.getMessageID());

        // Saves the mail exactly as received, before any header is added or any recipient is
        // removed.
        if (coreConfigurationService.isDebugmode()) {
            devTools.saveIncomingMessage(mail);
        }

        // Collects DSN mails and status codes from the recipient-version check here and from the
        // certificate checks inside createRetry; the final message is added last.
        SendMessageResult.SendMessageResultBuilder resultBuilder = SendMessageResult.builder();

        // A mail that already carries an encrypted S/MIME part is passed on as that inner part.
        // None of the checks below run for it, and no DSN is produced.
        Optional<MimeMessage> smime = SMimeKimMessage.extractInnerSMIME(mail);

        if (smime.isPresent()) {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Die Nachricht enthält eine bereits verschlüsselte Nachricht im Anhang. Anhang wird extrahiert und an MTA weitergeleitet.");
            return SendMessageResult.builder().message(smime.get()).build();
        }

        // Runs on the unmodified headers, before addMissingHeaders can add anything.
        headerIntegrityCheck(mail);
        checkMailFrom(mailFrom);
        // Must come before checkSenderVersion and checkRecipientsVersion, which call
        // getSentDate().toInstant() when they build DSN texts.
        addMissingHeaders(mail);
        checkForValidHeaders(mail);
        // Fetched once here for the postbox and quota checks; getExpiresHeaderValue asks the same
        // service again later.
        final AccountLimit limits = accountLimitClientService.getLimits(loginContext.getUsername(), loginContext.getPassword(), loginContext.getKonnektorContext().getKonnektorId());
        checkPostboxLimits(limits, mail);
        // Stops the whole mail at the first blank or off-domain RCPT recipient with 553; the list
        // is not shortened here.
        validateRecipients(rcptRecipients);
        // May migrate the logged-in account to KIM 1.5 or reject the mail; it uses the From
        // header, not MAIL FROM, to pick the addresses.
        checkSenderVersion(mail, loginContext, resultBuilder, mailFrom);
        // Scaled size (raw size divided by 1.4), used for the KAS decision below and again inside
        // createRetry.
        long mailsize = getMailSize(mail);

        // Only large mails get the receiver-version check and the quota check. Recipients that
        // can't take large mails are removed from rcptRecipients in place, and a DSN with status
        // 250 is recorded.
        if (isKim15mail(mailsize)) {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Die Mail übersteigt die Maximalgröße und wird auf dem KAS abgelegt");
            checkRecipientsVersion(mail, true, rcptRecipients, mailFrom)
                    .ifPresent(validationError -> resultBuilder
                            .addDsn(validationError.getDsnMail())
                            .status(validationError.getStatusCode()));
            checkSpaceOnKas(limits, mail, mailsize, mailFrom);
        } else {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Die Mail ist keine KAS-Mail und wird direkt versendet");
        }

        // Filled by createKasMessageModel right after a successful upload. It stays null for mails
        // that don't go to the KAS, so cleanupKas does nothing for them.
        final AtomicReference<String> kasAttachmentUrl = new AtomicReference<>();
        try {
            return resultBuilder.message(sendWithRetries(resultBuilder, loginContext, mail, rcptRecipients, mailsize, kasAttachmentUrl, mailFrom)).build();
        } catch (final SendMessageException | MessagingException | RuntimeException ex) {
            cleanupKas(kasAttachmentUrl.get(), loginContext);
            throw ex;
        }
    }

    /**
     * löscht ein ggf. bereits hochgeladenes KAS-Attachment nach einem fehlgeschlagenen Versand.
     * No-op, wenn die Mail nicht auf dem KAS gelandet ist (attachmentId null/blank).
     */
    private void cleanupKas(final String attachmentId, final LoginContext loginContext) {
        if (StringUtils.isBlank(attachmentId)) {
            return;
        }
        try {
            final String username = loginContext.getUsername();
            // The login user name is passed for both user parameters of the delete call.
            attachmentClientService.deleteMaildata(attachmentId,
                    username, username,
                    loginContext.getPassword(),
                    loginContext.getKonnektorContext().getKonnektorId());
            LOG.info("Attachment {} nach Fehlversand vom KAS gelöscht", attachmentId);
        } catch (final Exception e) {
            // best-effort: ein Fehler beim Löschen bricht die weitere Verarbeitung nicht ab
            LOG.warn("Konnte Attachment {} nicht löschen: {}", attachmentId, e.getMessage());
        }
    }

    /**
     * Makes at most two attempts. The first looks up certificates without a Konnektor context.
     * After an EncryptionFailedException the second attempt uses the user's context and reloads
     * recipient certificates. A second encryption failure becomes 451, and any other exception
     * leaves on the first attempt.
     */
    private MimeMessage sendWithRetries(final SendMessageResult.SendMessageResultBuilder resultBuilder, final LoginContext ctx, final MimeMessage mail, final List<Recipient> rcpts,
            long mailsize, final AtomicReference<String> attachmentUrlRef, final String mailfrom) throws MessagingException, SendMessageException {
        boolean retry = false;
        while (true) {
            try {
                // attachmentUrlRef::set lets the KAS step publish its link without knowing about
                // the AtomicReference.
                return createRetry(resultBuilder, ctx, mail, retry, rcpts, mailsize, attachmentUrlRef::set, mailfrom);
            } catch (final EncryptionFailedException enc) {
                if (retry) {
                    throw new SendMessageException(451, "Die Nachricht konnte nicht verschlüsselt werden. Bitte aktivieren und prüfen Sie das Debug-Log für weitere Informationen");
                } else {
                    // der KAS-Upload jedes Laufs liegt frisch und eigenständig auf dem KAS und wird durch den nächsten Lauf nicht wiederverwendet — ohne cleanup landet der erste Upload verwaist
                    cleanupKas(attachmentUrlRef.get(), ctx);
                    // Cleared so that a failure in the second attempt before its own upload does
                    // not make process delete the already removed first upload again.
                    attachmentUrlRef.set(null);
                    LogTool.logOperation(LogTool.LogSeverity.ERROR, "Die Verschlüsselung konnte nicht für alle Empfänger und den Sender durchgeführt werden. Fehler: {}", enc.getMessage());
                    retry = true;
                }
            }
        }
    }

    /**
     * Recomputes the scaled size from the message; used where only the message is at hand.
     */
    private boolean isKim15mail(MimeMessage mail) throws MessagingException, IOException {
        return isKim15mail(getMailSize(mail));
    }

    /**
     * Strictly greater: with a configured maximum of 1,000,000, a scaled size of 1,000,000 stays a
     * direct mail and 1,000,001 goes to the KAS.
     */
    private boolean isKim15mail(long mailsize) {
        return coreConfigurationService.getMaxMailSizeKim1() < mailsize;
    }

    /**
     * Rewrites To, Cc and Bcc so they hold only addresses present in the RCPT list. The three
     * arrays are read before any header is cleared, because replaceHeader empties a header before
     * re-adding its entries. It is called again each time a check shrinks the list.
     */
    private void removeInvalidRecipients(List<Recipient> rcptRecipients, MimeMessage inputMessage) throws MessagingException {

        LogTool.logOperation(LogTool.LogSeverity.INFO, "Prüfe, ob ungültige Empfänger entfernt werden müssen.");

        InternetAddress[] toRecipients = (InternetAddress[]) inputMessage.getRecipients(Message.RecipientType.TO);
        InternetAddress[] ccRecipients = (InternetAddress[]) inputMessage.getRecipients(Message.RecipientType.CC);
        InternetAddress[] bccRecipients = (InternetAddress[]) inputMessage.getRecipients(Message.RecipientType.BCC);

        List<String> recipientsWhitelist = new ArrayList<>();
        for (Recipient r : rcptRecipients) {
            InternetAddress[] address = InternetAddress.parse(r.getEmail());
            recipientsWhitelist.add((((address != null) && (address.length == 1)) ? address[0].getAddress() : r.getEmail()).toLowerCase(Locale.GERMAN));
        }

        replaceHeader(Message.RecipientType.TO, recipientsWhitelist, toRecipients, inputMessage);
        replaceHeader(Message.RecipientType.CC, recipientsWhitelist, ccRecipients, inputMessage);
        replaceHeader(Message.RecipientType.BCC, recipientsWhitelist, bccRecipients, inputMessage);
    }

    /**
     * Only headers that exist are touched, so a mail without Cc does not gain an empty Cc header.
     * The header is set to an empty list and then refilled from the saved array.
     */
    private void replaceHeader(Message.RecipientType recipientType, List<String> recipientsWhitelist, InternetAddress[] recipients, MimeMessage inputMessage) throws MessagingException {
        if (ArrayUtils.isNotEmpty(inputMessage.getHeader(recipientType.toString()))) {
            inputMessage.setRecipients(recipientType, new Address[0]);
            addRecipientIfValid(recipientsWhitelist, recipients, inputMessage, recipientType);
        }
    }

    private void addRecipientIfValid(List<String> recipientsWhitelist, InternetAddress[] recipients, MimeMessage inputMessage, Message.RecipientType type)
            throws MessagingException {
        for (InternetAddress r : recipients) {
            // The header address is lowercased and must appear in the lowercased whitelist;
            // everything else is dropped with an info log.
            if (recipientsWhitelist.contains(r.getAddress().toLowerCase())) {
                inputMessage.addRecipient(type, r);
            } else {
                LogTool.logOperation(LogTool.LogSeverity.INFO, "Entferne den Empfänger {} aus dem Header {}, da er nicht im RCPT TO enthalten ist.", r.toString(), type.toString());
            }
        }
    }

    /**
     * Every From address is checked on its own, and the first failure stops the mail. A missing or
     * empty From gives 451 before any directory lookup.
     */
    private void checkSenderVersion(MimeMessage mail, final LoginContext loginContext, final SendMessageResult.SendMessageResultBuilder resultBuilder, final String mailFrom)
            throws MessagingException, SendMessageException {
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Prüfe die KIM-Version des Absenders");

        InternetAddress[] fromAddresses = (InternetAddress[]) mail.getFrom();

        if (fromAddresses == null || fromAddresses.length == 0) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Die Nachricht konnte nicht verarbeitet werden, da kein Absender gesetzt ist");
            throw new SendMessageException(451, "Die Nachricht konnte nicht verarbeitet werden, da kein Absender gesetzt ist");
        }

        for (InternetAddress sender : fromAddresses) {
            checkSenderVersion(sender, mail, loginContext, resultBuilder, mailFrom);
        }
    }

    /**
     * An address unknown to the directory ends in 451. A NOT_SUPPORTED version ends in 451 with a
     * DSN carrying code 4017. Version 1.0 triggers a migration of the logged-in account, not of
     * the sender address, to 1.5; any other version passes.
     */
    private void checkSenderVersion(InternetAddress sender, MimeMessage mail, final LoginContext loginContext, final SendMessageResult.SendMessageResultBuilder resultBuilder, final String mailFrom)
            throws MessagingException, SendMessageException {
        String emailAddress = sender.getAddress();
        VzdEntryInfo vzdEntryInfo = null;
        try {
            vzdEntryInfo = handleFindVzdEntryByEmailAddress(emailAddress);
        } catch (EmailNotFoundInVzdException e) {
            throw new SendMessageException(451, e.getMessage());
        }
        if (KimVersion.NOT_SUPPORTED.equals(vzdEntryInfo.getKimVersion())) {
            MimeMessage dsnMail = errorMailService.createSendingDsnMessage(mailFrom,
                msgBundle.errorKimVersionSenderTitle(),
                msgBundle.errorKimVersionSenderMessage(
                    FORMATTER.format(mail.getSentDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime()),
                    mail.getSubject()),
                KimMailErrorCode.CODE_4017);
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Der Absender hat eine unbekannte KIM-Version");
            throw new SendMessageException(451, "Der Absender hat eine nicht unterstützte KIM-Version", dsnMail);
        }

        if (KimVersion.KIM_VERSION1_0.equals(vzdEntryInfo.getKimVersion())) {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Der Absender {} wird zu KIM 1.5 migriert", loginContext.getUsername());
            try {
                boolean isMigrated = accountService.setKimVersion(loginContext.getKonnektorContext(), loginContext.getUsername(), loginContext.getPassword(), KimVersion.KIM_VERSION1_5);
                // A migration that returns false is tolerated for direct mails. It only fails when
                // the mail is large enough to need the KAS.
                if (!isMigrated && isKim15mail(mail)) {
                    LogTool.logOperation(LogTool.LogSeverity.ERROR, "Migration zu KIM 1.5 wurde nicht durchgeführt. Die Mail übersteigt jedoch die KIM 1.0 Maximalgröße und kann somit nicht versendet werden");
                    // Thrown only to reach the catch below, so that a refused migration and a
                    // failing migration call both end in the same 451 reply.
                    throw new Exception();
                }
            } catch (Exception ise) {
                LogTool.logOperation(LogTool.LogSeverity.INFO, "Fehler bei der Migration zu KIM 1.5. Breche Verarbeitung ab.");
                throw new SendMessageException(451, "Account konnte nicht zu KIM 1.5 migriert werden");
            }
        }
    }

    /**
     * Suche nach VzdEntryInfo beim VZD. Nur bei entsprechender Exception beim VZD ist die Exception zu werfen, ansonsten soll bei Exception das Feld KIM-Version als 1.0 gesetzt werden
     */
    private VzdEntryInfo handleFindVzdEntryByEmailAddress(String emailAddress) throws EmailNotFoundInVzdException {
        try {
            return directoryService.findVzdEntryByEmailAddress(emailAddress);
        } catch (DirectoryServiceException e) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Ein Fehler ({}) ist beim Suchen nach der VZD KOM-LE Version für {} aufgetreten, daher wurde der Standardwert '1.0' übernommen", e.getMessage(), emailAddress);
            VzdEntryInfo vzdEntryInfo = new VzdEntryInfo();
            vzdEntryInfo.setKimVersion(KimVersion.KIM_VERSION1_0);
            return vzdEntryInfo;
        }
    }

    /**
     * Prüft, dass jeder Empfänger gesetzt ist und seine Domain auf den konfigurierten Suffix endet.
     *
     * @param rcptRecipients die zu prüfenden Empfänger
     * @throws SendMessageException wenn ein Empfänger fehlt oder dessen Domain nicht im erwarteten Suffix liegt
     */
    private void validateRecipients(List<Recipient> rcptRecipients) throws SendMessageException {
        LOG.debug("Validating recipient(s) against allowed domain suffix '{}'", coreConfigurationService.getRecipientsDomainSuffix());

        // Fails on the first null entry or blank address; the remaining entries are not looked at.
        for (Recipient recipient : rcptRecipients) {
            if (recipient == null || StringUtils.isBlank(recipient.getEmail())) {
                LOG.error("Recipient validation failed: recipient is null or email address is blank");
                throw new SendMessageException(553, INVALID_RECIPIENT_ADDRESS_MESSAGE);
            }
            validateRecipientDomain(recipient.getEmail());
        }
    }

    private void validateRecipientDomain(String emailAddress) throws SendMessageException {
        int atIndex = emailAddress.lastIndexOf('@');
        if (atIndex < 0 || atIndex == emailAddress.length() - 1) {
            LOG.error("Recipient validation failed for '{}': missing or empty domain part", emailAddress);
            throw new SendMessageException(553, INVALID_RECIPIENT_ADDRESS_MESSAGE);
        }

        String domainPart = emailAddress.substring(atIndex + 1).toLowerCase(Locale.ROOT);
        LOG.debug("Validating domain '{}', expected suffix '{}'", domainPart, coreConfigurationService.getRecipientsDomainSuffix());

        // Both sides are lowercased with Locale.ROOT, so the configured suffix matches regardless
        // of case. For example, with suffix "example.de", "praxis.example.de" passes and
        // "example.de.net" fails.
        String validDomainSuffix = coreConfigurationService.getRecipientsDomainSuffix().toLowerCase(Locale.ROOT);

        // Any one of length, character set or suffix failing rejects the address.
        boolean isInvalid = domainPart.length() > MAX_DOMAIN_PART_LENGTH
                || !VALID_KIM_DOMAIN_PATTERN.matcher(domainPart).matches()
                || !domainPart.endsWith(validDomainSuffix);

        if (isInvalid) {
            LOG.error("Domain '{}' is invalid. It must be at most {} characters long, contain only letters, digits, hyphens or dots, and end with '{}'.",
                    domainPart, MAX_DOMAIN_PART_LENGTH, validDomainSuffix);
            throw new SendMessageException(553, INVALID_RECIPIENT_ADDRESS_MESSAGE);
        }
    }

    /**
     * Looks only at the To and Cc headers, not at Bcc or the RCPT list. Addresses unknown to the
     * directory land in neither output list. For a KAS mail, each address whose version can't
     * receive large mails goes into recipientsToRemove; everything else goes into finalRecipients.
     */
    private void processRecipientCheck(MimeMessage mail, boolean isKasMail, List<String> recipientsToRemove, List<String> finalRecipients) throws MessagingException {
        Map<Message.RecipientType, List<InternetAddress>> recipientsByType = getRecipientsByType(mail);
        for (Map.Entry<Message.RecipientType, List<InternetAddress>> entry : recipientsByType.entrySet()) {
            for (InternetAddress address : entry.getValue()) {
                String email = address.getAddress();
                VzdEntryInfo vzdEntryInfo = null;
                try {
                    vzdEntryInfo = handleFindVzdEntryByEmailAddress(email);
                } catch (EmailNotFoundInVzdException e) {
                    continue;
                }
                if (vzdEntryInfo == null) {
                    continue;
                }
                KimVersion version = vzdEntryInfo.getKimVersion();
                if (isKasMail && !canReceiveLargeEmails(version)) {
                    recipientsToRemove.add(email);
                } else finalRecipients.add(email);
            }

        }
    }

    /**
     * Called only on the KAS path. It drops unsuitable recipients from the RCPT list; their
     * headers are rewritten later by removeInvalidRecipients at the start of createRetry. It
     * returns a 250 result with a DSN carrying code 4001 instead of throwing, so sending goes on
     * for the rest.
     */
    private Optional<ValidationError> checkRecipientsVersion(MimeMessage mail, boolean isKasMail, final List<Recipient> rcptRecipients, final String mailFrom)
        throws MessagingException, SendMessageException {

        List<String> recipientsToRemove = new ArrayList<>();
        List<String> finalRecipients    = new ArrayList<>();

        processRecipientCheck(mail, isKasMail, recipientsToRemove, finalRecipients);

        if (!recipientsToRemove.isEmpty()) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR,
                "Einige Empfänger müssen von der Mail entfernt werden, da sie nicht die nötige KIM-Version besitzen: {}",
                String.join(", ", recipientsToRemove));

            removeRecipients(recipientsToRemove, rcptRecipients);

            // Counts only addresses the directory knew and accepted. If one To address is
            // unsuitable and all others are unknown, the mail is refused as a whole.
            if (finalRecipients.isEmpty()) {
                // alle Empfänger besitzen nicht die nötige KIM-Version, also wird die Mail (als zu große KIM-Mail) nicht versendet
                LogTool.logOperation(LogTool.LogSeverity.INFO, "Mail kann nicht versendet werden, da sie zu groß ist und alle Empfänger nicht die nötige KIM-Version besitzen");
                throw new SendMessageException(451, "Mail kann nicht versendet werden, da sie zu groß ist und alle Empfänger nicht die nötige KIM-Version besitzen");
            }

            MimeMessage dsnMail = errorMailService.createSendingDsnMessage(
                mailFrom, msgBundle.errorKimVersionReceiverTitle(
                    FORMATTER.format(mail.getSentDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime())),
                msgBundle.errorKimVersionReceiverMessage(
                    FORMATTER.format(mail.getSentDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime()),
                    mail.getSubject(),
                    String.join(", ", finalRecipients),
                    String.join(", ", recipientsToRemove)),
                KimMailErrorCode.CODE_4001);

            // Man geht von 1-n Empfängern aus, d.h. es kommt nur eine Mail zurück
            return Optional.of(new ValidationError(250, dsnMail));
        }

        LogTool.logOperation(LogTool.LogSeverity.INFO, "Alle Empfänger besitzen die passende KIM-Version");

        return Optional.empty();
    }

    /**
     * Returns TO and CC in HashMap order, with an empty list for a missing header; every entry is
     * cast to InternetAddress.
     */
    private Map<Message.RecipientType, List<InternetAddress>> getRecipientsByType(MimeMessage mail) throws MessagingException {
        Map<Message.RecipientType, List<InternetAddress>> map = new HashMap<>();
        for (Message.RecipientType type : new Message.RecipientType[]{Message.RecipientType.TO, Message.RecipientType.CC}) {
            Address[] addrs = mail.getRecipients(type);
            List<InternetAddress> list = addrs == null ? Collections.emptyList() : Arrays.stream(addrs).map(a -> (InternetAddress) a).toList();
            map.put(type, list);
        }
        return map;
    }


    private boolean containsEmail(List<String> emailList, String email) {
        return emailList.stream().anyMatch(e -> StringUtils.equalsIgnoreCase(e, email));
    }

    /**
     * Matches are collected first and then removed from the caller's list in place through
     * removeAll.
     */
    private void removeRecipients(List<String> recipientsToRemove, List<Recipient> rcptRecipients) {
        List<Recipient> filteredRecipients = rcptRecipients.stream()
                .filter(recipient -> containsEmail(recipientsToRemove, recipient.getEmail()))
                .toList();
        rcptRecipients.removeAll(filteredRecipients);
    }

    /**
     * Null never qualifies. Otherwise the comparison from KIM_VERSION1_5 to the version must be
     * zero or negative, and the version must report isPlus.
     */
    private boolean canReceiveLargeEmails(KimVersion version) {
        return version != null && KimVersion.KIM_VERSION1_5.compareToVersion(version) <= 0 && version.isPlus();
    }

    /**
     * Repeats the large-mail test so that it also holds when called on its own, then compares the
     * scaled size with the remaining quota. If the quota is short, the reply is 552 with a DSN
     * carrying code 4002. Failing to read the Date or the subject becomes an
     * InvalidMessageException.
     */
    private void checkSpaceOnKas(final AccountLimit limits, final MimeMessage message, final long mailSize, final String mailFrom) throws SendMessageException {

        try {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Prüfe ob genügend Speicher auf dem KAS zur Verfügung steht");

            if (isKim15mail(mailSize) && mailSize > limits.getRemainQuota()) {
                MimeMessage dsnMail = errorMailService.createSendingDsnMessage(
                    mailFrom,
                    msgBundle.errorExceededSpaceOnKasTitle(),
                    msgBundle.errorExceededSpaceOnKasMessage(
                        FORMATTER.format(message.getSentDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime()),
                        message.getSubject(), "" + (limits.getRemainQuota().longValue() / 1048576.0)),
                    KimMailErrorCode.CODE_4002);
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Die Nachrichtengröße übersteigt die verbleibende Speichergröße des Accounts");
                throw new SendMessageException(552, "Die Nachrichtengröße übersteigt die verbleibende Speichergröße des Accounts", dsnMail);
            }

            LogTool.logOperation(LogTool.LogSeverity.INFO, "Speicher auf dem KAS reicht aus");

        } catch (final MessagingException ex) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Fehler bei der Ermittlung des verbleibenden Speichers: {}", ex.getMessage());
            throw new InvalidMessageException(CMErrorKey.CM_INVALID_FORMAT, "message could not be read");
        }
    }

    /**
     * One full send attempt. It rewrites the headers from the RCPT list, gathers certificates,
     * drops recipients without a certificate or with conflicting Telematik IDs, and adds
     * X-KIM-Auth. It then builds a KAS or direct model, signs and encrypts through the Konnektor,
     * and wraps the result. A partial encryption throws EncryptionFailedException for the caller's
     * retry; other failures are mapped to InvalidMessageException or 451.
     */
    private MimeMessage createRetry(final SendMessageResult.SendMessageResultBuilder resultBuilder, final LoginContext loginContext, MimeMessage message, boolean retry, final List<Recipient> addresses,
            long mailSize, final Consumer<String> attachmentUrlRef, final String mailFrom) throws SendMessageException {
        try {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Starte Versuch die Mail zu versenden");
            // Taken once so that every certificate of this attempt is checked against the same
            // instant.
            Instant now = Instant.now(clock);

            removeInvalidRecipients(addresses, message);

            LogTool.logOperation(LogTool.LogSeverity.INFO, "Sammle Mailadressen und Zertifikate für die RecipientInfo");
            // On the retry, recipients are looked up with forceReloadVZD set to true; the sender
            // lookup below passes false.
            Set<RecipientInfo> recipients = getRecipientInfo(addresses, now, (retry) ? loginContext.getKonnektorContext() : null, true);
            // The sender's certificates are gathered like a recipient's; a blank MAIL FROM gives
            // an empty set and so ends in the exception below.
            Set<RecipientInfo> from = StringUtils.isBlank(mailFrom) ? new HashSet<>() : getRecipientInfo(toRecipient(new InternetAddress(mailFrom)), now, (retry) ? loginContext.getKonnektorContext() : null, false);

            // An empty recipient set or an empty sender set stops the attempt before any DSN is
            // built.
            if (recipients.isEmpty() || from.isEmpty()) {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Die Nachricht konnte nicht verschlüsselt werden, weil keine Verschlüsselungszertifikate im VZD gefunden wurden");
                throw new InsufficientCertificateException("Die Nachricht konnte nicht verschlüsselt werden, weil keine Verschlüsselungszertifikate im VZD gefunden wurden");
            }

            checkForRecipientsWithoutCert(message, recipients, addresses, mailFrom)
                    .ifPresent(validationError -> resultBuilder
                            .addDsn(validationError.getDsnMail())
                            .status(validationError.getStatusCode()));
            checkForMultipleTelematikIds(message, recipients, addresses, mailFrom)
                    .ifPresent(validationError -> resultBuilder
                            .addDsn(validationError.getDsnMail())
                            .status(validationError.getStatusCode()));

            // Added after both recipient checks, so those checks judge only recipients. The DER
            // list, signing, encryption and model filtering that follow include the sender's
            // certificates as well.
            recipients.addAll(from);

            LogTool.logOperation(LogTool.LogSeverity.INFO, "Erzeuge JWT als X-KIM-Auth Signaturheader");
            // Set on the input message before the model is built, so the header is carried into
            // the model and later copied to the outer message by copyXKimHeaders.
            addXKimAuthHeader(mailFrom, loginContext, message);

            de.garvatia.dranovia.clientmodul.core.mail.model.Message msgModel;
            KimVersion headerKimVersion;
            // The same size rule as in process decides between a KAS reference model with version
            // header 1.5 and a plain model with 1.0.
            if (isKim15mail(mailSize)) {
                LogTool.logOperation(LogTool.LogSeverity.INFO, "Email wird als KAS-Mail versendet");
                if (is32bitOs()) {
                    LogTool.logOperation(LogTool.LogSeverity.INFO,
                            "\n"
                                    + "####################################################################\n"
                                    + "####################################################################\n"
                                    + "###       Sie haben ein 32 Bit OS. Damit kann der KAS Versand    ###\n"
                                    + "###       zum Einfrieren oder Abbruch des Clientmoduls führen    ###\n"
                                    + "####################################################################\n"
                                    + "####################################################################\n");
                }
                headerKimVersion = KimVersion.KIM_VERSION1_5;
                // Nachricht für KAS wird vorbereitet
                msgModel = createKasMessageModel(message, loginContext, addresses, recipients, mailFrom, attachmentUrlRef);
            } else {
                LogTool.logOperation(LogTool.LogSeverity.INFO, "Email wird nicht als KAS-Mail Versendet");
                headerKimVersion = KimVersion.KIM_VERSION1_0;
                msgModel = createModel(message, recipients, mailFrom);
            }

            // Notwendig um das Memory freizugeben.
            MemoryUtils.cleanVariable(message);

            msgModel.foldHeaders();
            MimeMessage mimeMessage = msgModel.toMimeMessage();

            // KAS-Mails werden als UTF-8-Klartext gekennzeichnet
            if (ArrayUtils.contains(mimeMessage.getHeader("Content-Disposition"), "x-kas")) {
                mimeMessage.setHeader("Content-Type", "text/plain; charset=utf-8");
            }

            if (coreConfigurationService.isDebugmode()) {
                devTools.saveKimUnencryptedMessage(mimeMessage);
            }

            MimePart toBeSigned = MimeUtils.createPart(mimeMessage);

            // Message mimeMessage ist nicht mehr notwendig
            MemoryUtils.cleanVariable(mimeMessage);

            // Encoded once and passed to both signing and encryption.
            byte[] recipientEmailsDer = RecipientInfo.toDER(recipients);

            LogTool.logOperation(LogTool.LogSeverity.INFO, "Signiere die zu versendende Nachricht");

            byte[] signedMsg = konnektor.sign(loginContext.getKonnektorContext(), messageToBytes(toBeSigned), recipientEmailsDer);

            // MimePart toBeSigned nicht mehr notwendig
            MemoryUtils.cleanVariable(toBeSigned);

            LogTool.logOperation(LogTool.LogSeverity.INFO, "Die Nachricht wurde erfolgreich signiert");

            // The signed bytes become a binary application/pkcs7-mime part named smime.p7m, and
            // that part is what gets encrypted.
            MimePart signedMimeUnit = MimeUtils.createPart(signedMsg, "application/pkcs7-mime; smime-type=signed-data", "binary",
                    "smime.p7m");

            // byte[] signedMsg nicht mehr notwendig
            MemoryUtils.cleanVariable(signedMsg);

            LogTool.logOperation(LogTool.LogSeverity.INFO, "Verschlüssele Nachricht über Konnektor");

            logSendEncryptionCertificates(recipients);
            EncryptionResult encryptionResult = konnektor.encrypt(loginContext.getKonnektorContext(), messageToBytes(signedMimeUnit),
                    recipientEmailsDer, CertificateInfo.extractCertificates(recipients));

            LogTool.logOperation(LogTool.LogSeverity.INFO, "Die Nachricht wurde erfolgreich verschlüsselt");

            // Only this result value leads to the retry; the exception passes through the catch
            // below, which just logs and rethrows it.
            if (encryptionResult.getResult() == EncryptionResult.Result.NOT_SUCCESSFUL_MISSING_RECIPIENTS) {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Verschlüsselung aufgrund fehlender Empfänger fehlgeschlagen");
                throw new EncryptionFailedException();
            }

            // The outer message uses the non-plus form of the chosen header version.
            return wrap(msgModel, encryptionResult.getEncryptedMessage(), loginContext, headerKimVersion);
        } catch (MessagingException | IOException | ParseException e) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Es ist ein Fehler aufgetreten: {}", e.getMessage());
            throw new InvalidMessageException("message could not be processed", e);
        } catch (final EncryptionFailedException e) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Starte einen neuen Verschlüsselungsversuch nachdem Fehler aufgetreten ist: {}", e.getMessage());
            throw e;
        } catch (final CMException e) {
            String addMsg = e.getMessage();
            if (e.getCmErrorKey().equals(CMErrorKey.KONNEKTOR_NO_SMCB_CARD_FOUND)) {
                addMsg = "SMC-B wurde nicht gefunden";
            } else if (e.getCmErrorKey().equals(CMErrorKey.KONNEKTOR_CARD_NOT_VERIFIED)) {
                addMsg = "SMC-B/HBA PIN konnte nicht verifiziert werden";
            } else if (e.getCmErrorKey().equals(CMErrorKey.KONNEKTOR_NO_CARDS_VERIFIABLE)) {
                addMsg = "Keine SMC-B/HBA im gegebenen Kontext verifizierbar";
            } else if (e instanceof KonnektorClientException) {
                String clientMessage = ((KonnektorClientException) e).getClientMessage();
                LOG.error("Mail konnte nicht gesendet werden: {}", StringUtils.isBlank(clientMessage) ? e.getMessage() : clientMessage);
                addMsg = "Mail konnte nicht versendet werden, es kann keine TLS-Verbindung zum Konnektor aufgebaut werden oder eine Operation am Konnektor ist auf einen Fehler gelaufen. (" + filterKonnektorClientExceptionMessage((KonnektorClientException) e) + ") ";
            } else if (addMsg.isEmpty()) {
                addMsg = "451";
            }
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Clientmodul hat einen Fehler festgestellt: {} ; sende Nachricht an Client: {}", e.getMessage(), addMsg);
            LOG.error("Clientmodul hat einen Fehler festgestellt", e);
            throw new SendMessageException(451, addMsg);
        }
    }

    // Entfernt das technische SoapFault-Präfix aus der Client-Meldung, ohne Client-Meldung wird die Exception-Meldung genutzt.
    private String filterKonnektorClientExceptionMessage(final KonnektorClientException ex) {
        if (StringUtils.isBlank(ex.getClientMessage())) {
            return ex.getMessage();
        } else {
            return Strings.CI.replace(ex.getClientMessage(), "org.apache.cxf.binding.soap.SoapFault: java.lang.RuntimeException: ", "");
        }
    }

    private boolean is32bitOs() {
        // Reads the JVM's data-model property; when the property is missing, the result is false.
        final String osDataModel = System.getProperty("sun.arch.data.model");
        return StringUtils.equals(osDataModel, "32");
    }

    /**
     * Each address is lowercased through extractAddress; a null or empty argument gives an empty
     * list.
     */
    private List<Recipient> toRecipient(InternetAddress... addresses) {
        if (ArrayUtils.isNotEmpty(addresses)) {
            return Arrays.stream(addresses).map(this::extractAddress).map(Recipient::new).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Encrypts the whole original mail locally, uploads the ciphertext and reports the shared link
     * to uploadListener at once, so a later failure can still delete it. It then builds a copy
     * whose body is the KAS JSON and whose headers mark it as a KAS reference. The model keeps
     * only recipients with certificates and a From that matches MAIL FROM.
     */
    private de.garvatia.dranovia.clientmodul.core.mail.model.Message createKasMessageModel(final MimeMessage message, final LoginContext loginContext,
            final List<Recipient> addresses, final Set<RecipientInfo> recipients, final String mailFrom,
            Consumer<String> uploadListener) throws SendMessageException, MessagingException, IOException, ParseException {

        LogTool.logOperation(LogTool.LogSeverity.INFO, "Verschlüssele KAS-Daten");

        AuthenticatedCipherText encryptedMessage = encryptionAttachmentService.encrypt(message);

        if (coreConfigurationService.isDebugmode()) {
            devTools.saveKasData(message, encryptedMessage.getCipherData());
        }

        // The upload is addressed to the current RCPT list, already shortened by earlier checks,
        // and its expiry is based on the first Date header value.
        String sharedLink = sendToKasAndRetrieveLink(loginContext, message,
                addresses.stream().map(Recipient::getEmail).collect(Collectors.toList()),
                encryptedMessage.getCipherData(),
                new MailDateFormat().parse(message.getHeader(MailHeader.DATE_HEADER.toString())[0]),
                mailFrom);

        // Called right after the upload returns and before the JSON is built.
        uploadListener.accept(sharedLink);
        // prepare KAS message
        MimeMessage kasMessage = new MimeMessage(message);

        // Raw, unscaled size: a mail of 14,000,000 raw bytes is routed by 10,000,000 but announced
        // here as 14000000.
        long mailSize = getMailSizeRaw(message);

        String kasJson = createKasPart(sharedLink, encryptedMessage.getEncryptionKey(), encryptedMessage.getSha256Hex(), mailSize);

        if (coreConfigurationService.isDebugmode()) {
            devTools.saveKasJson(message, kasJson);
        }

        if (devToolsConfig.isQaLoggingEnabled()) {
            LOG.info("SMTP - generierte KAS Struktur für Email {}: {}", message.getMessageID(), kasJson);
        }

        // Replaces the copied body with the JSON text in UTF-8; the copy keeps the original
        // headers.
        kasMessage.setText(kasJson, StandardCharsets.UTF_8.name());
        LogTool.logOperation(LogTool.LogSeverity.INFO, "KAS Struktur für Email wurde erzeugt.");
        de.garvatia.dranovia.clientmodul.core.mail.model.Message msgModel = createModel(kasMessage, recipients, mailFrom);
        msgModel.setHeader(MailHeader.CONTENT_TYPE_HEADER.toString(), "text/plain; charset=utf-8");
        msgModel.setHeader(MailHeader.CONTENT_DISPOSITION_HEADER.toString(), "x-kas");
        // X-KIM-KAS-EncSize is the ciphertext length, which differs from the raw size in
        // X-KIM-KAS-Size.
        msgModel.setHeader(MailHeader.CONTENT_TRANSFER_ENCODING_HEADER.toString(), "base64");
        msgModel.setHeader("X-KIM-KAS-Size", String.valueOf(mailSize));
        msgModel.setHeader("X-KIM-KAS-EncSize", String.valueOf(encryptedMessage.getCipherData().length));

        LOG.debug("KAS Struktur eingesetzt, Content-Type: {}", msgModel.getHeader(String.valueOf(MailHeader.CONTENT_TYPE_HEADER)));
        return msgModel;
    }

    /**
     * Serializes link, key, SHA-256 hex and raw size with a fresh ObjectMapper; a serialization
     * failure becomes 451 with the Jackson message.
     */
    private String createKasPart(String sharedLink, String key, String hash, long size) throws SendMessageException {

        KasData kasData = new KasData(sharedLink, key, hash, size);
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            return objectMapper.writeValueAsString(kasData);
        } catch (JsonProcessingException e) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "KAS-JSON-Struktur konnte nicht erzeugt werden: {}", e.getMessage());
            throw new SendMessageException(451, "Internal error: " + e.getMessage());
        }
    }

    /**
     * Computes the expiry as Date plus the account's TTL, formatted and parsed back with
     * MailDateFormat, then uploads the ciphertext for the given recipients and returns the shared
     * link from the response.
     */
    private String sendToKasAndRetrieveLink(LoginContext loginContext, MimeMessage message, List<String> recipients, byte[] encryptedMessage, Date messageDate, String mailFrom)
            throws SendMessageException, MessagingException {
        String messageID = message.getMessageID();
        try {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Bereite Versand an KAS für Message '{}' vor", messageID);
            Date expiresDate;
            try {
                expiresDate = new MailDateFormat().parse(getExpiresHeaderValue(messageDate, loginContext));
            } catch (ParseException ex) {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Expires-Datum ({}) konnte nicht für den KAS in das Datum{} umgewandelt werden: {}",
                        getExpiresHeaderValue(messageDate, loginContext), KAS_DATE_FORMAT, ex.getMessage());
                throw new SendMessageException(451, "Fehler beim Upload der Mail");
            }
            AddMaildataRequest request = new AddMaildataRequest(messageID, recipients, expiresDate, encryptedMessage);

            LogTool.logOperation(LogTool.LogSeverity.INFO, "übertrage Daten an den KAS. Bitte warten....");
            AddAttachmentResponse addAttachmentResponse = attachmentClientService.addMaildata(request, loginContext.getUsername(), loginContext.getPassword(), loginContext.getKonnektorContext().getKonnektorId());
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Message '{}' wurde an den KAS übertragen, Shared Link wurde entgegengenommen.", messageID);
            return addAttachmentResponse.getSharedLink();
        } catch (KasException e) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Message '{}' konnte nicht an den KAS übertragen werden. Antwortcode vom KAS ist {}.", messageID, e.getMessage());
            if (Objects.equals(INSUFFICIENT_STORAGE_HTTP_STATUS_CODE, e.getHttpStatus())) {
                LogTool.logOperation(LogTool.LogSeverity.INFO, "Nicht genügend Speicherplatz vorhanden.");
                throw new SendMessageException(521, "Nicht genügend Speicherplatz vorhanden.");
            }
            MimeMessage errorMail = errorMailService.createSendingDsnMessage(mailFrom, msgBundle.errorKimKasAttachmentAddTitle(),
                msgBundle.errorKimKasAttachmentAddMessage(
                    FORMATTER.format(message.getSentDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime()),
                    message.getSubject(),
                    KimMailErrorCode.CODE_4002.getErrorCode(),
                    e.getErrorStr()),
                KimMailErrorCode.CODE_4002);
            throw new SendMessageException(451, e.getMessage(), errorMail);
        } catch (Throwable ex) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Fehler beim Upload zum KAS: {}", ex.getMessage());
            LOG.debug("Upload zum KAS fehlgeschlagen", ex);
            MimeMessage errorMail = errorMailService.createSendingDsnMessage(mailFrom, msgBundle.errorKimKasAttachmentAddTitle(),
                msgBundle.errorKimKasAttachmentAddMessage(
                    FORMATTER.format(message.getSentDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime()),
                    message.getSubject(),
                    KimMailErrorCode.CODE_4002.getErrorCode(),
                    "Ein unbekannter Fehler ist in KAS aufgetreten."),
                KimMailErrorCode.CODE_4002);
            throw new SendMessageException(451, "Ein unbekannter Fehler ist in KAS aufgetreten.", errorMail);
        }
    }

    /**
     * getHeader(name, "") joins repeated values without a separator, so only an absent or
     * all-blank header counts as missing. A missing Date is set from the clock, and a missing
     * X-KIM-Dienstkennung gets the fixed default.
     */
    private void addMissingHeaders(final MimeMessage message) throws SendMessageException {
        try {
            if (StringUtils.isBlank(message.getHeader("Date", ""))) {
                LogTool.logOperation(LogTool.LogSeverity.INFO, "\"Date\"-Header fehlt. Es wird ein neuer Header mit aktueller Zeit hinzugefügt");
                message.setSentDate(new Date(clock.instant().toEpochMilli()));
            }
            if (StringUtils.isBlank(message.getHeader("X-KIM-Dienstkennung", ""))) {
                LogTool.logOperation(LogTool.LogSeverity.INFO, "Dienstkennung fehlt. Füge {} hinzu.", "KIM-Mail;Default;V1.0");
                message.setHeader("X-KIM-Dienstkennung", "KIM-Mail;Default;V1.0");
            }
        } catch (MessagingException e) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Fehler beim Hinzufügen der fehlenden Header zur Mail: {}", e.getMessage());
            throw new SendMessageException(451, "Erforderliche Mail-Header Fehlen");
        }
    }

    /**
     * Sets the client-module, PT and Konnektor version headers on the outer message. The Konnektor
     * value is fetched from the endpoint service on each call.
     */
    private void addProductInformationHeaders(final MimeMessage message, final String konnektorId) throws SendMessageException {
        try {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Füge Produktinformationsheader hinzu    {}: {}", "X-KIM-CMVersion", "ARV40_" + brandProperties.getCmProductVersion());
            message.setHeader("X-KIM-CMVersion", "ARV40_" + brandProperties.getCmProductVersion());
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Füge Produktinformationsheader hinzu    {}: {}", "X-KIM-PTVersion", brandProperties.getPtVersion());
            message.setHeader("X-KIM-PTVersion", brandProperties.getPtVersion());
            String konnektorVersionHeader = getKonnektorVersionHeader(konnektorId);
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Füge Produktinformationsheader hinzu    {}: {}", "X-KIM-KONVersion", konnektorVersionHeader);
            message.setHeader("X-KIM-KONVersion", konnektorVersionHeader);
        } catch (MessagingException e) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Fehler beim Hinzufügen der Produktinformation-Header zur Mail: {}", e.getMessage());
            throw new SendMessageException(451, "Erforderliche Mail-Header Fehlen");
        }
    }

    /**
     * Parses From and Sender strictly. A missing From, or more than one From address without a
     * Sender, throws InvalidMessageException; a header that can't be parsed gives 451.
     */
    private void checkForValidHeaders(final MimeMessage message) throws SendMessageException {
        try {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Prüfe Absenderintegrität");
            // Exception wird erzeugt, wenn kein "From" Header gesetzt ist, oder kein
            // "Sender" bei mehr als einem in "From" definierten Absender gesetzt ist
            InternetAddress[] fromHeader = getAddressHeader(message, "from");

            if (ArrayUtils.isEmpty(fromHeader)) {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Die Nachricht enthält keinen 'From' Header");
                throw new InvalidMessageException(CMErrorKey.CM_INVALID_HEADER, "no 'From' header defined");
            } else if (fromHeader != null && fromHeader.length > 1 && ArrayUtils.isEmpty(getAddressHeader(message, "sender"))) {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Die Nachricht enthält keinen 'Sender' Header");
                throw new InvalidMessageException(CMErrorKey.CM_INVALID_HEADER, "no 'Sender' header defined");
            }

        } catch (MessagingException ex) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Fehler beim Prüfen der Absender-Header: {}", ex.getMessage());
            throw new SendMessageException(451, "Erforderliche Mail-Header Fehlen");
        }
    }

    /**
     * Uses the scaled size with a strict comparison. With a maximum of 20,000,000, 28,000,001 raw
     * bytes scale to 20,000,000 and pass, while 28,000,014 scale to 20,000,010 and give 552.
     */
    private void checkPostboxLimits(final AccountLimit limits, final MimeMessage message) throws SendMessageException, MessagingException, IOException {
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Prüfe, ob die Mail zu groß für den Account ist");

        long mailSize = getMailSize(message);
        if (mailSize > limits.getMaxMailSize()) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Die Nachrichtengröße {} übersteigt die maximal erlaubte Größe des Postfaches", mailSize);
            throw new SendMessageException(552, "Nachrichtengröße übersteigt das administrative Limit");
        }
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Prüfung der maxMailSize war erfolgreich");
    }

    /**
     * Compares every header recipient (To, Cc and Bcc, lowercased) with the addresses that have
     * certificates. Addresses without one are removed from the certificate set, the RCPT list and
     * the headers. If nobody is left, the reply is 451 with the DSN; otherwise a 250 result
     * carries the DSN with codes 4003 and 4004.
     */
    private Optional<ValidationError> checkForRecipientsWithoutCert(MimeMessage message, Collection<RecipientInfo> recipients, List<Recipient> mailRecipients, String mailFrom)
        throws SendMessageException, MessagingException {
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Prüfe, ob es Empfänger ohne Zertifikat gibt");

        // Each address is re-parsed from its string form; a parse failure surfaces as an unchecked
        // RuntimeException.
        List<InternetAddress> allRecipients = convertToInternetAddress(message.getAllRecipients());

        List<String> recWithoutCert = filterMissingCertificates(recipients, allRecipients.toArray(new InternetAddress[0]));
        List<String> recWithCert = recipients.stream()
            .map(CertificateInfo::getIdentifier)
            .filter(addr -> !recWithoutCert.contains(addr)).toList();

        // Falls back to the current time when the mail has no Date, so the DSN text can always be
        // formatted.
        String sentDate = Optional.ofNullable(message.getSentDate()).orElse(new Date())
            .toInstant()
            .atZone(ZoneId.systemDefault())
            .toLocalDateTime()
            .format(FORMATTER);

        if (CollectionUtils.isNotEmpty(recWithoutCert)) {
            MimeMessage dsnMail = errorMailService.createSendingDsnMessage(
                mailFrom,
                msgBundle.errorMissingCertTitle(sentDate),
                msgBundle.errorMissingCertMessage(sentDate, message.getSubject(), String.join(", ", recWithCert), String.join(", ", recWithoutCert)),
                KimMailErrorCode.CODE_4003, KimMailErrorCode.CODE_4004);

            LogTool.logOperation(LogTool.LogSeverity.INFO, "Empfänger ohne Zertifikat gefunden: {}", String.join(", ", recWithoutCert));

            recipients.removeIf(elem -> recWithoutCert.contains((elem.getIdentifier())));
            mailRecipients.removeIf(elem -> recWithoutCert.contains((elem.getEmail())));
            removeInvalidRecipients(mailRecipients, message);

            if (recipients.isEmpty()) {
                // can't send an email without encryption certs
                throw new SendMessageException(451, msgBundle.errorMissingCertTitle(sentDate), dsnMail);
            }
            // Man geht von 1-n Empfängern aus, d.h. es kommt nur eine Mail zurück
            return Optional.of(new ValidationError(250, dsnMail));
        }
        return Optional.empty();
    }

    /**
     * Finds recipients whose certificates disagree on the Telematik ID, removes them from the
     * certificate set, the RCPT list and the headers, and reports them with codes 4004 and 4005.
     * It throws 451 when nobody is left and returns 250 otherwise. The sender is not in the set
     * yet, so only recipients are judged.
     */
    private Optional<ValidationError> checkForMultipleTelematikIds(final MimeMessage mail, Set<RecipientInfo> recipients, List<Recipient> mailRecipients, String mailFrom)
        throws SendMessageException, MessagingException {
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Prüfe, ob es Empfänger mit mehreren Telematik-IDs gibt");

        final List<String> multipleTelematikIds = getRecipientsWithMultipleTelematikIds(recipients);

        if (CollectionUtils.isNotEmpty(multipleTelematikIds)) {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Die Zertifikate des Empfängers {} beinhalten unterschiedliche Telematik-IDs", multipleTelematikIds.stream().collect(Collectors.joining(", ")));

            recipients.removeIf(elem -> multipleTelematikIds.contains(elem.getIdentifier()));
            mailRecipients.removeIf(elem -> multipleTelematikIds.contains(elem.getEmail()));
            removeInvalidRecipients(mailRecipients, mail);
            // The title doubles as the exception text for the case where no recipient is left.
            String errorMessage = msgBundle.errorMultipleTelematikIdTitle();

            // Built after the removals, so the DSN lists only the recipients that remain.
            MimeMessage dsnMail = errorMailService.createSendingDsnMessage(
                mailFrom,
                msgBundle.errorMultipleTelematikIdTitle(),
                msgBundle.errorMultipleTelematikIdMessage(
                    FORMATTER.format(mail.getSentDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime()),
                    mail.getSubject(),
                    recipientsToString(recipients),
                    multipleTelematikIds.stream().collect(Collectors.joining(", "))),
                KimMailErrorCode.CODE_4004, KimMailErrorCode.CODE_4005);

            if (recipients.isEmpty()) {
                // can't send an email without a valid recipient
                throw new SendMessageException(451, errorMessage, dsnMail);
            }
            // Man geht von 1-n Empfängern aus, d.h. es kommt nur eine Mail zurück
            return Optional.of(new ValidationError(250, dsnMail));
        }
        return Optional.empty();
    }

    /**
     * Yields one identifier per certificate entry, joined with ", ".
     */
    private String recipientsToString(Collection<RecipientInfo> recipients) {
        return recipients.stream().map(CertificateInfo::getIdentifier).collect(Collectors.joining(", "));
    }

    /**
     * Groups certificates by address and keeps every address for which
     * CertificateUtils.hasMatchingTelematikID returns false on its list.
     */
    private List<String> getRecipientsWithMultipleTelematikIds(Set<RecipientInfo> recipients) {
        Map<String, List<X509Certificate>> groupByIdentifier = CertificateInfo.groupByIdentifier(recipients);
        return groupByIdentifier.keySet().stream()
                .filter(key -> !CertificateUtils.hasMatchingTelematikID(groupByIdentifier.get(key)))
                .collect(Collectors.toList());
    }

    /**
     * Repeated header lines are joined with commas and parsed strictly; an absent header gives
     * null rather than an empty array.
     */
    private InternetAddress[] getAddressHeader(final MimeMessage msg, final String name) throws MessagingException {
        String s = msg.getHeader(name, ",");
        return s == null ? null : InternetAddress.parseHeader(s, true);
    }

    /**
     * Builds one RecipientInfo per address and certificate, so an address with two certificates
     * gives two entries, and an address with none gives no entry. Null entries are skipped.
     * Without a context, the standard Konnektor id is used and forceReloadVZD plays no part.
     */
    protected Set<RecipientInfo> getRecipientInfo(List<Recipient> addresses, Instant now, final KonnektorContext ctx, boolean forceReloadVZD) {
        Set<RecipientInfo> recipients = new HashSet<>();
        if (!addresses.isEmpty()) {
            for (Recipient address : addresses) {
                if (address != null) {
                    List<X509Certificate> certificates;
                    if (ctx != null) {
                        certificates = encryptionCertificateService.getValidCertificates(address.getEmail(), now, ctx, forceReloadVZD);
                    } else {
                        certificates = encryptionCertificateService.getCertificates(address.getEmail(), now, konnektorConfigurationService.getStandardKonnektorId());
                    }

                    for (final X509Certificate cert : certificates) {
                        recipients.add(new RecipientInfo(address.getEmail(), cert));
                    }
                }
            }
        }
        return recipients;
    }

    /**
     * Copies the message into the model, keeps in To, Cc and Bcc only addresses that have a
     * certificate (compared lowercased), and filters From and Sender against MAIL FROM. Read
     * failures become InvalidMessageException.
     */
    private de.garvatia.dranovia.clientmodul.core.mail.model.Message createModel(final MimeMessage original, final Collection<RecipientInfo> recipientInfos, final String mailFrom) {
        Set<String> recipientAddresses = recipientInfos.stream().map(CertificateInfo::getIdentifier).collect(Collectors.toSet());

        try {
            de.garvatia.dranovia.clientmodul.core.mail.model.Message message = new de.garvatia.dranovia.clientmodul.core.mail.model.Message(original);
            message.setTo(filterValid(recipientAddresses, (InternetAddress[]) message.getTo()));
            message.setCc(filterValid(recipientAddresses, (InternetAddress[]) message.getCc()));
            message.setBcc(filterValid(recipientAddresses, (InternetAddress[]) message.getBcc()));
            // From und Sender Header sollen entfernt werden, wenn sie nicht dem MAIL From übereinstimmen
            InternetAddress[] fromHeader = getAddressHeader(original, "from");
            InternetAddress[] senderHeader = getAddressHeader(original, "sender");
            filterFromAndSenderHeadersByMailFrom(message, fromHeader, senderHeader, mailFrom);
            return message;
        } catch (MessagingException | IOException e) {
            throw new InvalidMessageException("original message could not be read", e);
        }
    }

    /**
     * Each From entry whose address equals MAIL FROM, ignoring case, is replaced by the bare MAIL
     * FROM value, so display names are dropped and duplicates collapse. An empty From afterwards
     * throws; Sender is filtered the same way but may end up empty.
     */
    private void filterFromAndSenderHeadersByMailFrom(de.garvatia.dranovia.clientmodul.core.mail.model.Message message, InternetAddress[] fromHeader, InternetAddress[] senderHeader, String mailFrom) throws MessagingException {
        if (fromHeader != null) {
            message.removeHeaders("From");
            for (InternetAddress address : fromHeader) {
                if (mailFrom.equalsIgnoreCase(address.getAddress())) {
                    message.setFrom(mailFrom);
                } else {
                    LogTool.logOperation(LogTool.LogSeverity.INFO, "Adresse {} wurde aus From-Header entfernt, da sie nicht dem MAIL FROM entspricht.", address.getAddress());
                }
            }
        }

        // Also catches a message that had no From header to begin with, since the removal step is
        // skipped when fromHeader is null.
        if (message.getFrom() == null || 0 == (message.getFrom().length)) {
            // Exception wird erzeugt, wenn kein "From" Header gesetzt ist oder gegebene Werte entfernt wurden
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Die Nachricht enthielt keinen 'From' Header, der mit dem MAIL FROM Kommando übereinstimmt. Der 'From' Header ist nicht gefüllt.");
            throw new InvalidMessageException(CMErrorKey.CM_INVALID_HEADER, "From-Header enthielt nur ungültige Werte");
        }

        if (senderHeader != null) {
            message.removeHeaders("Sender");
            for (InternetAddress address : senderHeader) {
                if (mailFrom.equalsIgnoreCase(address.getAddress())) {
                    message.setSender(mailFrom);
                } else {
                    LogTool.logOperation(LogTool.LogSeverity.INFO, "Adresse {} wurde aus Sender-Header entfernt, da sie nicht dem MAIL FROM entspricht.", address.getAddress());
                }
            }
        }
    }

    /**
     * Refuses with 451 only when both hold: Content-Type contains "text/plain; charset=utf-8" and
     * Content-Disposition equals "x-kas", ignoring case, which is the shape of a KAS reference
     * message. Either condition alone passes.
     */
    private void headerIntegrityCheck(final MimeMessage mail) throws SendMessageException, MessagingException {
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Prüfe Integrität der Header");
        if (isContentTypeHeaderInvalid(mail)
                && isContentDispositionHeaderInvalid(mail)) {
            LOG.error("Invalid Content-Type - Content-Dispostion header combination");
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Integritätsprüfung der Mail fehlgeschlagen");
            throw new SendMessageException(451, "Nicht zulässiger Content in der zu sendenden Nachricht enthalten");
        }
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Integritätsprüfung der Mail erfolgreich");
    }

    /**
     * Null or empty MAIL FROM gives 451. Otherwise it is parsed strictly and must yield a
     * non-blank address containing '@'; a strict parse error also gives 451.
     */
    private void checkMailFrom(final String mailFrom) throws SendMessageException {
        if (mailFrom == null || StringUtils.isEmpty(mailFrom)) {
            throw new SendMessageException(451, "MAIL FROM wurde nicht gesendet, KIM-Mail kann nicht verschlüsselt werden.");
        } else {
            try {
                InternetAddress addr = new InternetAddress(mailFrom, true);
                if (StringUtils.isBlank(addr.getAddress()) || !addr.getAddress().contains("@")) {
                    throw new SendMessageException(451, "MAIL FROM enthält ungültigen Wert.");
                }
            } catch (AddressException e) {
                throw new SendMessageException(451, "MAIL FROM enthält ungültigen Wert.");
            }
        }
    }

    /**
     * A null array counts as empty. An address stays only when its lowercased form is in the
     * certificate address set.
     */
    private InternetAddress[] filterValid(final Set<String> recipientAddresses, final InternetAddress[] toBeFiltered) {
        return Arrays.stream(ArrayUtils.nullToEmpty(toBeFiltered))
                .map(InternetAddress.class::cast)
                .filter(address -> recipientAddresses.contains(extractAddress(address)))
                .toArray(InternetAddress[]::new);
    }

    /**
     * Returns the lowercased header addresses that have no certificate entry, in header order and
     * with duplicates kept.
     */
    private List<String> filterMissingCertificates(Collection<RecipientInfo> recipientInfos, final InternetAddress[] toBeFiltered) {
        Set<String> recipientAddresses = recipientInfos.stream().map(CertificateInfo::getIdentifier).collect(Collectors.toSet());
        return Arrays.stream(ArrayUtils.nullToEmpty(toBeFiltered)).map(InternetAddress.class::cast).map(this::extractAddress)
                .filter(address -> !recipientAddresses.contains(address))
                .collect(Collectors.toList());
    }

    /**
     * Builds the outer message around the encrypted bytes and copies across From, Sender, To
     * (always), Cc and Bcc when present, a fixed header list and every X-KIM header. It then adds
     * the product headers and folds. Expires is added after folding, based on the copied Date
     * header.
     */
    private MimeMessage wrap(de.garvatia.dranovia.clientmodul.core.mail.model.Message msgModel, byte[] toBeWrapped, final LoginContext loginContext, KimVersion headerKimVersion) throws SendMessageException {
        try {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Verpacke verschlüsselte Nachricht in KOM-LE-Nachricht");
            SMimeKimMessage smime = SMimeKimMessage.create(toBeWrapped, headerKimVersion.nonPlusVersion());
            if (ArrayUtils.isNotEmpty(msgModel.getFrom())) {
                LogTool.logOperation(LogTool.LogSeverity.INFO, "Kopiere From-Header in KOM-LE-Nachricht");
                smime.setFrom(InternetAddress.toString(msgModel.getFrom()));
            }

            if (Objects.nonNull(msgModel.getSender())) {
                LogTool.logOperation(LogTool.LogSeverity.INFO, "Kopiere Sender-Header in KOM-LE-Nachricht");
                smime.setSender(msgModel.getSender());
            }

            LogTool.logOperation(LogTool.LogSeverity.INFO, "Kopiere Header in KOM-LE-Nachricht: {}",
                    String.join(", ",
                            MimeMessage.RecipientType.TO.toString(), MimeMessage.RecipientType.CC.toString(), MimeMessage.RecipientType.BCC.toString(),
                            "X-KIM-Dienstkennung", "Date", "Reply-To", "Message-Id"));

            smime.setHeader(MimeMessage.RecipientType.TO.toString(), msgModel.getHeader(MimeMessage.RecipientType.TO.toString()));
            if (msgModel.hasHeader(MimeMessage.RecipientType.CC.toString())) {
                smime.setHeader(MimeMessage.RecipientType.CC.toString(), msgModel.getHeader(MimeMessage.RecipientType.CC.toString()));
            }
            if (msgModel.hasHeader(MimeMessage.RecipientType.BCC.toString())) {
                smime.setHeader(MimeMessage.RecipientType.BCC.toString(), msgModel.getHeader(MimeMessage.RecipientType.BCC.toString()));
            }

            // Blank or missing values are skipped, so no empty Reply-To is created.
            copyHeaders(smime, msgModel, "X-KIM-Dienstkennung", "Date", "Reply-To", "Message-Id");
            copyXKimHeaders(smime, msgModel);
            addProductInformationHeaders(smime, loginContext.getKonnektorContext().getKonnektorId());
            smime.foldHeaders();
            addExpiresHeader(smime, loginContext);

            if (coreConfigurationService.isDebugmode()) {
                devTools.saveKimEncryptedMessage(smime);
            }

            return smime;
        } catch (MessagingException | ParseException e) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Fehler beim Verpacken der Mail in die KOM-LE-Nachricht: {}", e.getMessage());
            throw new InvalidMessageException("message could not be read", e);
        }
    }

    /**
     * The name prefix is compared case-insensitively. setHeader replaces, so for a name that
     * occurs more than once the last value wins.
     */
    private void copyXKimHeaders(MimeMessage destination, de.garvatia.dranovia.clientmodul.core.mail.model.Message source) throws MessagingException {
        for (Header header : source.getHeaders()) {
            if (header.getName().toLowerCase().startsWith("X-Kim".toLowerCase())) {
                LogTool.logOperation(LogTool.LogSeverity.INFO, "Kopiere Header in KOM-LE-Nachricht: {}", header.getName());
                destination.setHeader(header.getName(), header.getValue());
            }
        }
    }

    private void copyHeaders(final MimeMessage destination, final de.garvatia.dranovia.clientmodul.core.mail.model.Message source, final String... headers) throws MessagingException {
        for (String header : headers) {
            if (StringUtils.isNotBlank(source.getHeader(header))) {
                destination.setHeader(header, source.getHeader(header));
            }
        }
    }

    /**
     * Lowercases with the German locale so that all address comparisons in this class use the same
     * form; a null address stays null.
     */
    private String extractAddress(InternetAddress address) {
        // sollte wirklich eine Adresse vorhanden ist,
        // soll in Kleinbuchstaben verglichen werden
        if (address.getAddress() != null) {
            return address.getAddress().toLowerCase(Locale.GERMAN);
        } else {
            return null;
        }
    }

    /**
     * Reads product name, product type, type version, hardware and firmware version from the
     * Konnektor's product information and puts each value in angle brackets in that order.
     */
    private String getKonnektorVersionHeader(final String konnektorId) {

        // X-KIM-KONVERSION: <Anbietername><Systemname><Produktversion><Hardwareversion><Produktdatenstand>
        final ProductInformation productInfo = konnektorEndpointService.getProductInformation(konnektorId);
        final ProductTypeInformation productTypeInfo = productInfo.getProductTypeInformation();

        // <Anbietername>
        String productName = productInfo.getProductMiscellaneous().getProductName();

        // <Produktversion>
        String productTypeVersion = productTypeInfo.getProductTypeVersion();

        // <Systemname>
        String productType = productTypeInfo.getProductType();

        final ProductVersionLocal local = productInfo.getProductIdentification().getProductVersion().getLocal();

        // <Hardwareversion>
        final String hwVersion = local.getHWVersion();

        // <Produktdatenstand>
        final String fwVersion = local.getFWVersion();

        return String.format("<%1s><%2s><%3s><%4s><%5s>", productName, productType, productTypeVersion, hwVersion, fwVersion);
    }

    /**
     * Serializes the part with its headers into memory; any write failure becomes an
     * InvalidMessageException.
     */
    private byte[] messageToBytes(MimePart msg) {
        try {
            try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                msg.writeTo(buffer);
                return buffer.toByteArray();
            }
        } catch (IOException | MessagingException e) {
            LOG.error("MimePart encoding was not possible", e);
            throw new InvalidMessageException("writing to byte stream failed");
        }
    }

    /**
     * Takes the first Date value of the outer message as the start and writes the start plus the
     * account's TTL days as Expires.
     */
    private void addExpiresHeader(final MimeMessage destination, final LoginContext loginContext) throws MessagingException, ParseException {
        Date expires = new MailDateFormat().parse(destination.getHeader(MailHeader.DATE_HEADER.toString())[0]);
        String expiresHeader = getExpiresHeaderValue(expires, loginContext);
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Füge Expires-Header hinzu: {}", expiresHeader);
        destination.setHeader(MailHeader.EXPIRES_HEADER.toString(), expiresHeader);
    }

    /**
     * Fetches the account limits again on every call. It adds the TTL in whole calendar days in
     * the default time zone, so a TTL of 90 gives the start date plus 90 days at the same time of
     * day.
     */
    private String getExpiresHeaderValue(final Date date, final LoginContext loginContext) {
        AccountLimit limit = accountLimitClientService.getLimits(loginContext.getUsername(), loginContext.getPassword(), loginContext.getKonnektorContext().getKonnektorId());
        int dataTtlInDays = limit.getDataTimeToLive();
        Calendar calExpires = Calendar.getInstance();
        calExpires.setTime(date); // Anfangsdatum
        calExpires.add(Calendar.DATE, dataTtlInDays);
        return new MailDateFormat().format(calExpires.getTime());
    }

    private boolean isContentTypeHeaderInvalid(final MimeMessage mail) throws MessagingException {
        return isInHeader(mail, MailHeader.CONTENT_TYPE_HEADER, "text/plain; charset=utf-8");
    }

    private boolean isContentDispositionHeaderInvalid(final MimeMessage mail) throws MessagingException {
        return headerEquals(mail, MailHeader.CONTENT_DISPOSITION_HEADER, "x-kas");
    }

    private boolean isInHeader(final MimeMessage mail, final MailHeader header, final String searchString) throws MessagingException {
        // A missing header is treated as "", so the check is false rather than failing.
        return StringUtils.containsIgnoreCase(Optional.ofNullable(mail.getHeader(header.toString(), null)).orElse(""), searchString);
    }

    private boolean headerEquals(final MimeMessage mail, final MailHeader header, final String equalsString) throws MessagingException {
        return StringUtils.equalsIgnoreCase(Optional.ofNullable(mail.getHeader(header.toString(), null)).orElse(""), equalsString);
    }

    /**
     * Integer truncation after division: 1,400,001 raw bytes give 1,000,000.
     */
    private long getMailSize(final MimeMessage mail) throws MessagingException, IOException {
        final long size = MimeUtils.size(mail);
        final long realsize = (long) (size / MAIL_SIZE_FACTOR);
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Die ermittelte Mailgröße der Nachricht ist {}", realsize);
        return realsize;
    }

    private long getMailSizeRaw(final MimeMessage mail) throws MessagingException, IOException {
        final long size = MimeUtils.size(mail);
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Die ermittelte Mailgröße der Nachricht für KAS-Daten ist {}", size);
        return size;
    }

    /**
     * A null array gives an empty mutable list. Each address keeps only the first result of
     * re-parsing its string form.
     */
    private List<InternetAddress> convertToInternetAddress(Address[] recipients) {
        List<InternetAddress> allRecipients = recipients == null ? new ArrayList<>() :
            Stream.of(recipients).map(Address::toString).map(a -> {
                try {
                    return InternetAddress.parse(a)[0];
                } catch (AddressException e) {
                    throw new RuntimeException(e);
                }
            }).collect(Collectors.toList());
        return allRecipients;
    }

    /**
     * Loggt alle Seriennummern von Verschlüsselungszertifkaten, die für die mail verwendet werden.
     */
    private void logSendEncryptionCertificates(Set<RecipientInfo> recipients) {
        // Debug level only, so the serial numbers appear only when debug logging is on.
        for (RecipientInfo info : recipients) {
            LOG.debug("Zertifikat mit Seriennummer {} wird zur Verschlüsselung für {} genutzt", info.getCertificate().getSerialNumber(), info.getIdentifier());
        }
    }

    /**
     * Looks up the card for the MAIL FROM user in the Konnektor context and creates a JWT with its
     * card handle. The folded token is set as X-KIM-Auth on the input message. An HBA card or an
     * IllegalStateException is turned into a MessagingException, which createRetry reports as an
     * unreadable message.
     */
    private void addXKimAuthHeader(final String mailFromUser, final LoginContext loginContext, final MimeMessage message) throws MessagingException {
        try {
            CardDto card = searchCardService.searchCardWithTelematikIdForUsername(mailFromUser, loginContext.getKonnektorContext());
            String jwt = jwtService.createSmtpToken(loginContext.getKonnektorContext(), card.getCardHandle(), mailFromUser, "ARV40_" + brandProperties.getCmProductVersion());
            String foldedJwt = MimeUtils.foldJwtHeaderValue(jwt);
            message.setHeader("X-KIM-Auth", foldedJwt);
        } catch (SearchCardServiceImpl.HbaUnsupportedException e) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "HBA-Karte kann nicht für die Erstellung des X-KIM-Auth-Headers genutzt werden: {}", e.getMessage());
            throw new MessagingException(e.getMessage(), e);
        } catch (IllegalStateException e) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "X-KIM-Auth-Header kann nicht erzeugt werden: {}", e.getMessage());
            throw new MessagingException(e.getMessage(), e);
        }

    }

    /**
     * Pairs a status with the DSN mail for checks that drop some recipients but let the mail go
     * on; the checks in this class always use 250.
     */
    private static class ValidationError {
        private int statusCode;

        private MimeMessage dsnMail;

        public ValidationError(int statusCode, MimeMessage dsnMail) {
            this.statusCode = statusCode;
            this.dsnMail = dsnMail;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public MimeMessage getDsnMail() {
            return dsnMail;
        }
    }

}
