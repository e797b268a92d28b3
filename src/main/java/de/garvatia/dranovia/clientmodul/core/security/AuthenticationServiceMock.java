/*
 * Replaces AuthenticationServiceImpl through CDI specialization, but only in the Development
 * project stage, and simulates logins without a konnektor or account manager. State is kept in
 * instance fields of this application-scoped bean instead of UserContext, so all clients share one
 * simulated session. Thread sleeps imitate call latency. Certain inputs force failures: a card
 * handle starting with "hba", a password equal to one of four error codes, and a status part of
 * the card handle other than VERIFIED.
 */
package de.garvatia.dranovia.clientmodul.core.security;

import de.garvatia.dranovia.clientmodul.core.am.AmException;
import de.garvatia.dranovia.clientmodul.core.am.account.model.AccountDetail;
import de.garvatia.dranovia.clientmodul.core.exception.CMErrorKey;
import de.garvatia.dranovia.clientmodul.core.exception.KonnektorClientException;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;
import de.dranovia.ws.conn.cardservice.v8.PinStatusEnum;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.Specializes;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.deltaspike.core.api.exclude.Exclude;
import org.apache.deltaspike.core.api.projectstage.ProjectStage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
@Specializes
@Exclude(exceptIfProjectStage = ProjectStage.Development.class)
public class AuthenticationServiceMock extends AuthenticationServiceImpl {

    private static final Logger LOG = LoggerFactory.getLogger(AuthenticationServiceMock.class);

    private String jwt;
    private String address;
    private String password;

    /**
     * Card session fields, reset to empty strings by clear(true) together with jwt.
     */
    private String konnektorId;
    private String cardHandle;

    /**
     * Counts getLoginStatus calls. It is incremented before the check, so with a start of 0 the
     * 101st call sees 101, resets to 0 and throws a 401.
     */
    private int counter;

    @Override
    public void authenticateCard(String konnektorId, String cardHandle) {
        LOG.info("authenticateCard");
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // Handles starting with "hba" fail after the delay and wipe the whole mock session,
        // including card data.
        if (cardHandle.startsWith("hba")) {
            clear(true);
            throw new AmException("500", "Error");
        }

        this.konnektorId = konnektorId;
        this.cardHandle = cardHandle;
        jwt = "jwt";
    }

    @Override
    public LoginInformation getLoginStatus() {
        LOG.info("loginStatus");
        counter++;

        var status = new LoginInformation();

        status.setCardHandle(cardHandle);
        status.setKonnektorId(konnektorId);
        // The fake token counts as available whenever it is non-empty; no validity check is made.
        status.setJwtAvailable(!StringUtils.isEmpty(jwt));
        LOG.info("LoginInfo, JWT: " + jwt);
        status.setUsername(address);
        LOG.info("UserContext: {}", StringUtils.join(new String[]{address, jwt, konnektorId, cardHandle}, ", "));


        if (counter > 100) {
            counter = 0;
            throw new AmException("401", "Unauthorisiert");
        }

        return status;
    }

    @Override
    public void logout(Boolean clearToken) {
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Beginne mit Logout");
        clear(clearToken);
    }

    @Override
    public void verifyPin(String konnektorId, String cardHandle) {
        LOG.info("verifyPin");
        // The handle is read as "<id>#<status>". For example, "c1#VERIFIED" succeeds after 100 ms,
        // while "c1#OTHER" fails after 2 s with an AM error. A handle without "#" throws
        // ArrayIndexOutOfBoundsException.
        if (cardHandle.split("#")[1].equals(PinStatusEnum.VERIFIED.name())) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } else {
            try {
                Thread.sleep(2_000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            throw new KonnektorClientException(CMErrorKey.AM_ERROR, "Mock AM Error");
        }
    }

    @Override
    public AccountDetail authenticateAccount(String username, String password) {
        LOG.info("authenticateAccount");
        try {
            Thread.sleep(100);

        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // A password of "401", "404", "500" or "502" becomes both the code and the message of an
        // AmException; the stored address and password are left untouched.
        if (List.of("401", "404", "500", "502").contains(password)) {
            throw new AmException(password, password);
        }
        address = username;
        this.password = password;
        jwt = "jwt";
        var account = new AccountDetail();
        account.setUsername(username);
        account.setKimVersion("1.5");

        return account;
    }

    public String getAddress() {
        return address;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Empty strings rather than null make getLoginStatus report jwtAvailable false through
     * isEmpty.
     */
    private void clear(boolean clearCardAuthentication) {
        address = "";
        password = "";
        if (clearCardAuthentication) {
            jwt = "";
            konnektorId = "";
            cardHandle = "";
        }
    }



}
