/*
 * Fetches a user's account limits and caches them per credential pair. getLimits rejects an empty
 * username or password and derives a SHA-256 key from both. It then returns a cached AccountLimit
 * if one is present, and otherwise calls LimitApiClient and stores the result. Entries expire a
 * configured time after insertion, whether or not they are read. The container runs initCache
 * through @PostConstruct, and that must happen before getLimits can use the cache.
 */
package de.garvatia.dranovia.clientmodul.core.am;

import de.garvatia.dranovia.clientmodul.core.am.iaccountlimitservice.model.AccountLimit;
import de.garvatia.dranovia.clientmodul.core.config.CoreConfigurationService;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import net.jodah.expiringmap.ExpirationPolicy;
import net.jodah.expiringmap.ExpiringMap;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.tls.TlsFatalAlertReceived;

/**
 * Service responsible for executing AccountLimit API calls.
 */
@ApplicationScoped
public class AccountLimitClientService {

    @Inject
    private CoreConfigurationService configurationService;

    @Inject
    private LimitApiClient limitApi;

    /**
     * Keyed by the hash from cacheKey, so the same username with a different password gets a
     * separate entry and no plain password is held as a key.
     */
    private ExpiringMap<String, AccountLimit> accountLimitsCache;

    @PostConstruct
    private void initCache()
    {
        // With ExpirationPolicy.CREATED an entry's timer starts at put and reads do not extend it;
        // with a 10 minute TTL an entry loaded at 12:00 is gone at 12:10 even if read every
        // second.
        this.accountLimitsCache = ExpiringMap
                .builder()
                .expiration(configurationService.getAccountLimitCacheTtl().toMillis(), TimeUnit.MILLISECONDS)
                .expirationPolicy(ExpirationPolicy.CREATED).build();
    }

    public AccountLimit getLimits(String username, CharSequence password, String connectorId) {
        LogTool.logOperation(LogTool.LogSeverity.INFO,"Frage Account-Limits für {} ab", username);

        try {
            // isEmpty treats null and "" alike, so a missing credential fails before any cache
            // lookup or remote call.
            if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Die Anmeldeinformationen wurden nicht übermittelt");
                throw new AmException(
                    "Die Anmeldeinformationen wurden nicht übermittelt",
                    "Die Anmeldeinformationen wurden nicht übermittelt");
            } else {
                String cacheKey = cacheKey(username, password);
                AccountLimit accountLimit = accountLimitsCache.get(cacheKey);
                // A null result covers both a key that was never stored and an entry that has
                // already expired.
                if(accountLimit != null)
                {
                    LogTool.logOperation(LogTool.LogSeverity.INFO, "Die AccountLimits wurden im Cache gefunden: {}", accountLimit);
                    return accountLimit;
                }
                else
                {
                    // No lock spans the lookup and the put, so concurrent misses for the same key
                    // each call the remote service and the last put wins.
                    accountLimit = limitApi.getLimits(username, password, connectorId);
                    accountLimitsCache.put(cacheKey, accountLimit);
                    LogTool.logOperation(LogTool.LogSeverity.INFO,"Die AccountLimits wurden via getLimits geladen {}", accountLimit);
                    return accountLimit;
                }
            }
        }  catch (Exception e) {
            // TlsFatalAlertReceived only gets an extra log line; every exception, including the
            // AmException thrown above, is rethrown unchanged.
            if(e instanceof TlsFatalAlertReceived) {
                LogTool.logOperation(
                    LogTool.LogSeverity.ERROR,
                    "Die TLS Verbindung zum Fachdienst konnte nicht aufgebaut werden. "
                        + "Vermutlich ist ihr Fachdienstzertifikat ungültig.");
            }
            throw e;
        }

    }

    /**
     * The zero byte separates the two parts, so "ab"+"c" and "a"+"bc" hash differently; Base64 of
     * the 32-byte digest gives a 44-character key.
     */
    private static String cacheKey(String username, CharSequence password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(username.getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            digest.update(password.toString().getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a required algorithm on every Java platform, so this branch is not
            // expected to run.
            throw new IllegalStateException(e);
        }
    }
}
