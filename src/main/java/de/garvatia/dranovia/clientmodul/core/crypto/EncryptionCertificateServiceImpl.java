package de.garvatia.dranovia.clientmodul.core.crypto;

import de.garvatia.dranovia.clientmodul.core.config.KonnektorConfigurationService;
import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.KonnektorService;
import de.garvatia.dranovia.clientmodul.core.dto.KonnektorContext;
import de.garvatia.dranovia.clientmodul.core.dvd.KonnektorEndpointService;
import de.garvatia.dranovia.clientmodul.core.util.EccUtils;
import de.garvatia.dranovia.clientmodul.core.util.RsaUtils;
import de.garvatia.dranovia.clientmodul.core.vzd.DirectoryService;
import de.garvatia.dranovia.clientmodul.core.vzd.DirectoryServiceException;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.event.Observes;
import jakarta.inject.Inject;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.jodah.expiringmap.ExpirationPolicy;
import net.jodah.expiringmap.ExpiringMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches VZD encryption certificates per lowercased email address, with a SHA-256 hash per entry
 * that is checked on every read.
 */
@ApplicationScoped
public class EncryptionCertificateServiceImpl implements EncryptionCertificateService {
    private static final Logger LOG = LoggerFactory.getLogger(EncryptionCertificateServiceImpl.class);

    @Inject
    private KonnektorConfigurationService konnektorConfigurationService;

    @Inject
    private DirectoryService directoryService;

    @Inject
    private KonnektorEndpointService konnektorEndpointService;

    @Inject
    private KonnektorService konnektorService;

    private Map<String, List<X509Certificate>> certificatesByEmailMap;

    /**
     * Holds one hash per key of certificatesByEmailMap, using the same lowercased key.
     */
    private final Map<String, byte[]> hashByEmailMap = new HashMap<>();

    @PostConstruct
    public void initialize() {
        // Entries expire a fixed VZD max TTL after they were written (CREATED policy), so reading
        // an entry never extends its lifetime. The listener runs asynchronously and drops the
        // matching hash unless the address was written again in the meantime.
        certificatesByEmailMap = ExpiringMap.builder()
                .expiration(konnektorConfigurationService.getVzdMaxTtl().toMillis(), TimeUnit.MILLISECONDS)
                .expirationPolicy(ExpirationPolicy.CREATED)
                .asyncExpirationListener((expiredEmail, certificates) -> {
                    synchronized (hashByEmailMap) {
                        if (!certificatesByEmailMap.containsKey(expiredEmail)) {
                            hashByEmailMap.remove((String) expiredEmail);
                        }
                    }
                })
                .build();
    }

    public boolean hasCertificates(final String emailAddress, final Instant verificationTime) {
        // An empty Konnektor id is passed on. It matters only when the cache misses and the ECC
        // support check runs.
        return !internalGetCertificates(emailAddress, verificationTime, "").isEmpty();
    }

    public boolean hasCertificates(final String emailAddress, final Instant verificationTime, final String konnektorId) {
        return !internalGetCertificates(emailAddress, verificationTime, konnektorId).isEmpty();
    }

    @Override
    public List<X509Certificate> getCertificates(final String emailAddress, final Instant verificationTime, final String konnektorId) {
        return Collections.unmodifiableList(internalGetCertificates(emailAddress, verificationTime, konnektorId));
    }

    /**
     * CDI Observer für den Reset-Cache-Event.
     * Führt die Bereinigung der internen Caches aus, wenn das Event gefeuert wird.
     *
     * @param resetEvent Das ausgelöste ResetVzdCacheEvent.
     */
    public void onResetCacheEvent(@Observes ResetVzdCacheEvent resetEvent) {
        LogTool.logOperation(LogTool.LogSeverity.INFO, "VZD Cache wird geleert");
        // Empties both the certificate map and the hash map.
        clearCache();
    }

    /**
     * CDI Observer for cache eviction events.
     * Removes specific entries from the cache when they expire in cache service.
     *
     * @param event the cache eviction event containing the email address
     */
    public void onCacheEviction(@Observes EncryptionCacheEvictionEvent event) {
        // The event key is lowercased like the cache keys.
        String emailAddress = event.getKey();
        try {
            certificatesByEmailMap.remove(emailAddress.toLowerCase(Locale.GERMAN));
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Encryption Cache wird geleert");
        } catch (Exception e) {
            LOG.error("Error clearing cache for email address '{}': {}", emailAddress, e.getMessage());
        }
    }

    /**
     * On a cache hit, date-invalid certificates are pruned. If nothing is left, or the cache
     * missed, the certificates are reloaded from VZD. The entry is rewritten only when the list
     * changed. A cached empty list is treated as a miss, so it triggers a new VZD lookup on every
     * call.
     */
    private List<X509Certificate> internalGetCertificates(final String emailAddress, final Instant verificationTime,
                                                          final String konnektorId) {
        // Get certificates from internal cache
        List<X509Certificate> certificates = getNewListFromCache(emailAddress);
        boolean dirty = false;

        // Filter certificates by current verificationTime (today or signing time)
        if (CollectionUtils.isNotEmpty(certificates)) {
            List<X509Certificate> invalidCertificates = findInvalidDateCertificates(emailAddress, certificates, verificationTime);
            if (!invalidCertificates.isEmpty()) {
                // The pruned list is written back so expired certificates are not checked again on
                // later reads.
                certificates.removeAll(invalidCertificates);
                dirty = true;
            }
        }
        // Retrieve new certificates from VZD if cache is empty
        if (CollectionUtils.isEmpty(certificates)) {
            certificates = loadAndFilterCertificates(emailAddress, verificationTime, konnektorId);
            dirty = true;
        }
        if (dirty) {
            // Cache processed certificates
            writeToCache(emailAddress, certificates);
        }
        return certificates;
    }

    private void writeToCache(final String emailAddress, final List<X509Certificate> certificates) {
        // Keys are lowercased with the German locale, so the same address in any case maps to one
        // entry.
        final String emailAddressLc = emailAddress.toLowerCase(Locale.GERMAN);
        // The hash is recomputed from the list being cached. getNewListFromCache compares against
        // it on every read.
        final byte[] hash = computeHash(certificates);
        synchronized (hashByEmailMap) {
            hashByEmailMap.put(emailAddressLc, hash);
            certificatesByEmailMap.put(emailAddressLc, certificates);
        }
    }


    /**
     * Löscht den Cache für eine bestimmte E-Mail-Adresse.
     * Wird aufgerufen, um das Zertifikat für eine E-Mail-Adresse gezielt zu entfernen.
     *
     * @param emailAddress Die E-Mail-Adresse, für die der Cache gelöscht werden soll.
     */
    private void clearCacheForEmail(final String emailAddress) {
        if (emailAddress == null || emailAddress.isBlank()) {
            LOG.warn("clearCacheForEmail() called with null or empty emailAddress");
            return;
        }
        final String emailAddressLc = emailAddress.toLowerCase(Locale.GERMAN);
        try {
            synchronized (hashByEmailMap) {
                certificatesByEmailMap.remove(emailAddressLc);
                hashByEmailMap.remove(emailAddressLc);
            }
            LogTool.logOperation(LogTool.LogSeverity.INFO, String.format("Encryption cache for '%s' wurde gelöscht", emailAddressLc));
        } catch (Exception e) {
            LOG.error("Fehler beim Löschen des Caches für '{}': {}", emailAddressLc, e.getMessage(), e);
        }
    }

    /**
     * If cache is not empty, a new list is returned to prevent accidental modification. Return empty list otherwise.
     * Throws if the cached certificates no longer match their stored hash.
     */
    private List<X509Certificate> getNewListFromCache(String emailAddress) {
        final String emailAddressLc = emailAddress.toLowerCase(Locale.GERMAN);
        final List<X509Certificate> certificates;
        final byte[] oldHash;
        synchronized (hashByEmailMap) {
            certificates = certificatesByEmailMap.get(emailAddressLc);
            oldHash = hashByEmailMap.get(emailAddressLc);
        }
        if (certificates != null) {
            // The digest covers the encoded bytes of every certificate in list order, so any
            // change to the cached list, including reordering, fails the read. A list with no
            // stored hash also fails, because the comparison against null is never equal.
            final byte[] newHash = computeHash(certificates);
            if (!Arrays.equals(oldHash, newHash)) {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Das Zertifikat im Cache wurde als manipuliert erkannt");
                throw new DirectoryServiceException("Encryption certificate security");
            }
            // Callers run removeAll on the returned list. Handing out the cached list itself would
            // change it, and the next read would then fail the hash check.
            return new ArrayList<>(certificates);
        }
        return new ArrayList<>();
    }

    /**
     * An empty list gives the digest of no input, which is non-null. Empty cached lists therefore
     * pass the check.
     */
    byte[] computeHash(final List<X509Certificate> certificates) {
        try {
            final MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            for (final X509Certificate c : certificates) {
                messageDigest.update(c.getEncoded());
            }
            return messageDigest.digest();
        } catch (Exception e) {
            throw new DirectoryServiceException("Cannot compute certificate hash", e);
        }
    }

    /**
     * Searches for any matching VZD certificates and filters out invalid ones. Does force reloading from VZD if
     * caller requests it
     *
     * @param emailAddress the email address to search the certificates for
     * @param verificationTime the date to use for certificate date validation
     * @param konnektorContext the Konnektor that will perform the encryption
     * @param forceReloadVZD force reloading from VZD bypassing any cached certificates
     * @return List with valid certificates
     */
    @Override
    public List<X509Certificate> getValidCertificates(final String emailAddress, final Instant verificationTime,
                                                      final KonnektorContext konnektorContext, final boolean forceReloadVZD) {
        // Clearing first makes internalGetCertificates miss and load from VZD.
        if (forceReloadVZD) {
            clearCacheForEmail(emailAddress);
        }
        List<X509Certificate> certificates = new ArrayList<>(
                internalGetCertificates(emailAddress, verificationTime, konnektorContext.getKonnektorId()));
        // Nothing is checked or written here. internalGetCertificates has already cached the empty
        // result.
        if (certificates.isEmpty()) {
            return Collections.emptyList();
        }
        boolean dirty = false;
        // The Konnektor check runs on every call, including cache hits. internalGetCertificates
        // applies only the date filter.
        final List<X509Certificate> invalidCertificates = findInvalidKonnektorCertificates(emailAddress, certificates, verificationTime,
                konnektorContext);
        if (!invalidCertificates.isEmpty()) {
            certificates.removeAll(invalidCertificates);
            dirty = true;
        }
        if (certificates.isEmpty()) {
            // Retry on new certificates if all cached certificates were invalidated
            certificates = loadAndFilterCertificates(emailAddress, verificationTime, konnektorContext.getKonnektorId());
            // Certificates the Konnektor has just rejected are removed from the fresh VZD result
            // by equality before the Konnektor check runs again.
            certificates.removeAll(invalidCertificates);
            // Filter out any invalid certificates
            certificates.removeAll(findInvalidKonnektorCertificates(emailAddress, certificates, verificationTime, konnektorContext));
            dirty = true;
        }
        // Cache processed certificates
        if (dirty) {
            // The written list may be empty. A later read then treats it as a miss and asks VZD
            // again.
            writeToCache(emailAddress, certificates);
        }
        return Collections.unmodifiableList(certificates);
    }

    public boolean hasEmailInCache(final String emailAddress) {
        return certificatesByEmailMap.containsKey(emailAddress.toLowerCase(Locale.GERMAN));
    }

    public void clearCache() {
        synchronized (hashByEmailMap) {
            certificatesByEmailMap.clear();
            hashByEmailMap.clear();
        }
    }

    private List<X509Certificate> loadAndFilterCertificates(final String emailAddress, final Instant verificationTime,
            final String konnektorId) {
        // VZD lookup as new search
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Select encryption certificates for '{}'", emailAddress);
        // The list is copied so that the removals below act on a local list. ECC and date
        // filtering run before the selection, so an ECC certificate that was dropped here can
        // never suppress its RSA partner.
        List<X509Certificate> certificates = new ArrayList<>(directoryService.findUserCertificates(emailAddress));
        // Remove all ECC certificates if Konnektor does not support ECC
        certificates.removeAll(findEccCertificatesIfUnsupported(emailAddress, certificates, konnektorId));
        // Remove all certificates that are not valid at the verification time
        certificates.removeAll(findInvalidDateCertificates(emailAddress, certificates, verificationTime));
        // Filter certificates - ECC preference, RSA fallback only when no partnering ECC exists
        // The returned list is mutable and owned by the caller.
        return selectEncryptionCertificates(certificates);
    }

    /**
     * Selects appropriate certificates for encryption:
     * <ul>
     *   <li>For each RSA encryption certificate, check if there's a "partnering" ECC encryption certificate</li>
     *   <li>If a partnering ECC certificate exists, exclude the RSA certificate (prefer ECC)</li>
     *   <li>Only use RSA certificates when no partnering ECC certificate is present</li>
     * </ul>
     * An RSA and an ECC certificate can be partnering, if both have the same iccsn or if both have
     * nearly the same issuance time (+- configurable value in seconds).
     */
    private List<X509Certificate> selectEncryptionCertificates(final List<X509Certificate> certificates) {
        // Certificates that are neither ECC nor RSA according to the utils are dropped. The result
        // lists all ECC certificates first, then the retained RSA certificates in input order.
        final List<X509Certificate> eccCertificates = certificates.stream()
                .filter(EccUtils::isEccCertificate)
                .toList();
        final List<X509Certificate> rsaCertificates = certificates.stream()
                .filter(RsaUtils::isRsaCertificate)
                .toList();
        final List<X509Certificate> certificatesForEncryption = new ArrayList<>(eccCertificates);
        final Map<String, List<X509Certificate>> eccCertsByIccsn = new HashMap<>();
        final List<X509Certificate> eccCertsWithoutIccsn = new ArrayList<>();
        partitionEccCertificatesByIccsnPresence(eccCertificates, eccCertsByIccsn, eccCertsWithoutIccsn);
        for (final X509Certificate rsaCertificate : rsaCertificates) {
            if (!hasPartnerEccCertificate(rsaCertificate, eccCertificates, eccCertsByIccsn, eccCertsWithoutIccsn)) {
                LOG.debug("No partnering ECC found, keeping RSA certificate (serialNumber={} for encryption.)", rsaCertificate.getSerialNumber());
                certificatesForEncryption.add(rsaCertificate);
            }
        }
        return certificatesForEncryption;
    }

    private void partitionEccCertificatesByIccsnPresence(final List<X509Certificate> eccCertificates,
                                          final Map<String, List<X509Certificate>> eccCertsWithAndByIccsn,
                                          final List<X509Certificate> eccCertsWithoutIccsn) {
        for (final X509Certificate eccCertificate : eccCertificates) {
            final String iccsn = extractIccsnFromSubject(eccCertificate);
            // A blank ICCSN is treated like a missing one.
            if (iccsn == null || iccsn.isBlank()) {
                eccCertsWithoutIccsn.add(eccCertificate);
                continue;
            }
            eccCertsWithAndByIccsn.computeIfAbsent(iccsn, k -> new ArrayList<>()).add(eccCertificate);
        }
    }

    /**
     * Checks whether an RSA certificate has a "partnering" ECC certificate.
     * ECC certificates that have the same ICCSN or whose issuance time lies within a configurable
     * time range are engaged as partnering.
     *
     * @param rsaCertificate the RSA certificate to check
     * @param allEccCertificates all ECC certificates in the list
     * @param eccCertsByIccsn list of ECC certificates with ICCSN mapped by ICCSN
     * @param eccCertsWithoutIccsn list of ECC certificates without ICCSN
     * @return true if a partnering ECC certificate is found
     */
    private boolean hasPartnerEccCertificate(final X509Certificate rsaCertificate,
                                             final List<X509Certificate> allEccCertificates,
                                             final Map<String, List<X509Certificate>> eccCertsByIccsn,
                                             final List<X509Certificate> eccCertsWithoutIccsn) {
        final String rsaIccsn = extractIccsnFromSubject(rsaCertificate);

        // An RSA certificate with an ICCSN pairs with an ECC certificate of the same ICCSN.
        // Otherwise it pairs only by time, and only with ECC certificates that have no ICCSN, so
        // an ECC certificate with a different ICCSN never pairs with it. An RSA certificate
        // without an ICCSN is compared by time against all ECC certificates.
        if (!StringUtils.isBlank(rsaIccsn)) {
            // First check if we found any ECC certificate with matching ICCSN
            if (eccCertsByIccsn.containsKey(rsaIccsn)) {
                LOG.debug("Found partnering ECC cert for RSA cert by ICCSN, removing RSA certificate (serialNumber={}) from certs for encryption", rsaCertificate.getSerialNumber());
                return true;
            }
            // Fall back to checking issuance time with ECC certs that have no iccsn at all
            final boolean hasMatchingEccCertWithoutIccsnByTime = hasPartneringEccCertificateByIssueTime(rsaCertificate,
                    eccCertsWithoutIccsn);
            if (hasMatchingEccCertWithoutIccsnByTime) {
                LOG.debug("Found partnering ECC cert for RSA cert by issuance time, removing RSA certificate (serialNumber={}) from certs for encryption", rsaCertificate.getSerialNumber());
            }
            return hasMatchingEccCertWithoutIccsnByTime;
        }
        // If RSA Cert has no iccsn, fall back to issuance time check with all ECC certs
        final boolean hasMatchingEccCertByTime = hasPartneringEccCertificateByIssueTime(rsaCertificate,
                allEccCertificates);
        if (hasMatchingEccCertByTime) {
            LOG.debug("Found partnering ECC cert for RSA cert by issuance time, removing RSA certificate (serialNumber={}) from certs for encryption", rsaCertificate.getSerialNumber());
        }
        return hasMatchingEccCertByTime;
    }

    /**
     * Extracts the ICCSN (ICC serial number, OID 2.5.4.5) from a certificate's subject.
     *
     * @param certificate the certificate to extract the ICCSN from
     * @return the ICCSN string value, or null if not present
     */
    private String extractIccsnFromSubject(final X509Certificate certificate) {
        try {
            final X500Name subject = new JcaX509CertificateHolder(certificate).getSubject();
            // Only the first serialNumber RDN and its first value are used. Any parse failure
            // returns null and counts as no ICCSN.
            final RDN[] serialNumberRdns = subject.getRDNs(BCStyle.SERIALNUMBER);
            if (serialNumberRdns == null || serialNumberRdns.length <= 0) {
                return null;
            }
            return serialNumberRdns[0]
                    .getFirst().getValue().toString();
        } catch (Exception e) {
            LOG.debug("Could not extract ICCSN from certificate subject", e);
            return null;
        }
    }

    /**
     * Checks if there is at least one ECC certificate whose issuance time (notBefore) is within a configured
     * time window compared to the given RSA certificate.
     *
     * @param rsaCertificate          RSA certificate
     * @param eccCertificates the ECC certificates to compare against
     * @return true if there are potential partnering ECC certificates
     */
    private boolean hasPartneringEccCertificateByIssueTime(final X509Certificate rsaCertificate, final List<X509Certificate> eccCertificates) {
        final long rsaIssueTime = rsaCertificate.getNotBefore().toInstant().getEpochSecond();
        final long matchingCertificatesCount = eccCertificates.stream().filter(eccCertificate -> {
            final long eccIssueTime = eccCertificate.getNotBefore().toInstant().getEpochSecond();
            // The tolerance is inclusive and is read from configuration for each comparison. For
            // example, with 60 s and an RSA notBefore of 10:00:00, an ECC notBefore of 10:01:00
            // matches but 10:01:01 does not.
            return Math.abs(eccIssueTime - rsaIssueTime) <=  konnektorConfigurationService.getCertEncryptionIssuanceToleranceInSec();
        }).count();
        // Several matches still count as a partner and are only logged.
        if (matchingCertificatesCount > 1) {
            LOG.warn("Multiple ECC certificates found within time window for RSA certificate with Serialnumber {}. Certs are treated as valid pairing based on time proximity.", rsaCertificate.getSerialNumber());
        }
        return matchingCertificatesCount > 0;
    }

    /**
     * Finds the certificates of the list that are not valid at the given date.
     */
    private List<X509Certificate> findInvalidDateCertificates(final String emailAddress, final List<X509Certificate> certificates, final Instant validityCheckDate) {
        final List<X509Certificate> invalidCertificates = certificates.stream()
                .filter(x509Certificate -> !isValid(x509Certificate, validityCheckDate))
                .collect(Collectors.toList());
        if (!invalidCertificates.isEmpty()) {
            LOG.warn("Removed {} certificates of '{}' due to invalid date validity", invalidCertificates.size(), emailAddress);
        }
        return invalidCertificates;
    }

    private boolean isValid(final X509Certificate x509Certificate, final Instant validityCheckDate) {
        long epochMilli = validityCheckDate.toEpochMilli();
        // Both bounds are inclusive at millisecond precision, so a certificate is still valid at
        // exactly its notAfter instant.
        return epochMilli >= x509Certificate.getNotBefore().getTime() && epochMilli <= x509Certificate.getNotAfter().getTime();
    }

    /**
     * Finds the ECC certificates to remove if the Konnektor does not support ECC encryption.
     * @return ECC certificates or empty list if the Konnektor supports ECC encryption or the list is empty
     */
    private List<X509Certificate> findEccCertificatesIfUnsupported(final String emailAddress, final List<X509Certificate> certificates, final String konnektorId) {
        // The Konnektor's ECC support is only queried when there is something to remove.
        if (!certificates.isEmpty() && !konnektorEndpointService.konnektorSupportsEccEncryption(konnektorId)) {
            List<X509Certificate> eccCertificates = CertificateFilter.findAlgorithmEccCertificates(certificates);
            if (!eccCertificates.isEmpty()) {
                LOG.debug("Removed {} ECC certificates of '{}' because not supported by Konnektor", eccCertificates.size(), emailAddress);
            }
            return eccCertificates;
        }
        return Collections.emptyList();
    }

    private List<X509Certificate> findInvalidKonnektorCertificates(final String emailAddress, final List<X509Certificate> certificates,
                                                                   final Instant verificationTime, final KonnektorContext konnektorContext) {
        final List<X509Certificate> invalidCertificates = certificates.stream()
                .filter(certificate -> !konnektorService.certificateIsValid(konnektorContext, certificate, verificationTime))
                .collect(Collectors.toList());
        if (!invalidCertificates.isEmpty()) {
            LOG.warn("Removed {} invalid certificates of '{}' due to verifyCertificate result", invalidCertificates.size(), emailAddress);
        }
        return invalidCertificates;
    }
}
