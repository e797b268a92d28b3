/*
 * Lookup contract keyed by e-mail address that covers certificates, entry info and an optional
 * telematik ID, plus eviction of a cache entry. The two entry lookups report a missing address
 * with EmailNotFoundInVzdException.
 */
package de.garvatia.dranovia.clientmodul.core.vzd;

import de.garvatia.dranovia.clientmodul.core.mail.model.VzdEntryInfo;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Optional;

public interface DirectoryService {

    List<X509Certificate> findUserCertificates(String recipient);

    VzdEntryInfo findVzdEntryByEmailAddress(String emailAddress)
            throws EmailNotFoundInVzdException;

    Optional<String> findTelematikIdForEmail(String emailAddress);

    /**
     * Implementations may override this with a different lookup, but the default throws exactly
     * what the regular lookup throws.
     */
    default VzdEntryInfo findVzdEntryByEmailAddressFresh(String emailAddress)
            throws EmailNotFoundInVzdException {
        // Default: same as the regular lookup
        return findVzdEntryByEmailAddress(emailAddress);
    }

    void evictCacheEntry(String emailAddress);
}
