/*
 * Looks up directory data by email address: certificates, an entry with version and OID lists, and
 * an optional Telematik ID. It can also evict a cached entry.
 */
package de.garvatia.dranovia.clientmodul.core.vzd;

import de.garvatia.dranovia.clientmodul.core.mail.model.VzdEntryInfo;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Optional;

public interface DirectoryService {
    List<X509Certificate> findUserCertificates(String email);

    /**
     * Declares a checked exception for an address without a directory entry.
     */
    VzdEntryInfo findVzdEntryByEmailAddress(String email) throws EmailNotFoundInVzdException;
    Optional<String> findTelematikIdForEmail(String senderAddress);
    void evictCacheEntry(String thisAddress);
}
