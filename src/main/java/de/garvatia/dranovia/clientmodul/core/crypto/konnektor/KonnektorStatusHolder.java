/*
 * Keeps one static map from Konnektor id to a reachability flag and turns an entry into a
 * three-way status.
 */
package de.garvatia.dranovia.clientmodul.core.crypto.konnektor;

import java.util.HashMap;

/**
 * Holds the status of the Konnektor.
 */
public class KonnektorStatusHolder {

    private static final HashMap<String, Boolean> KONNEKTOR_STATUS_MAP = new HashMap<>();

    /**
     * Returns the live map itself, not a copy, so callers record flags by writing into it
     * directly.
     */
    public static HashMap<String, Boolean> getKonnektorStatusMap() {
        return KONNEKTOR_STATUS_MAP;
    }

    public static KonnektorStatus mapKonnektorStatusToFlag(String konnektorId) {
        if (KONNEKTOR_STATUS_MAP.containsKey(konnektorId)) {
            // A stored true gives CONNECTED and a stored false gives DISCONNECTED; an id that was
            // never stored falls through to UNCHECKED.
            return KONNEKTOR_STATUS_MAP.get(konnektorId) ? KonnektorStatus.CONNECTED : KonnektorStatus.DISCONNECTED;
        }
        return KonnektorStatus.UNCHECKED;
    }
}
