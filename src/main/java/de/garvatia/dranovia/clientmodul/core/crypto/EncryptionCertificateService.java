package de.garvatia.dranovia.clientmodul.core.crypto;

import de.garvatia.dranovia.clientmodul.core.dto.KonnektorContext;

import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.List;

public interface EncryptionCertificateService {

    /**
     * Check if the cache holds valid certificates for the given email address
     */
    boolean hasCertificates(String emailAddress, Instant validationTime);

    /**
     * Same check as the two-argument overload, for the given konnektorId.
     */
    boolean hasCertificates(String emailAddress, Instant validationTime, String konnektorId);

    /**
     * Returns the valid certificates for the given email address
     */
    List<X509Certificate> getCertificates(String emailAddress, Instant validationTime, String konnektorId);

    List<X509Certificate> getValidCertificates(String recipient, Instant sendTime, KonnektorContext konnektorContext, boolean forceReloadVzd);

    /**
     * Unlike hasCertificates, this takes no validation time.
     */
    boolean hasEmailInCache(String email);

    /**
     * cleans all Cache (manual)
     */
    void clearCache();
}
