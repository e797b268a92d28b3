/*
 * Builds keystore alias strings for private keys and for credential username and password entries
 * per TLS partner, and classifies existing aliases by their suffix. An alias is the partner's enum
 * name, optionally followed by "-" and a Konnektor id, then a suffix naming the entry kind.
 * API_USER credential aliases never include a Konnektor id. The is...Alias checks test only the
 * suffix, so they accept aliases with or without a Konnektor part.
 */
package de.garvatia.dranovia.clientmodul.core.tls;

import de.garvatia.dranovia.clientmodul.core.dto.TlsClientAuthType;
import de.garvatia.dranovia.clientmodul.core.dto.TlsPartnerType;

import org.apache.commons.lang3.StringUtils;

public class StoreAliasUtil {

    /**
     * The suffixes embed TlsClientAuthType values, and the $u and $p endings separate username
     * entries from password entries.
     */
    private static final String CERT_SUFFIX = "_" + TlsClientAuthType.CERTIFICATE + "-pk";
    private static final String USERNAME_SUFFIX = "_" + TlsClientAuthType.PASSWORD + "-cred$u";
    private static final String PASSWORD_SUFFIX = "_" + TlsClientAuthType.PASSWORD + "-cred$p";
    private static final String API_USERNAME_SUFFIX = "_" + TlsClientAuthType.PASSWORD + "-api$u";
    private static final String API_PASSWORD_SUFFIX = "_" + TlsClientAuthType.PASSWORD + "-api$p";

    private StoreAliasUtil() {
    }

    /**
     * A null, empty or whitespace-only id falls back to the partner-only alias. Otherwise
     * (API_USER, "k1") gives "API_USER-k1" followed by CERT_SUFFIX.
     */
    public static String getPrivateKeyAlias(TlsPartnerType tlsPartnerType, String konnektorId) {
        if (StringUtils.isBlank(konnektorId)) {
            return getPrivateKeyAlias(tlsPartnerType);
        } else {
            return tlsPartnerType.name() + "-" + konnektorId + CERT_SUFFIX;
        }
    }

    public static String getPrivateKeyAlias(TlsPartnerType tlsPartnerType) {
        return tlsPartnerType.name() + CERT_SUFFIX;
    }

    /**
     * Unlike getPrivateKeyAlias, a blank id is not redirected here, so a null id produces the name
     * followed by "-null" and the suffix. A null partner throws NullPointerException at equals.
     */
    public static String getCredentialsAliasUsername(TlsPartnerType tlsPartnerType, String konnektorId) {
        if (tlsPartnerType.equals(TlsPartnerType.API_USER)) {
            return tlsPartnerType.name() + API_USERNAME_SUFFIX;
        } else {
            return tlsPartnerType.name() + "-" + konnektorId + USERNAME_SUFFIX;
        }
    }

    public static String getCredentialsAliasUsername(TlsPartnerType tlsPartnerType) {
        // API_USER is not dependant on the konnektor
        if (tlsPartnerType.equals(TlsPartnerType.API_USER)) {
            return tlsPartnerType.name() + API_USERNAME_SUFFIX;
        } else {
            return tlsPartnerType.name() + USERNAME_SUFFIX;
        }
    }

    public static String getCredentialsAliasPassword(TlsPartnerType tlsPartnerType, String konnektorId) {
        if (tlsPartnerType.equals(TlsPartnerType.API_USER)) {
            return tlsPartnerType.name() + API_PASSWORD_SUFFIX;
        } else {
            return tlsPartnerType.name() + "-" + konnektorId + PASSWORD_SUFFIX;
        }
    }

    public static String getCredentialsAliasPassword(TlsPartnerType tlsPartnerType) {
        // API_USER is not dependant on the konnektor
        if (tlsPartnerType.equals(TlsPartnerType.API_USER)) {
            return tlsPartnerType.name() + API_PASSWORD_SUFFIX;
        } else {
            return tlsPartnerType.name() + PASSWORD_SUFFIX;
        }
    }

    /**
     * Matches both the per-Konnektor and the partner-only key aliases, and a null alias throws
     * NullPointerException.
     */
    public static boolean isPrivateKeyAlias(String alias) {
        return alias.endsWith(CERT_SUFFIX);
    }

    public static boolean isUsernameAlias(String alias) {
        return alias.endsWith(USERNAME_SUFFIX)
                || alias.endsWith(API_USERNAME_SUFFIX);
    }

    public static boolean isPasswordAlias(String alias) {
        return alias.endsWith(PASSWORD_SUFFIX)
                || alias.endsWith(API_PASSWORD_SUFFIX);
    }
}
