/*
 * Keeps user context data in memory under random ids and drops each entry after TTL_MINUTES
 * without use.
 */
package de.garvatia.dranovia.clientmodul.core.security;

import de.garvatia.dranovia.clientmodul.util.be.common.SecureRandomUtil;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.context.ApplicationScoped;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import net.jodah.expiringmap.ExpirationPolicy;
import net.jodah.expiringmap.ExpiringMap;

@ApplicationScoped
public class InMemoryUserContextStoreImpl implements UserContextStore {

    private ExpiringMap<String, UserContextData> store;
    private SecureRandom random;

    public InMemoryUserContextStoreImpl() {
        // The ACCESSED policy restarts an entry's timer on every access, so it expires TTL_MINUTES
        // after its last use rather than after creation.
        store = ExpiringMap.builder()
                .expiration(UserContextStore.TTL_MINUTES, TimeUnit.MINUTES)
                .expirationPolicy(ExpirationPolicy.ACCESSED)
                .variableExpiration()
                .build();
        random = SecureRandomUtil.newInstance();
    }

    @Override
    public String generateNewId() {
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Generiere neue ID für den UserContext");
        // 20 bytes give a 28-character Base64 id: 7 groups of 4 characters, with one '=' because
        // the last group holds 2 bytes. The id may contain '+' and '/'.
        byte[] rand = new byte[20];
        random.nextBytes(rand);
        return Base64.getEncoder().encodeToString(rand);
    }

    @Override
    public Optional<UserContextData> getDataByKey(String key) {
        // Unknown or expired keys yield an empty Optional.
        return Optional.ofNullable(store.get(key));
    }

    @Override
    public void storeData(String key, UserContextData data) {
        // put replaces any data already stored under the key.
        store.put(key, data);
    }
}
