/*
 * Interface that maps access JWT strings to UserContextData, generates new ids and fixes
 * TTL_MINUTES at 60.
 */
package de.garvatia.dranovia.clientmodul.core.security;

import java.util.Optional;

public interface UserContextStore {
    public static final int TTL_MINUTES = 60;

    String generateNewId();

    Optional<UserContextData> getDataByKey(String accessJwt);

    void storeData(String accessJwt, UserContextData data);
}
