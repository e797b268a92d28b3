/*
 * Resolves e-mail addresses against the VZD LDAP directory and answers three kinds of lookups: the
 * user certificates, the highest KIM version found in the kimData attribute, and the telematikID.
 * Each of these lookups goes through internalGetVzdEntry. That method searches one level below
 * dc=data,dc=vzd and maps each hit with VzdEntryMapper into a VzdEntry. Non-empty results are kept
 * in an expiring cache keyed by the lower-cased address. Each lookup requires exactly one entry
 * per address and throws DirectoryServiceException for duplicates or LDAP connection errors. The
 * cache is created in initCache, so that step must run before any lookup; it is emptied by a
 * ResetVzdCacheEvent or evicted per address.
 */
package de.garvatia.dranovia.clientmodul.core.vzd;

import de.garvatia.dranovia.clientmodul.core.config.CoreConfigurationService;
import de.garvatia.dranovia.clientmodul.core.crypto.ResetVzdCacheEvent;
import de.garvatia.dranovia.clientmodul.core.mail.model.VzdEntryInfo;
import de.garvatia.dranovia.clientmodul.core.mail.model.header.KimVersion;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.event.Observes;
import jakarta.inject.Inject;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import net.jodah.expiringmap.ExpirationPolicy;
import net.jodah.expiringmap.ExpiringMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.deltaspike.core.api.config.ConfigProperty;
import org.apache.directory.api.ldap.model.entry.Attribute;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.entry.Value;
import org.apache.directory.api.ldap.model.message.SearchScope;
import org.apache.directory.api.ldap.model.name.Dn;
import org.apache.directory.ldap.client.api.search.FilterBuilder;
import org.apache.directory.ldap.client.template.EntryMapper;
import org.apache.directory.ldap.client.template.LdapConnectionTemplate;
import org.apache.directory.ldap.client.template.exception.LdapRuntimeException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class DirectoryServiceImpl implements DirectoryService {
    /**
     * All searches start here with ONELEVEL scope, so only entries that are direct children of
     * this node are found; deeper entries are never returned.
     */
    static final String BASE_DN = "dc=data,dc=vzd";
    /**
     * Default for certificateAttribute; the ;binary option makes the directory deliver the
     * certificate as raw bytes, which readCertificateFromBytes parses.
     */
    static final String ATT_USER_CERTIFICATE = "userCertificate;binary";
    static final String ATT_MAIL = "mail";
    static final String ATT_KIM_DATA = "kimData";
    static final String ATT_TELEMATIK_ID = "telematikID";
    private static final Logger LOG = LoggerFactory.getLogger(DirectoryServiceImpl.class);

    @Inject
    private LdapConnectionTemplate ldap;

    @Inject
    private CoreConfigurationService coreConfigurationService;

    /**
     * The same value is both requested in the search and read back by VzdEntryMapper, so changing
     * it keeps request and mapping in step.
     */
    @Inject
    @ConfigProperty(name = "clientmodul.core.konnektor.vzd.userCertificate", defaultValue = ATT_USER_CERTIFICATE)
    private String certificateAttribute;

    /**
     * Maps the lower-cased e-mail address to its mapped search result; only non-empty results are
     * stored. The field is null until initCache has run.
     */
    private Map<String, List<VzdEntry>> vzdCache;

    /**
     * getSeconds drops any sub-second part of the configured Duration, so 1.5 s becomes 1 s. With
     * the CREATED policy an entry expires a fixed time after it was put, regardless of reads: with
     * a TTL of 3600 seconds, an entry put at second 0 is gone at second 3600 even if it was read
     * at second 3599.
     */
    @PostConstruct
    void initCache() {
        // konfigurierbare TTL für Cacheeinträge (sekundengenau, gemäß TTL_VZD_DATA)
        final long ttlSeconds = coreConfigurationService.getVzdMaxTtl().getSeconds();
        
        LOG.info("Initialisiere VZD-Cache mit TTL von {} Sekunden (TTL_VZD_DATA)", ttlSeconds);
        
        // Cache mit TTL und CREATED-Policy erstellen (Ablaufzeit zählt ab dem Einfügen des Eintrags)
        vzdCache = ExpiringMap.builder()
                .expiration(ttlSeconds, TimeUnit.SECONDS)
                .expirationPolicy(ExpirationPolicy.CREATED)
                .build();
    }

    /**
     * Cache leeren, wenn entsprechendes event hereinkommt.
     * 
     * 
     * @param resetEvent Event um den Cache zu leeren
     */
    void onClearCacheEvent(@Observes ResetVzdCacheEvent resetEvent) {
        // Drops every cached address at once, so the next lookup for any address queries LDAP
        // again.
        vzdCache.clear();
    }

    /**
     * Attribut für Zertifikatsabfranen konfigurieren.
     * 
     * Der Attributs-String muss mit ";binary" enden, damit die Zertifikate als
     * Binär-Blöcke vom VZD ausgeliefert werden.
     * 
     * 
     * @param certificateAttribute Attributname für Zertifikatsabfragen
     */
    void setCertificateAttribute(String certificateAttribute) {
        // Only affects searches started afterwards, because each search creates its VzdEntryMapper
        // with the current value; entries already cached keep the certificates that were read with
        // the old attribute.
        this.certificateAttribute = certificateAttribute;
    }

    /**
     * Same effect as the event handler above, but callable directly from within the package.
     */
    void resetCache() {
        vzdCache.clear();
    }

    @Override
    public void evictCacheEntry(String emailAddress) {
        // Lower-cases the key the same way internalGetVzdEntry stores it, so eviction works
        // whatever the caller's capitalisation; removing an address that is not cached does
        // nothing.
        final String lowerMail = StringUtils.lowerCase(emailAddress);
        if (vzdCache.remove(lowerMail) != null) {
            LOG.debug("VZD Cache-Eintrag für '{}' wurde entfernt", emailAddress);
        }
    }

    @Override
    public List<X509Certificate> findUserCertificates(String emailAddress) {
        try {
            // Entries without certificates are dropped before the uniqueness check. Two entries
            // for one address therefore pass as long as only one of them carries certificates, and
            // that entry's list is returned.
            final List<VzdEntry> vzdEntries = internalGetVzdEntry(emailAddress).stream()
                    .filter(vzdEntry -> vzdEntry.getUserCertificates() != null
                            && !vzdEntry.getUserCertificates().isEmpty())
                    .collect(Collectors.toList());
            if (vzdEntries.isEmpty()) {
                LOG.info("found no entries with email '{}' having userCertificate", emailAddress);
                return Collections.emptyList();
            }
            // Example: three matching entries that all carry certificates lead to this exception,
            // and the caller gets no certificates at all.
            if (vzdEntries.size() > 1) {
                LOG.error("found {} entries for '{}': {}", vzdEntries.size(), emailAddress, vzdEntries);
                throw new DirectoryServiceException(
                        "Non-unique email address '" + emailAddress + "'. Found " + vzdEntries + " directory entries instead of 1");
            }
            
            LOG.info("found {} with email '{}' having userCertificate", vzdEntries, emailAddress);
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Für die E-Mail Adresse wurden {} Zertifikate im VZD gefunden", vzdEntries.get(0).getUserCertificates().size());
            return vzdEntries.get(0).getUserCertificates();
        } catch (LdapRuntimeException e) {
            // A connection or search failure reported as LdapRuntimeException is logged and
            // rethrown as DirectoryServiceException, with the original as cause.
            LOG.error("Es ist ein Verbindungsfehler am VZD aufgetreten", e);
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Es ist ein Verbindungsfehler am VZD aufgetreten");
            throw new DirectoryServiceException(
                    "Cannot search in VZD for '" + emailAddress + "'", e);
        }
    }

    @Override
    public VzdEntryInfo findVzdEntryByEmailAddress(String emailAddress) throws EmailNotFoundInVzdException {
        // The result carries only the KIM version. A missing entry raises
        // EmailNotFoundInVzdException, while an entry without a kimData value for this address
        // yields version 1.0.
        final var vzdEntryInfo = new VzdEntryInfo();

        LogTool.logOperation(LogTool.LogSeverity.INFO, "Die KIM Version für {} wird vom VZD abgefragt", emailAddress);
        
        final Optional<VzdEntry> vzdEntryOptional = findUserVzdEntryWithKimData(emailAddress);
        if (vzdEntryOptional.isEmpty()) {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Kein Eintrag für {} wurde im VZD gefunden", emailAddress);
            throw new EmailNotFoundInVzdException(emailAddress);
        }

        final var vzdEntry = vzdEntryOptional.get();
        LogTool.logOperation(LogTool.LogSeverity.INFO, "VZD Eintrag für {} gefunden: {}", emailAddress, vzdEntry);

        // wenn ein Eintrag mit KimData Attributen gefunden wurde, dann wird hieraus die Version ermittelt
        final Optional<KimVersion> versionOptional = getMaxKimDataVersion(vzdEntry, emailAddress);
        if (versionOptional.isEmpty()) {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Kein Eintrag wurde im VZD gefunden, deswegen wird die Version '1.0' angenommen", emailAddress);
            // wenn kein Eintrag mit KimData Attributen gefunden wurde, dann wird von KIM Version 1.0 angenommen
            vzdEntryInfo.setKimVersion(KimVersion.KIM_VERSION1_0);
        } else {
            final var version = versionOptional.get();
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Die KIM Version für {} wurde im VZD gefunden {}", emailAddress, version);
            vzdEntryInfo.setKimVersion(version);
        }

        return vzdEntryInfo;
    }

    @Override
    public Optional<String> findTelematikIdForEmail(String emailAddress) {
        final Optional<VzdEntry> vzdEntryOptional = findUserVzdEntryWithKimData(emailAddress);
        // Empty both when no entry exists and when the entry lacks a telematikID; duplicates or
        // LDAP errors still throw DirectoryServiceException from the shared lookup.
        if (vzdEntryOptional.isEmpty() || vzdEntryOptional.get().getTelematikId() == null) {
            return Optional.empty();
        } else {
            return Optional.of(vzdEntryOptional.get().getTelematikId());
        }
    }

    /**
     * Shared by the KIM version and telematikID lookups. Unlike findUserCertificates, it does not
     * filter entries before the uniqueness check, so two entries for one address always fail here.
     */
    private Optional<VzdEntry> findUserVzdEntryWithKimData(String emailAddress) {
        try {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Suche nach KimData Version im VZD für {}", emailAddress);

            final List<VzdEntry> vzdEntries = internalGetVzdEntry(emailAddress);
            if (vzdEntries.isEmpty()) {
                LogTool.logOperation(LogTool.LogSeverity.INFO, "found no entries with email '{}'", emailAddress);
                return Optional.empty();
            }
            if (vzdEntries.size() > 1) {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "found {} entries for '{}': {}", vzdEntries.size(), emailAddress, vzdEntries);
                throw new DirectoryServiceException(
                        "Non-unique email address '" + emailAddress + "'. Found " + vzdEntries + " directory entries instead of 1");
            }

            LogTool.logOperation(LogTool.LogSeverity.INFO, "found {} with email '{}'", vzdEntries, emailAddress);

            final VzdEntry vzdEntry = vzdEntries.get(0);

            LogTool.logOperation(LogTool.LogSeverity.INFO, "Für die E-Mail Adresse wurden {} KimData Attribute im VZD gefunden", vzdEntry.getKimDataList() == null ? 0 : vzdEntry.getKimDataList().size());
            if (vzdEntry.getKimDataList() != null) {
                LogTool.logOperation(LogTool.LogSeverity.INFO, "Folgende Versionen wurden für die E-Mail-Adresse {} gefunden: {}", emailAddress, String.join(", ", vzdEntry.getKimDataList().stream().map(VzdKimDataEntry::toString).collect(Collectors.toList())));
            }

            return Optional.of(vzdEntry);
        } catch (LdapRuntimeException e) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Suche nach KimData ist fehlgeschlagen ({})", e.getMessage());
            throw new DirectoryServiceException(
                    "Cannot search in VZD for '" + emailAddress + "'", e);
        }
    }

    /**
     * Keeps only kimData values whose address equals the requested one, ignoring case. It converts
     * each version string with KimVersion.findByValue and returns the highest by compareToVersion;
     * no matching value gives an empty Optional. It calls stream on getKimDataList directly, which
     * VzdEntryMapper always sets to a list for searched entries.
     */
    private Optional<KimVersion> getMaxKimDataVersion(VzdEntry vzdEntry, String email) {
        return vzdEntry.getKimDataList().stream()
                .filter(e -> Strings.CI.equals(e.getEmail(), email))
                .map(VzdKimDataEntry::getKimVersion)
                .map(KimVersion::findByValue)
                // die String-Versionen werden in KimVersion umgewandelt und die höchste ausgewählt
                .max(KimVersion::compareToVersion);
    }

    /**
     * Sucht die VZD-Einträge zur E-Mail-Adresse. Nicht leere Treffer werden unter der klein
     * geschriebenen E-Mail-Adresse im Cache abgelegt und bei späteren Anfragen von dort geliefert.
     *
     * @param emailAddress E-Mail Adresse nach der gesucht werden soll
     * @return gefundene VzdEntries
     * @throws LdapRuntimeException bei LDAP-Fehler
     */
    private List<VzdEntry> internalGetVzdEntry(String emailAddress) {
        // The cache key is lower-cased but the LDAP filter below uses the address as given, so
        // queries that differ only in capitalisation share one cache entry.
        final String lowerMail = StringUtils.lowerCase(emailAddress);
        final List<VzdEntry> vzdEntries;
        if (vzdCache.containsKey(lowerMail)) {

            LogTool.logOperation(LogTool.LogSeverity.INFO, "Der VZD-Eintrag zur Email {} wurde aus dem Cache geholt", emailAddress);

            vzdEntries = vzdCache.get(lowerMail);
        } else {
            // Suche nur direkt unterhalb des "data" Baums (ONELEVEL)
            final String filter = FilterBuilder.and(
                    FilterBuilder.equal(ATT_MAIL, emailAddress)
            ).toString();
            // Requests only the attributes the mapper reads; certificateAttribute must be the same
            // value here and in the mapper, or certificates would not be delivered.
            final String[] searchAttributes = {ATT_MAIL, ATT_KIM_DATA, ATT_TELEMATIK_ID, certificateAttribute};
            // Returns one mapped VzdEntry per directory entry found; connection problems surface
            // as LdapRuntimeException, which the calling methods translate.
            vzdEntries = ldap.search(BASE_DN, filter, SearchScope.ONELEVEL, searchAttributes, new VzdEntryMapper(certificateAttribute));
            // Empty results are not cached, so an unknown address is searched in LDAP again on
            // every call.
            if (vzdEntries != null && !vzdEntries.isEmpty()) {
                this.vzdCache.put(lowerMail, vzdEntries);
            }
        }
        return vzdEntries;
    }

    /**
     * Parses one certificate value with the standard X.509 factory. A parse failure becomes a
     * DirectoryServiceException that reports only the byte count and stops the mapping of that
     * entry.
     */
    private static X509Certificate readCertificateFromBytes(byte[] certificateBytes) {
        try {
            final CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certificateBytes));
        } catch (CertificateException e) {
            throw new DirectoryServiceException(
                    "Error creating certificate from " + certificateBytes.length + " bytes");
        }
    }

    /**
     * Mapped view of one directory entry. Every field except dn is filled by VzdEntryMapper:
     * telematikId is null when the attribute is absent, and userCertificates is null when the
     * certificate attribute is absent.
     */
    static class VzdEntry {
        private final Dn dn;
        private String telematikId;

        private List<String> emails;
        private List<VzdKimDataEntry> kimDataList;
        private List<X509Certificate> userCertificates;

        public VzdEntry(Dn dn) {
            this.dn = dn;
        }

        public Dn getDn() {
            return dn;
        }

        public List<String> getEmails() {
            return emails;
        }

        public void setEmails(List<String> emails) {
            this.emails = emails;
        }

        public List<VzdKimDataEntry> getKimDataList() {
            return kimDataList;
        }

        public void setKimDataList(List<VzdKimDataEntry> kimDataList) {
            this.kimDataList = kimDataList;
        }

        /**
         * Never returns null: an entry whose certificate attribute was absent yields an empty
         * list, so callers can call size and isEmpty directly.
         */
        public List<X509Certificate> getUserCertificates() {
            return userCertificates != null ? userCertificates : Collections.emptyList();
        }

        public void setUserCertificates(List<X509Certificate> userCertificates) {
            this.userCertificates = userCertificates;
        }

        public void setTelematikId(String telematikId) {
            this.telematikId = telematikId;
        }

        public String getTelematikId() {
            return telematikId;
        }

        /**
         * Logs only the number of certificates, not the certificates themselves.
         */
        @Override
        public String toString() {
            return new ToStringBuilder(this)
                    .append("dn", getDn())
                    .append("emails", getEmails())
                    .append("kimDataList", getKimDataList())
                    .append("userCertificates.size", getUserCertificates().size())
                    .append("telematikId", getTelematikId())
                    .toString();
        }
    }

    /**
     * One parsed kimData value: an e-mail address, the KIM version string listed for it, and
     * optional app tags.
     */
    static class VzdKimDataEntry {
        private String email;

        private String kimVersion;

        @Deprecated
        private String appTags;

        public VzdKimDataEntry() {
        }

        public VzdKimDataEntry(String email, String kimVersion, String appTags) {
            this.email = email;
            this.kimVersion = StringUtils.isEmpty(kimVersion) ? KimVersion.KIM_VERSION1_0.toString() : kimVersion;
            this.appTags = appTags;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getKimVersion() {
            return kimVersion;
        }

        public void setKimVersion(String kimVersion) {
            this.kimVersion = kimVersion;
        }

        @Deprecated
        public String getAppTags() {
            return appTags;
        }

        @Deprecated
        public void setAppTags(String appTags) {
            this.appTags = appTags;
        }

        @Override
        public String toString() {
            return new ToStringBuilder(this)
                    .append("email", getEmail())
                    .append("kimVersion", getKimVersion())
                    .append("appTags", getAppTags())
                    .toString();
        }
    }

    /**
     * Turns each LDAP entry of a search result into a VzdEntry, reading certificates from the
     * attribute name passed in when the search was started.
     */
    static class VzdEntryMapper implements EntryMapper<VzdEntry> {

        private final String certificateAttribute;

        public VzdEntryMapper(String certificateAttribute) {
            this.certificateAttribute = certificateAttribute;
        }

        @Override
        public VzdEntry map(Entry entry) {
            final VzdEntry vzdEntry = new VzdEntry(entry.getDn());
            vzdEntry.setEmails(extractAttributesList(entry, ATT_MAIL));
            vzdEntry.setKimDataList(mapVzdKimDataFromString(extractAttributesList(entry, ATT_KIM_DATA)));
            vzdEntry.setTelematikId(extractSingleStringValue(entry, ATT_TELEMATIK_ID));
            mapCertificates(entry, vzdEntry);
            return vzdEntry;
        }

        /**
         * Returns a value of the attribute as a string, or null when the attribute is absent or
         * unreadable; every exception, including the one caused by a missing attribute, is
         * swallowed.
         */
        private String extractSingleStringValue(Entry entry, String attributeName) {
            try {
                return entry.get(attributeName).get().getString();
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Collects all values of a multi-valued attribute as strings. An absent attribute yields
         * an empty list, never null, which lets the kimData parsing and getMaxKimDataVersion skip
         * null checks.
         */
        private List<String> extractAttributesList(Entry entry, String attributeName) {
            final Stream<Value> attributesStream = entry.get(attributeName) != null
                    ? StreamSupport.stream(entry.get(attributeName).spliterator(), false) : Stream.empty();
            return attributesStream
                    .map(Value::getString)
                    .collect(Collectors.toList());
        }

        /**
         * Parses each kimData value as comma-separated address and version, in either order, with
         * optional app tags third. Values that cannot be parsed are dropped, so the result
         * contains no nulls.
         */
        private List<DirectoryServiceImpl.VzdKimDataEntry> mapVzdKimDataFromString(List<String> kimDataList) {
            return kimDataList.stream()
                    .map(entry -> {
                        if (entry == null) {
                            return null;
                        }

                        final String[] parts = entry.split(",", -1);
                        if (parts == null || parts.length == 0) {
                            return null;
                        }
                        if (parts.length == 1) {
                            // nur eine E-Mail-Adresse ohne Version: KIM Version 1.0 annehmen
                            if (parts[0].isEmpty() || !parts[0].contains("@")) {
                                return null;
                            }
                            return new VzdKimDataEntry(parts[0].trim(), KimVersion.KIM_VERSION1_0.toString(), null);
                        }

                        // optionales drittes Element: AppTags
                        final String appTags = parts.length > 2 ? StringUtils.trim(parts[2]) : null;

                        // Die Reihenfolge von E-Mail-Adresse und Version kann vertauscht sein:
                        // enthält der erste Teil ein '@', ist er die E-Mail-Adresse, sonst die Version.
                        if (Strings.CI.contains(parts[0], "@")) {
                            return new VzdKimDataEntry(StringUtils.trim(parts[0]), StringUtils.trim(parts[1]), appTags);
                        } else {
                            return new VzdKimDataEntry(StringUtils.trim(parts[1]), StringUtils.trim(parts[0]), appTags);
                        }
                    })
                    .filter(vzdKimDataEntry -> vzdKimDataEntry != null)
                    .collect(Collectors.toList());
        }

        /**
         * Sets certificates only when the configured attribute has at least one value, and
         * zero-length values are skipped. An entry whose values are all empty gets an empty list;
         * an entry without the attribute keeps null, which getUserCertificates turns into an empty
         * list.
         */
        private void mapCertificates(Entry entry, VzdEntry vzdEntry) {
            final Attribute userCertificateAttribute = entry.get(certificateAttribute);
            if (userCertificateAttribute != null && userCertificateAttribute.size() > 0) {
                vzdEntry.setUserCertificates(StreamSupport.stream(userCertificateAttribute.spliterator(), false)
                        .map(Value::getBytes)
                        .filter(bytes -> bytes != null && bytes.length > 0)
                        .map(DirectoryServiceImpl::readCertificateFromBytes)
                        .collect(Collectors.toList()));
            }
        }
    }
}
