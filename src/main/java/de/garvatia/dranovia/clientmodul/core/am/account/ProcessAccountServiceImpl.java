/*
 * Sets the KIM version on the user's account through the account API after first running the FD
 * certificate renewal check, and also offers that renewal check on its own. The JWT for the
 * account service is built from the card found for the username; an HBA without a configured user
 * ID turns into CancelMigrationException. setKimVersion maps that exception to false, rethrows
 * IllegalStateException unchanged and wraps every other exception in RuntimeException after
 * logging it.
 */
package de.garvatia.dranovia.clientmodul.core.am.account;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.garvatia.dranovia.clientmodul.core.am.AmException;
import de.garvatia.dranovia.clientmodul.core.am.account.model.AccountUpdate;
import de.garvatia.dranovia.clientmodul.core.dto.CardDto;
import de.garvatia.dranovia.clientmodul.core.dto.KonnektorContext;
import de.garvatia.dranovia.clientmodul.core.jwt.JwtService;
import de.garvatia.dranovia.clientmodul.core.mail.model.header.KimVersion;
import de.garvatia.dranovia.clientmodul.core.util.SearchCardService;
import de.garvatia.dranovia.clientmodul.core.util.SearchCardServiceImpl;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.bouncycastle.tls.TlsFatalAlertReceived;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class ProcessAccountServiceImpl implements ProcessAccountService {

    private static final Logger LOG = LoggerFactory.getLogger(ProcessAccountServiceImpl.class);

    @Inject
    private JwtService jwtService;

    @Inject
    private FDCertificateRenewalService renewalService;

    @Inject
    private AccountApiClientProducer accountApiClientProducer;

    @Inject
    private SearchCardService searchCardService;

    @Override
    public boolean setKimVersion(KonnektorContext konnektorContext, String username, String password, KimVersion kimVersion) {
        try {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Setze die KIM-Version von {} auf {}", username, kimVersion);
            // The token is built once, before renewal, and the lambda below ignores its arguments
            // and returns it, so renewal and the account update share one token.
            String jwt = generateJwt(konnektorContext, username);
            // With the shown renewal implementation, renewal errors are logged there and do not
            // stop the account update below.
            renewalService.checkAndRenewCertificate(username, password, konnektorContext, (s, s2) -> jwt);

            LOG.debug("Creating new AccountApi Client");
            AccountApiClient client = accountApiClientProducer.produce(username);

            AccountUpdate account = new AccountUpdate();
            account.setKimVersion(kimVersion.toString());
            // The JSON is built even when debug logging is off; a serialization failure ends up
            // wrapped in RuntimeException by the last catch.
            LOG.debug("Updating Account to {}", new ObjectMapper().writeValueAsString(account));
            setAccount(client, account, username, password, jwt, konnektorContext.getKonnektorId());
            LogTool.logOperation(LogTool.LogSeverity.INFO, "KIM-Version wurde auf {} aktualisiert", kimVersion.toString());
            return true;
        } catch (IllegalStateException ise) {
            throw ise;
        } catch (CancelMigrationException ex) {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Migration zu KIM 1.5 wurde nicht durchgeführt");
            return false;
        } catch (Exception ex) {
            if (ex instanceof TlsFatalAlertReceived) {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Die TLS Verbindung zum Fachdienst konnte nicht aufgebaut werden. Vermutlich ist ihr Fachdienstzertifikat ungültig.");
            } else {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Fehler beim Setzen der KIM-Version: {}", ex.getMessage());
            }
            throw new RuntimeException(ex);
        }
    }

    public void maybeRenewFachdienstzertifikat(KonnektorContext konnektorContext, String username, String password) {
        try {
            // Here the JWT is created lazily, only when the renewal actually runs, using the
            // captured context and username rather than the lambda's arguments.
            renewalService.checkAndRenewCertificate(username, password, konnektorContext, (ctx, str) -> generateJwt(konnektorContext, username));
        } catch (CancelMigrationException ex) {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Migration zu KIM 1.5 wurde abgebrochen, da es sich vermutlich um eine HBA handelt");
        }
    }

    private String generateJwt(KonnektorContext konnektorContext, String username) throws CancelMigrationException {
        CardDto card;

        try {
            // The card found for the username supplies the card handle that the JWT is built from.
            card = searchCardService.searchCardWithTelematikIdForUsername(username, konnektorContext);
        } catch (SearchCardServiceImpl.HbaUnsupportedException ex) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Die Migration zu KIM 1.5 wird abgebrochen, da mit einem HBA aufgerufen wurde und im Aufrufkontext des Logins keine User-ID konfiguriert wurde");
            throw new CancelMigrationException();
        }

        LOG.debug("Createing new JWT with Konnektor {} and Card {}", ToStringBuilder.reflectionToString(konnektorContext), card.getCardHandle());
        return jwtService.createAMServiceToken(konnektorContext, card.getCardHandle());
    }

    private void setAccount(AccountApiClient client, AccountUpdate account, String username, String password,
                            String jwt, String konnektorId) throws AmException {
        client.setAccount(account, username, password, jwt, konnektorId);
    }
    
    /**
     * Unchecked so it can escape the BiFunction lambda, whose apply method cannot declare checked
     * exceptions.
     */
    private class CancelMigrationException extends RuntimeException {}
}
