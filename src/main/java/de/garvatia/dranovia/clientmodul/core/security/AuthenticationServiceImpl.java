/*
 * Implements the login flow for a session held in the injected UserContext. authenticateCard gets
 * a JWT for a konnektor and card handle. authenticateAccount checks mail credentials against the
 * account manager using that JWT and konnektor id, so the card step has to come first.
 * getLoginStatus checks both steps again before reporting them. Account manager or DNS failures
 * either blank the stored mail and password or call userContext.clear(true). verifyPin works only
 * on its arguments: it resolves the card through the event service and asks the card service to
 * verify its PIN.
 */
package de.garvatia.dranovia.clientmodul.core.security;

import de.garvatia.dranovia.clientmodul.core.am.AmException;
import de.garvatia.dranovia.clientmodul.core.am.account.AccountApiClient;
import de.garvatia.dranovia.clientmodul.core.am.account.AccountApiClientProducer;
import de.garvatia.dranovia.clientmodul.core.am.account.model.AccountDetail;
import de.garvatia.dranovia.clientmodul.core.am.iaccountmanagerservice.model.GetAccount200Response;
import de.garvatia.dranovia.clientmodul.core.am.iaccountmanagerservice.v24.model.AccountV24;
import de.garvatia.dranovia.clientmodul.core.am.serviceinformation.ApiVersion;
import de.garvatia.dranovia.clientmodul.core.am.serviceinformation.ServiceInformationProvider;
import de.garvatia.dranovia.clientmodul.core.config.KonnektorConfigurationService;
import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.clientservice.KonnektorCardService;
import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.clientservice.KonnektorEventService;
import de.garvatia.dranovia.clientmodul.core.dns.DnsException;
import de.garvatia.dranovia.clientmodul.core.dto.AdmCardDto;
import de.garvatia.dranovia.clientmodul.core.dto.CardDto;
import de.garvatia.dranovia.clientmodul.core.dto.CardPinStatus;
import de.garvatia.dranovia.clientmodul.core.dto.KonnektorContext;
import de.garvatia.dranovia.clientmodul.core.internal.InternalKonnektorService;
import de.garvatia.dranovia.clientmodul.core.jwt.JwtService;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

@ApplicationScoped
public class AuthenticationServiceImpl implements AuthenticationService {

    @Inject
    protected JwtService jwtService;

    /**
     * Carries konnektor id, card handle, JWT and login mail and password between calls; it is the
     * only link between the card login and the account login.
     */
    @Inject
    protected UserContext userContext;

    @Inject
    private KonnektorCardService cardService;

    @Inject
    private InternalKonnektorService konnektorService;

    @Inject
    private KonnektorEventService eventService;

    @Inject
    private KonnektorConfigurationService konnektorConfigurationService;

    @Inject
    private AccountApiClientProducer accountApiClientProducer;

    @Inject
    private ServiceInformationProvider serviceInformationProvider;

    /**
     * A blank card handle is rejected with HTTP 400 before any konnektor lookup, but konnektorId
     * itself is not checked here.
     */
    public void authenticateCard(String konnektorId, String cardHandle) {
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Starte Authentisierung mit Konnektor " + konnektorId + " und Karte " + cardHandle);
        if (StringUtils.isBlank(cardHandle)) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Es wurde keine Karte übergeben");
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("CardHandle ist ein Pflichtfeld").build());
        }

        KonnektorContext konnektorContext = konnektorConfigurationService.getKonnektorContext(konnektorId);
        String jwt = jwtService.createAMServiceToken(konnektorContext, cardHandle);

        // The context is written only after the token was created, so a failing token request
        // leaves the previous session values as they were.
        userContext.setKonnektorId(konnektorId);
        userContext.setCardHandle(cardHandle);
        userContext.setJwt(jwt);
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Authentifizierung war erfolgreich und Token wurde erzeugt");
    }

    /**
     * Runs two optional checks before building the result: the card PIN status, when konnektor id
     * and card handle are both set, and a registerAccount probe, when a login mail is set. Either
     * check can throw, so a LoginInformation is returned only when both pass or are skipped.
     */
    public LoginInformation getLoginStatus() {
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Login-Status abgerufen");
        LoginInformation status = new LoginInformation();

        LogTool.logOperation(LogTool.LogSeverity.INFO, "Prüfe JWT anhand eines Aufrufs der Register-Account Schnittstelle am Account Manager");
        // isNoneBlank needs both values; if only one of them is set, the PIN check is skipped.
        if (StringUtils.isNoneBlank(userContext.getKonnektorId(), userContext.getCardHandle())) {
            // Die Karte darf entweder verifiziert oder im Zustand DISABLED sein
            AdmCardDto cardPinStatus = konnektorService.getCardPinStatus(userContext.getKonnektorId(), userContext.getCardHandle());
            // Only VERIFIED and DISABLED pass; any other status throws an AmException with code
            // "401" and leaves the context untouched.
            if (!List.of(CardPinStatus.VERIFIED, CardPinStatus.DISABLED).contains(cardPinStatus.getStatus())) {
                throw new AmException("401", "Karte ist im Status " + cardPinStatus.getStatus());
            }
        }
        if (StringUtils.isNotBlank(userContext.getLoginKimEmailAddress())) {
            try {
                AccountApiClient client = accountApiClientProducer.produce(userContext.getLoginKimEmailAddress());

                // The call only probes whether the account manager accepts the stored JWT and mail
                // address; its return value is ignored.
                client.registerAccount("123",
                        null,
                        null,
                        userContext.getLoginKimEmailAddress(),
                        null,
                        userContext.getJwt(),
                        userContext.getKonnektorId());
            } catch (AmException e) {
                // A 400 answer counts as a passing probe. Any other error code clears the context
                // with clear(true) and is rethrown.
                if (e.getErrorCode() != Response.Status.BAD_REQUEST.getStatusCode()) {
                    userContext.clear(true);
                    throw e;
                }
            } catch (DnsException e) {
                // A DnsException is never ignored: it always clears the context and is rethrown.
                userContext.clear(true);
                throw e;
            }
        }
        status.setCardHandle(userContext.getCardHandle());
        status.setKonnektorId(userContext.getKonnektorId());
        status.setUsername(userContext.getLoginKimEmailAddress());
        // jwtAvailable reflects the token's validity right now, so an expired token reports false
        // while card handle and konnektor id are still returned.
        status.setJwtAvailable(checkJwtExistsAndValid());
        return status;
    }

    public void logout(Boolean clearToken) {
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Beginne mit Logout");
        // clearToken is passed through unchanged, and userContext decides what is reset.
        userContext.clear(clearToken);
    }

    /**
     * Uses the given konnektorId and cardHandle, not the values in userContext, and stores
     * nothing. An unknown handle throws a plain RuntimeException; verifyCard gets a second
     * ContextType built from the same context.
     */
    public void verifyPin(String konnektorId, String cardHandle) {
        KonnektorContext ctx = konnektorConfigurationService.getKonnektorContext(konnektorId);
        ContextType contextType = createContextType(ctx);
        CardDto card = eventService.getCard(contextType, cardHandle, konnektorId).orElseThrow(() -> new RuntimeException("Card not found"));
        cardService.verifyCard(createContextType(ctx), card, konnektorId);
    }

    /**
     * Email and password are stored before the call. On any failure handleAuthenticationError
     * resets them, while JWT and konnektor id are kept.
     */
    public AccountDetail authenticateAccount(String username, String password) {
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Starte Account Authentisierung für kimMail " + username);
        userContext.setLoginEmail(username);
        userContext.setLoginPassword(password);

        try {
            AccountApiClient client = accountApiClientProducer.produce(username);

            // Sends the mail credentials together with the JWT and konnektor id from the context;
            // without a prior authenticateCard these come from whatever the context holds.
            AccountDetail account = client.getAccount(username, password, userContext.getJwt(), userContext.getKonnektorId());
            //Account ist nur aktiv, registriert, oder deregistriert
            if (!List.of("active", "registered", "deregistered").contains(account.getRegStat().toLowerCase())) {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Account nicht aktiv");
                throw new AmException("401", "Unauthorisiert");
            }
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Anmeldung war erfolgreich");
            return account;
        } catch (AmException e) {
            handleAuthenticationError(e);
            // A 404 becomes a new 401; every other code rethrows the original exception unchanged.
            if (Objects.equals(404, e.getErrorCode())) {
                // ein unbekannter Account wird wie eine fehlgeschlagene Anmeldung behandelt
                throw new AmException("401", "Unauthorisiert");
            } else {
                throw e;
            }
        } catch (DnsException dnse) {
            // DNS failures while producing the client or calling it are also reported as 401.
            handleAuthenticationError(dnse);
            throw new AmException("401", "Unauthorisiert");
        } catch (Exception e) {
            // Any other exception keeps its type and is rethrown after the credentials are
            // blanked.
            handleAuthenticationError(e);
            throw e;
        }
    }

    /**
     * Uses empty strings rather than null, so the isNotBlank check in getLoginStatus skips the
     * registerAccount probe afterwards.
     */
    private void handleAuthenticationError(Exception e) {
        LogTool.logOperation(LogTool.LogSeverity.ERROR, "Account Authentisierung fehlgeschlagen ({})", e.getMessage());
        userContext.setLoginEmail("");
        userContext.setLoginPassword("");
    }

    /**
     * Copies the four identifiers of a KonnektorContext into a new ContextType; each call returns
     * a fresh instance.
     */
    private ContextType createContextType(KonnektorContext ctx) {
        ContextType type = new ContextType();
        type.setClientSystemId(ctx.getClientSystemId());
        type.setMandantId(ctx.getMandantId());
        type.setUserId(ctx.getUserId());
        type.setWorkplaceId(ctx.getWorkplaceId());
        return type;
    }

    private boolean checkJwtExistsAndValid() {
        String jwt = userContext.getJwt();
        // A blank token short-circuits to false without calling jwtService.
        return StringUtils.isNotBlank(jwt) && jwtService.isTokenValid(jwt);
    }

    //methode isV24,gibt true zurück, wenn die gewünschte Version 2.4 ist, ansonsten false
    private boolean isV24(String username) {
        if (StringUtils.isBlank(username)) {
            return false;
        }

        // The version is looked up for the given mail address; a blank address never reaches the
        // provider.
        ApiVersion version = serviceInformationProvider.getApiVersion(username);

        return version == ApiVersion.V24;
    }

    //mapping eines V24-Accounts auf GetAccount200Response
    private GetAccount200Response mapV24(AccountV24 src) {
        // regStat is converted with value(), and both regStat and deregDate are set only when
        // present, so missing source values leave the target fields at their defaults.
        GetAccount200Response tgt = new GetAccount200Response();
        tgt.setUsername(src.getUsername());
        tgt.setKimVersion(src.getKimVersion());
        if (src.getRegStat() != null) {
            tgt.setRegStat(src.getRegStat().value());
        }
        if (src.getDeregDate() != null) {
            tgt.setDeregDate(src.getDeregDate());
        }
        return tgt;
    }
}
