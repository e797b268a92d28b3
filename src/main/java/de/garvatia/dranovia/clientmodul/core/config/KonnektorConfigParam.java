/*
 * Builds per-Konnektor property keys by placing the Konnektor id between a fixed prefix and a
 * fixed suffix.
 */
package de.garvatia.dranovia.clientmodul.core.config;

public class KonnektorConfigParam {

    /**
     * For example, id k1 gives clientmodul.core.konnektor.k1.uri; a null id puts the text null
     * into the key, because string concatenation does not throw.
     */
    public static String getKonnektorUriKey(String konnektorId) {
        return "clientmodul.core.konnektor." + konnektorId + ".uri";
    }

    public static String getKonnektorTlsAuthKey(String konnektorId) {
        return "clientmodul.core.konnektor." + konnektorId + ".tlsAuth";
    }

    public static String getIsStandardKonnektorKey(String konnektorId) {
        return "clientmodul.core.konnektor." + konnektorId + ".isStandardKonnektor";
    }

    /**
     * All four context keys share the .context. segment, so a Konnektor's context values sit under
     * one common sub-prefix.
     */
    public static String getKonnektorClientSystemId(String konnektorId) {
        return "clientmodul.core.konnektor." + konnektorId + ".context.clientSystemId";
    }

    public static String getKonnektorUserId(String konnektorId) {
        return "clientmodul.core.konnektor." + konnektorId + ".context.userId";
    }

    public static String getKonnektorWorkplaceId(String konnektorId) {
        return "clientmodul.core.konnektor." + konnektorId + ".context.workplaceId";
    }

    public static String getKonnektorMandantId(String konnektorId) {
        return "clientmodul.core.konnektor." + konnektorId + ".context.mandantId";
    }
}
