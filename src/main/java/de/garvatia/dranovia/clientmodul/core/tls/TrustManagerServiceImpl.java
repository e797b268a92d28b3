package de.garvatia.dranovia.clientmodul.core.tls;

import de.garvatia.dranovia.clientmodul.core.config.KonnektorConfigurationService;
import de.garvatia.dranovia.clientmodul.core.config.SystemInfoService;
import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.KonnektorService;
import de.garvatia.dranovia.clientmodul.core.dto.KonnektorContext;
import de.garvatia.dranovia.clientmodul.core.dto.TlsPartnerType;
import de.garvatia.dranovia.clientmodul.core.security.SecurePasswordApiService;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Der TrustManagerServiceImpl verwaltet einen Truststore, initial jedoch leer.
 *
 * Der Truststore wird nach Änderungen automatisch auf Disk abgelegt.
 *
 */
@ApplicationScoped
public class TrustManagerServiceImpl implements TrustManagerService {

    private static final Logger LOG = LoggerFactory.getLogger(TrustManagerServiceImpl.class);
    private static final String TRUST_STORE_FILENAME = "trustStore";

    @Inject
    private SystemInfoService systemInfoService;
    @Inject
    private KonnektorService konnektorService;

    @Inject
    private KonnektorConfigurationService konnektorConfigurationService;

    @Inject
    private SecurePasswordApiService securePasswordApiService;

    private KeyStore keyStore;
    private Path keyStorePath;
    private char[] keyStorePwd;

    public TrustManagerServiceImpl() {
    }

    /**
     * konnektorService and konnektorConfigurationService stay null here. The konnektorId-based
     * getTrustManagers calls and FD wrapping need them injected.
     */
    public TrustManagerServiceImpl(SystemInfoService systemInfoService, SecurePasswordApiService securePwdService) {
        this.systemInfoService = systemInfoService;
        this.securePasswordApiService = securePwdService;
    }

    /**
     * Every other method uses keyStore and keyStorePath, so start() must have run first, whether
     * called by the container or by hand.
     */
    @PostConstruct
    public void start() {
        // Erstellt einen Trust Store oder liest diesen ein
        loadOrCreateKeyStore();
    }

    public void stop() {
        // Macht aktuell nichts
    }

    /**
     * TrustManagers für einen bestimmten Tls Partnertyp abrufen.
     * 
     * @param tlsPartner Zu betrachtender Partnertyp
     * @param konnektorId ID des Konnektors
     * @return liste von TrustManagern
     */    
    @Override
    public TrustManager[] getTrustManagers(TlsPartnerType tlsPartner, String konnektorId) {
        // The Konnektor context is looked up per call, so every call builds fresh trust managers
        // from the current store.
        KonnektorContext ctx = konnektorConfigurationService.getKonnektorContext(konnektorId);
        return getTrustManagers(tlsPartner, ctx);
    }

    public TrustManager[] getTrustManagers(TlsPartnerType tlsPartner, KonnektorContext ctx) {
        try {
            // The provider is named explicitly, so the BCJSSE provider must be registered;
            // otherwise getInstance throws NoSuchProviderException, which is turned into a
            // TlsException.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm(), "BCJSSE");
            tmf.init(keyStore);
            TrustManager[] tms = tmf.getTrustManagers();
            // Only FD connections get the ClientModulTrustManager wrapper. Other partner types,
            // and trust managers that are not X509ExtendedTrustManager, are returned as the
            // factory created them.
            if (tlsPartner == TlsPartnerType.FD) {
                for (int i=0; i < tms.length; i++) {
                    if (tms[i] instanceof X509ExtendedTrustManager) {
                        tms[i] = new ClientModulTrustManager(
                            (X509ExtendedTrustManager) tms[i], 
                            konnektorService,
                            ctx
                        );
                    }
                }
            }
            return tms;
        } catch (NoSuchAlgorithmException | KeyStoreException | NoSuchProviderException e) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Der Truststore konnte nicht erstellt werden");
            throw new TlsException("Error creating TrustManager for TLS", e);
        }
    }
    
    
    /**
     * Erstellt TrustManager auf Basis der Zertifikate im Truststore.
     * 
     * @return die TrustManager für den Truststore
     */
    @Override
    public TrustManager[] getTrustManagers() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm(), "BCJSSE");
            tmf.init(keyStore);
            return tmf.getTrustManagers();
        } catch (NoSuchAlgorithmException | KeyStoreException | NoSuchProviderException e) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Der Truststore konnte nicht erstellt werden");
            throw new TlsException("Error creating TrustManager for TLS", e);
        }
    }

    /**
     * Ruft das TLS-Zertifikat aus dem Truststore ab.
     * Für Konnektor-Zertifikate wird weiterhin nur das Erste ausgegeben. Die weiteren müssen über die getCertificates Methode abgerufen werden. 
     * @param tlsPartnerType ID vom TLS Zertifikat
     * @param konnektorId ID des Konnektors
     * @return TLS-Zertifikat aus dem Truststore oder ein leeres Optional, wenn nicht vorhanden
     */
    public Optional<Certificate> getCertificate(TlsPartnerType tlsPartnerType, String konnektorId) {
        String alias;

        // Alias scheme: MALWARE ignores konnektorId, and a blank id gives just the type name;
        // otherwise it is type-konnektorId, e.g. "KON-k1". The same rule is repeated in
        // getCertificates, addCertificate, removeCertificate and findAlias and must stay identical
        // there.
        if(tlsPartnerType.equals(TlsPartnerType.MALWARE) || StringUtils.isBlank(konnektorId)) {
            alias = tlsPartnerType.name();
        } else {
            alias = tlsPartnerType.name().concat("-").concat(konnektorId);
        }

        try {
            // KON and MALWARE may hold several entries. Only the first one the alias enumeration
            // yields is returned, and an empty list gives an empty Optional.
            if (List.of(TlsPartnerType.KON, TlsPartnerType.MALWARE).contains(tlsPartnerType)) {
                List<Certificate> certificates = getCertificates(tlsPartnerType, konnektorId);

                return certificates.isEmpty() ? Optional.empty(): Optional.of(certificates.get(0));
            }
            else
                return Optional.ofNullable(keyStore.getCertificate(alias));
        } catch (KeyStoreException e) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, String.format("Das Zertifikat für das Alias \"%s\" konnte nicht aus dem Truststore gelesen werden", tlsPartnerType));
            throw new TlsException("Error reading certificate", e);
        }
    }

    /**
     *  Ruft die TLS-Zertifikate aus dem Truststore ab.
     *  @param tlsPartnerType ID der TLS Zertifikate
     *  @param konnektorId ID des Konnektors
     *  @return Liste der tlsPartnerType Zertifikate
     */
    @Override
    public List<Certificate> getCertificates(TlsPartnerType tlsPartnerType, String konnektorId) {
        List<Certificate> certificates = new ArrayList<>();

        String aliasPrefix;
        if(tlsPartnerType.equals(TlsPartnerType.MALWARE) || StringUtils.isBlank(konnektorId)) {
            aliasPrefix = tlsPartnerType.name();
        } else {
            aliasPrefix = tlsPartnerType.name().concat("-").concat(konnektorId);
        }

        try {
            if (List.of(TlsPartnerType.KON, TlsPartnerType.MALWARE).contains(tlsPartnerType)) {
                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    // Matching uses the exact alias or its "-chain-" prefix, so all chain entries written by
                    // addCertificate (prefix-chain-i) are collected, and no other Konnektor's.
                    if (alias.equals(aliasPrefix) || alias.startsWith(aliasPrefix + "-chain-")) {
                        Certificate certificate = keyStore.getCertificate(alias);
                        if (certificate != null) {
                            certificates.add(certificate);
                        }
                    }
                }
            } else {
                // Types other than KON and MALWARE have at most one entry, stored under the exact
                // alias.
                Certificate certificate = keyStore.getCertificate(aliasPrefix);
                if (certificate != null) {
                    certificates.add(certificate);
                }
            }

            return certificates;
        } catch (Exception e) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, String.format("Fehler beim Abrufen der Zertifikate für das Alias-Präfix \"%s\"", aliasPrefix));
            throw new TlsException("Error retrieving certificates from trust store", e);
        }
    }

    /**
     * Ruft das TLS-Zertifikat aus dem Truststore ab.
     *
     * @param tlsPartnerType ID des TLS Zertifikats
     * @return das TLS-Zertifikat aus dem Truststore oder ein leeres Optional, wenn nicht vorhanden
     */
    @Override
    public Optional<Certificate> getCertificate(TlsPartnerType tlsPartnerType) {
        // With a null konnektorId the alias is just the type name.
        return getCertificate(tlsPartnerType, null);
    }

    /**
     * Trägt das TLS-Zertifikat in den Truststore ein.
     * @param tlsPartnerType Alias des TLS-Zertifikats im Truststore
     * @param certificate TLS-Zertifikat
     * @param konnektorId ID des Konnektors
     */
    @Override
    public void addCertificate(TlsPartnerType tlsPartnerType, Certificate certificate, String konnektorId) {
        String aliasPrefix;
        if(tlsPartnerType.equals(TlsPartnerType.MALWARE) || StringUtils.isBlank(konnektorId)) {
            aliasPrefix = tlsPartnerType.name();
        } else {
            aliasPrefix = tlsPartnerType.name().concat("-").concat(konnektorId);
        }
        try {
            // MALWARE always keeps a list of certificates. KON keeps a list only when a
            // konnektorId is given. KON without an id, and every other type, uses a single alias
            // that is overwritten.
            if (tlsPartnerType.equals(TlsPartnerType.MALWARE) || (tlsPartnerType.equals(TlsPartnerType.KON) && !StringUtils.isBlank(konnektorId))) {
                List<Certificate> existingCertificates = getCertificates(tlsPartnerType, konnektorId);
                existingCertificates.add(certificate);
                HashSet<Certificate> set = new HashSet<>();
                // HashSet.add returns false for a certificate equal to one already seen, so this
                // keeps only the first occurrence of each certificate and keeps list order.
                // Existing entries come first, so re-adding a stored certificate changes nothing.
                Predicate<Certificate> distinctBySerialNumber = cert -> set.add(cert);
                List<Certificate> uniqueCertificates = existingCertificates.stream()
                        .filter(distinctBySerialNumber)
                        .collect(Collectors.toList());

                // The alias and its "-chain-" entries are removed before the list is written back. The
                // entries are then renumbered from zero, so an alias such as KON-k1-chain-1 may
                // point to a different certificate after each add.
                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    if (alias.equals(aliasPrefix) || alias.startsWith(aliasPrefix + "-chain-")) {
                        keyStore.deleteEntry(alias);
                    }
                }

                // Two stored certificates plus one new one give KON-k1-chain-0, KON-k1-chain-1 and
                // KON-k1-chain-2.
                for (int i = 0; i < uniqueCertificates.size(); i++) {
                    String chainAlias = aliasPrefix + "-chain-" + i;
                    keyStore.setCertificateEntry(chainAlias, uniqueCertificates.get(i));
                }

            } else {
                keyStore.setCertificateEntry(aliasPrefix, certificate);
            }
        } catch (KeyStoreException e) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, String.format("Das Zertifikat für das Alias \"%s\" konnte nicht in den Truststore eingetragen werden", tlsPartnerType));
            throw new TlsException("Error adding certificate to trust store", e);
        }
        // Reached only when the keystore update succeeded. A KeyStoreException leaves the file
        // unchanged.
        saveKeyStoreToDisk(); // Speichert Änderungen an KeyStore
    }

    @Override
    public void addCertificate(TlsPartnerType tlsPartnerType, Certificate certificate) {
        addCertificate(tlsPartnerType, certificate, null);
    }

    /**
     * Entfernt den Eintrag aus dem Truststore.
     *
     * @param alias Alias, unter dem das TLS Zertifikat gespeichert ist
     */
    public void removeCertificate(String alias) {
        try {
            if (keyStore.containsAlias(alias)) {
                keyStore.deleteEntry(alias);
            }
        } catch (KeyStoreException e) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, String.format("Der Truststore-Eintrag für das Alias \"%s\" konnte nicht entfernt werden", alias));
            throw new TlsException("Error removing certificate from trust store", e);
        }
        saveKeyStoreToDisk(); // Speichert Änderungen an KeyStore
    }

    /**
     * Entfernt den Eintrag aus dem Truststore.
     * @param tlsPartnerType Typ des TLS Partners zu dem das zu entfernende Zertifikat gehört
     * @param konnektorId ID des Konnektors
     * @param serialNumber Serialnumber des Zertifikats
     */
    public void removeCertificate(TlsPartnerType tlsPartnerType, String konnektorId, BigInteger serialNumber) {
        String aliasPrefix;
        if(tlsPartnerType.equals(TlsPartnerType.MALWARE) || StringUtils.isBlank(konnektorId)) {
            aliasPrefix = tlsPartnerType.name();
        } else {
            aliasPrefix = tlsPartnerType.name().concat("-").concat(konnektorId);
        }

        List<Certificate> existingCertificates = getCertificates(tlsPartnerType, konnektorId);

        // Every entry under the prefix must be an X509Certificate, or the cast throws
        // ClassCastException. Only the first certificate with the serial number is removed, and an
        // unknown serial number does nothing.
        existingCertificates.stream()
                .filter(x -> ((X509Certificate) x).getSerialNumber().equals(serialNumber))
                .findFirst()
                .ifPresent(toRemove -> {
                    // Initialised so the error message has a value if findAlias throws before
                    // assigning it.
                    String alias = "";
                    try {
                        alias = findAlias(aliasPrefix, ((X509Certificate)toRemove).getSerialNumber());
                        // This persists the store. The remaining chain aliases keep their numbers,
                        // so removing chain-1 of three leaves chain-0 and chain-2 until the next
                        // addCertificate renumbers them.
                        removeCertificate(alias);
                    } catch (KeyStoreException e) {
                        LogTool.logOperation(LogTool.LogSeverity.ERROR, String.format("Der Truststore-Eintrag für das Alias \"%s\" konnte nicht entfernt werden", alias));
                        throw new TlsException("Error removing certificate from trust store", e);
                    }
        });
    }

    public String getStoreFileName() {
        return TRUST_STORE_FILENAME;
    }

    /** 
     * Gibt zu einem Member der X509Zertifikatskette den Alias zurück
     * 
     * @param type        Kontext
     * @param konnektorId ID des Konnektors
     * @param serial      Serialnumber des Zertifikats
     * @return Alias, als String, oder ein leerer String, wenn nicht gefunden
     */
    public String findAlias(TlsPartnerType type, String konnektorId, BigInteger serial) {
        try {
            String aliasPrefix;
            if(type.equals(TlsPartnerType.MALWARE) || StringUtils.isBlank(konnektorId)) {
                aliasPrefix = type.name();
            } else {
                aliasPrefix = type.name().concat("-").concat(konnektorId);
            }
            List<String> found = Collections.list(keyStore.aliases())
                    .stream()
                    .filter(storedAlias -> storedAlias.equals(aliasPrefix) || storedAlias.startsWith(aliasPrefix + "-chain-"))
                    .collect(Collectors.toList());
            for (String alias : found) {
                Certificate cert = keyStore.getCertificate(alias);
                // Entries that are not X509 certificates are skipped rather than cast.
                if ((cert instanceof X509Certificate)
                        && (((X509Certificate) cert).getSerialNumber().equals(serial))) {
                    return alias;
                }
            }
            LogTool.logOperation(LogTool.LogSeverity.INFO, String.format("Das Alias \"%s\" konnte nicht im Truststore gefunden werden", type));
            // An empty string means not found. Callers must check for it before using the result
            // as an alias.
            return "";
        } catch (KeyStoreException e) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, String.format("Das Zertifikat für das Alias \"%s\" konnte nicht in den Truststore eingetragen werden", type));
            throw new TlsException("Error adding certificate to trust store", e);
        }
    }

    /**
     * gibt eine Liste aller aliase zurueck
     * 
     * @return List<String>
     */
    @Override
    public List<String> listAliases(){
            try {
                return Collections.list(keyStore.aliases());
            } catch (KeyStoreException e) {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Fehler bei der Auflistung von Aliases.");
                throw new TlsException("Error list aliases in trust store", e);
            }
    }

    /**
     * liefert das Zertifikat zum angegebenen alias
     * 
     * @param alias
     * @return certificate
     */
    @Override
    public Certificate getByAlias(String alias){
        try {
            return keyStore.getCertificate(alias);
        } catch (KeyStoreException e) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR , String.format("Fehler beim Beziehen von Zertifikat mit alias %s.", alias));
            throw new TlsException("Error receiving certificate from trust store", e);
        }
    }

    /**
     * Löscht das Zertifikat zum angegebenen alias
     * 
     * @param alias
     */
    @Override
    public void deleteByAlias(String alias) {
        try {
            // Like addByAlias, the change is saved to disk after the keystore update.
            keyStore.deleteEntry(alias);
        } catch (KeyStoreException e) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, String.format("Fehler beim Löschen des Zertifikats mit alias %s.", alias));
            throw new TlsException("Error delete certificate from trust store", e);
        }
        saveKeyStoreToDisk(); // Speichert Änderungen an KeyStore
    }

    /**
     * Speichert Zertifikat unter angegebenem Alias
     * 
     * @param alias
     * @param certificate
     */
    public void addByAlias(String alias, Certificate certificate) {
        try {
            keyStore.setCertificateEntry(alias, certificate);
        } catch (KeyStoreException e) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, String.format("Fehler beim Löschen des Zertifikats mit alias %s.", alias));
            throw new TlsException("Error delete certificate from trust store", e);
        }
        saveKeyStoreToDisk(); 
    }

    /* (non-Javadoc)
     * @see de.garvatia.dranovia.clientmodul.core.tls.TrustManagerService#getTrustManagers(de.garvatia.dranovia.clientmodul.core.dto.TlsPartnerType, java.lang.String, java.lang.String)
     */
    @Override
    public TrustManager[] getTrustManagers(TlsPartnerType tlsPartnerType, String konnektorId, String expectedFqdn) {
        KonnektorContext ctx = konnektorConfigurationService.getKonnektorContext(konnektorId);
        return getTrustManagers(tlsPartnerType, ctx, expectedFqdn);
    }

    private TrustManager[] getTrustManagers(TlsPartnerType tlsPartnerType, KonnektorContext ctx, String expectedFqdn) {
        try {
            // Instanziere TrustManagerFactory mit Zertifikaten aus KeyStore
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm(), "BCJSSE");
            tmf.init(keyStore);
            TrustManager[] tms = tmf.getTrustManagers();

            // Für FD-Verbindungen wird der DefaultTrustManager in einen ClientModulTrustManager eingewickelt
            if (tlsPartnerType == TlsPartnerType.FD) {
                for (int i = 0; i < tms.length; i++) {
                    if (tms[i] instanceof X509ExtendedTrustManager) {
                        tms[i] = new ClientModulTrustManager((X509ExtendedTrustManager) tms[i], konnektorService, ctx, expectedFqdn);
                    }
                }
            }

            return tms;
        } catch (Exception e) {
            throw new TlsException("Error creating TrustManager for TLS", e);
        }
    }

    private void loadOrCreateKeyStore() {
        keyStorePath = Paths.get(systemInfoService.getApplicationDirectory(), TRUST_STORE_FILENAME);
        // The password is read once at startup. The same array is used for loading and for every
        // later save.
        keyStorePwd = securePasswordApiService.getKeystorePassword().toCharArray();

        File file = keyStorePath.toFile();
        // Checked before exists(), because a directory also exists and would otherwise be opened
        // as a keystore file.
        if (file.isDirectory()) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, String.format("Für den Truststore Pfad wurde ein Verzeichnis eingetragen \"%s\". Es wird ein Dateipfad erwartet", keyStorePath));
            throw new IllegalArgumentException("Trust store path is a directory instead of a file: " + keyStorePath);
        }

        // Any load failure, such as a wrong password or a damaged file, moves the file aside and
        // starts with an empty store, so the previously trusted certificates are kept in that file.
        if (file.exists()) {
            try (InputStream in = Files.newInputStream(keyStorePath)) {
                // BKS needs a registered provider that offers this keystore type; otherwise
                // getInstance throws KeyStoreException.
                keyStore = KeyStore.getInstance("BKS");
                keyStore.load(in, keyStorePwd);
                LOG.debug("Loaded existing trust store from {}", keyStorePath);
            } catch (Exception e) {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, String.format("Der vorhandene Truststore konnte nicht aus dem Dateipfad \"%s\" geladen werden", keyStorePath));
                LOG.error("Cannot load existing tust store from {}. Moving it aside and re-creating it.", keyStorePath, e);
                keyStore = null;
                if (!file.renameTo(new File(file.getAbsolutePath() + ".unreadable-" + System.currentTimeMillis()))) {
                    throw new TlsException("Cannot load trust store", e);
                }
            }
        }

        if (keyStore == null) {
            try {
                keyStore = KeyStore.getInstance("BKS");
                // load(null, null) yields an empty store. It is saved at once so that the file
                // exists, protected with the current password.
                keyStore.load(null, null);
                saveKeyStoreToDisk();
                LOG.debug("Created new initial trust store in {}", keyStorePath);
            } catch (Exception e) {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Der Truststore konnte nicht erstellt werden");
                throw new TlsException("Cannot create trust store", e);
            }
        }
    }

    private void saveKeyStoreToDisk() {
        // newOutputStream with default options creates the file or truncates an existing one. Each
        // save rewrites the whole store.
        try (OutputStream fos = Files.newOutputStream(keyStorePath)) {
            keyStore.store(fos, keyStorePwd);
            LOG.debug("Saved trust store with {} entries", keyStore.size());
        } catch (IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException e) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Der Truststore konnte nicht abgelegt werden");
            throw new TlsException("Cannot save trust store", e);
        }
    }

    /**
     * Unlike the public findAlias, which returns an empty string, this throws KeyStoreException
     * when no alias matches. It also expects every matching entry to be an X509Certificate.
     */
    private String findAlias(String aliasPrefix, BigInteger serial) throws KeyStoreException {
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (alias.equals(aliasPrefix) || alias.startsWith(aliasPrefix + "-chain-")) {
                Certificate cert = keyStore.getCertificate(alias);
                if ((cert != null) && (((X509Certificate) cert).getSerialNumber().equals(serial))) {
                    return alias;
                }
            }

        }
        throw new KeyStoreException("No such certificate: " + serial);
    }
}
