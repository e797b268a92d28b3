package de.garvatia.dranovia.clientmodul.core.mail.util;

import de.garvatia.dranovia.clientmodul.core.config.CoreConfigurationService;
import de.garvatia.dranovia.clientmodul.core.mail.MailMessageBundle;

import jakarta.mail.Address;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility-Klasse für die Validierung von FROM-Header und deren korrekten Darstellung im Body.
 */
public final class FromHeaderValidationUtils {

    private static final Logger LOG = LoggerFactory.getLogger(FromHeaderValidationUtils.class);

    private FromHeaderValidationUtils() {}

    /**
     * Erstellt den Fehlerkörper für FROM-Header Probleme im Nachrichtentext.
     *
     * @param validationError die Fehlermeldung
     * @param refId           Referenz ID
     * @param msgBundle       sprachabhängige nachrichtentexte
     * @return formatierter Fehlertext
     */
    public static String buildErrorBody(String validationError, String refId, final MailMessageBundle msgBundle) {
        // The validation message, disclaimer and footer are separated by blank lines.
        return validationError + "\n\n" +
                msgBundle.errorKimMailIntegrityCheckAttachmentsDisclaimer(refId) + "\n\n" +
                msgBundle.errorKimMailIntegrityCheckFooter();
    }

    /**
     * Validation des FROM Headers.
     * Verwendet {@link MailMessageBundle} für sprachabhängige Fehlertexte.
     *
     * @param mimeMessage          MIME nachricht die geprüft wird
     * @param configurationService configuration service für Parameter
     * @param msgBundle            Lookup für sprachabhängige Texte
     * @return Fehlernachricht, sofern eine vorliegen sollte
     * @throws MessagingException wenn beim Prüfen der Nachricht Fehler auftreten
     */
    public static String validate(MimeMessage mimeMessage, CoreConfigurationService configurationService, MailMessageBundle msgBundle)
            throws MessagingException {
        // Raw header lines are counted first. A single From line may still carry several
        // addresses, which are checked below.
        String[] fromHeaders = mimeMessage.getHeader("From");
        if (fromHeaders == null || fromHeaders.length == 0) {
            return msgBundle.errorFromHeaderValidationMissing();
        }

        if (fromHeaders.length > 1) {
            return msgBundle.errorFromHeaderValidationMultipleHeaders();
        }

        Address[] fromAddresses = mimeMessage.getFrom();
        if (fromAddresses == null || fromAddresses.length == 0) {
            return msgBundle.errorFromHeaderValidationMissing();
        }

        // Several addresses are only rejected when the check is enabled; otherwise only the first
        // address is validated.
        if (fromAddresses.length > 1 && configurationService.isFromMultiAddressCheckEnabled()) {
            return msgBundle.errorFromHeaderValidationMultipleAddresses();
        }

        Address firstAddress = fromAddresses[0];

        if (firstAddress instanceof InternetAddress internetAddress) {
            String emailAddress = internetAddress.getAddress();
            if (emailAddress == null || !emailAddress.contains("@")) {
                return msgBundle.errorFromHeaderValidationInvalidDomain();
            }

            String domain = emailAddress.substring(emailAddress.indexOf('@') + 1);
            String expectedSuffix = configurationService.getRecipientsDomainSuffix();

            if (!domain.toLowerCase(Locale.ROOT).endsWith(expectedSuffix.toLowerCase(Locale.ROOT))) {
                LOG.warn("FROM-Domain '{}' endet nicht auf erwarteten Suffix '{}'", domain, expectedSuffix);
                return msgBundle.errorFromHeaderValidationInvalidDomain();
            }
        } else {
            return msgBundle.errorFromHeaderValidationInvalidDomain();
        }

        // Null means the header passed every check.
        return null;
    }

}
