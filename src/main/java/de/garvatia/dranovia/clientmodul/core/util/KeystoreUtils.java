/*
 * Loads, creates and writes BKS key stores held in files, lists their aliases with X.509
 * certificates, and checks imported server certificates for CN format, remaining validity and key
 * type. Every store operation fetches the store password afresh from SecurePasswordApiService
 * through getStorePwd. loadOrCreateStore builds on load, and writeStore persists a modified store
 * back to the same file. File and key store failures are turned into StoreException with a
 * CMErrorKey.
 */
package de.garvatia.dranovia.clientmodul.core.util;

import de.garvatia.dranovia.clientmodul.core.exception.CMErrorKey;
import de.garvatia.dranovia.clientmodul.core.exception.StoreException;
import de.garvatia.dranovia.clientmodul.core.security.SecurePasswordApiService;
import de.garvatia.dranovia.clientmodul.util.be.common.InvalidCurveException;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.deltaspike.core.api.provider.BeanProvider;
import org.apache.deltaspike.core.api.provider.DependentProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility Klasse, die mit @{@link java.security.KeyStore} arbeitet.
 */
public class KeystoreUtils {

    private static final Logger LOG = LoggerFactory.getLogger(KeystoreUtils.class);

    private static final int HTTPS_KEY_LENGTH = 4096;
    /**
     * Private so the class cannot be instantiated; all members are static.
     */
    private KeystoreUtils() {
    }

    /**
     * Lädt den BKS-Keystore aus der Datei und gibt diesen zurück, oder null wenn die Datei nicht existiert
     *
     * @param file
     * @return
     */
    public static KeyStore load(File file) {
        // Stays null when the file is missing, which loadOrCreateStore uses as the signal to
        // create a new store.
        KeyStore store = null;
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                store = KeyStore.getInstance("BKS");
                // A wrong password or a corrupt file throws here, and the catch turns that into
                // KS_LOAD_FAILED.
                store.load(in, getStorePwd().toCharArray());
            } catch (Exception e) { // NOSONAR
                LOG.error("Keystore konnte nicht geladen werden", e);
                throw new StoreException(CMErrorKey.KS_LOAD_FAILED);
            }
        }
        return store;
    }

    /**
     * Erzeugt einen neuen KeyStore, falls er nicht vorhanden ist
     *
     * @param file
     * @return
     */
    public static KeyStore loadOrCreateStore(File file) {
        KeyStore store = load(file);
        if (store == null) {
            // Opening the stream creates the file, so the new empty store is persisted at once and
            // a later load finds it.
            try (FileOutputStream fos = new FileOutputStream(file)) { // NOSONAR sollte jedes mal neu erzeugen
                store = KeyStore.getInstance("BKS");
                // Loading with null stream and null password initialises an empty store; without
                // it store() would throw because the key store is not initialised.
                store.load(null, null);
                store.store(fos, getStorePwd().toCharArray());
            } catch (Exception e) { // NOSONAR
                LOG.error("Keystore konnte nicht erzeugt werden", e);
                throw new StoreException(CMErrorKey.KS_SAVE_FAILED);
            }
        }
        return store;
    }

    /**
     * Schreibt den KeyStore zurück in das übergebene File.
     *
     * @param file
     * @param store
     */
    public static void writeStore(File file, KeyStore store) {
        // The file is truncated when opened, so its previous content is replaced entirely by the
        // serialised store.
        try (FileOutputStream fos = new FileOutputStream(file)) { // NOSONAR sollte jedes mal neu erzeugen
            store.store(fos, getStorePwd().toCharArray());
        } catch (Exception e) { // NOSONAR
            LOG.error("Keystore konnte nicht geschrieben werden", e);
            throw new StoreException(CMErrorKey.KS_SAVE_FAILED);
        }
    }


    public static String getStorePwd() {
        // The service is looked up through DeltaSpike on every call, so this class keeps no copy
        // of the password.
        DependentProvider<SecurePasswordApiService> pwservice = BeanProvider.getDependent(SecurePasswordApiService.class);
        return pwservice.get().getKeystorePassword();
    }


    /**
     * Returns a list of all entries of the store
     * @param store
     * @return
     */
    public static List<Entry> list(KeyStore store) {
        Enumeration<String> aliases;
        try {
            aliases = store.aliases();
        } catch (KeyStoreException ex) {
            // aliases() throws only for a store that was never loaded or initialised.
            throw new StoreException(CMErrorKey.KS_LOAD_FAILED, "Keystore is not initialized", ex);
        }

        List<Entry> result = new ArrayList<>();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            // The certificate may be null, so callers of list must handle entries without a
            // certificate.
            result.add(new Entry(alias, extract(store, alias)));
        }
        return result;
    }

    private static X509Certificate extract(KeyStore store, String alias) {
        try {
            Certificate certificate = store.getCertificate(alias);
            // instanceof is also false for null, so an alias without a certificate yields null
            // rather than an exception.
            if (!(certificate instanceof X509Certificate)) {
                return null;
            }
            return (X509Certificate) certificate;
        } catch (KeyStoreException e) { // NOSONAR ignore
            // Ignore certificate if it can't be loaded
            LOG.debug("Zertifikat {} konnte nicht im Store gefunden werden", alias, e);
            return null;
        }
    }

    /**
     * Pairs an alias with its X.509 certificate or null; it has no setters, so values are fixed at
     * construction.
     */
    public static class Entry {
        private String alias;
        private X509Certificate certificate;

        public Entry(String alias, X509Certificate certificate) {
            this.alias = alias;
            this.certificate = certificate;
        }

        public String getAlias() {
            return alias;
        }

        public X509Certificate getCertificate() {
            return certificate;
        }
    }

    /**
     * Prüfung Server Zertifikat CN
     * @param cn
     * @return
     */
    public static boolean checkServerCertificateCN(String cn) {
        // Pattern für 1 bis 64 Zeichen aus Buchstaben, Zahlen, Punkt und Bindestrich
        String pattern = "^[a-zA-Z0-9.-]{1,64}$";

        // Erstellen eines Pattern-Objekts
        Pattern regex = Pattern.compile(pattern);

        // Erstellen eines Matcher-Objekts
        Matcher matcher = regex.matcher(cn);

        // Prüfung
        return matcher.matches();
    }

    /**
     * Check Server certificate "valid to" date.
     */
    public static boolean checkServerCertificateValidTo(LocalDate validTo) {
        // Uses the system default time zone. Period counts whole years only: validTo 3 years 11
        // months ahead gives 3 and passes, exactly 4 years ahead gives 4 and fails, 1 year 11
        // months gives 1 and fails, and a past date gives a negative value and fails.
        LocalDate currentDate = LocalDate.now();

        // Gesamtdauer
        Period duration = Period.between(currentDate, validTo);

        // Prüfung auf mindestens zwei und weniger als vier Jahre
        return duration.getYears() >= 2 && duration.getYears() < 4;
    }

    /**
     * Gemeinsames Prüfroutine KeyType
     *
     * @param certificate
     * @return true - KeyType is valid; false - KeyType is invalid.
     */
    public static boolean isValidKeyType(Certificate certificate) {
        try {
            PublicKey publicKey = certificate.getPublicKey();
            // EccUtils reports an unsupported curve via StoreException, which becomes false here.
            if (publicKey instanceof ECPublicKey) {
                try {
                    // The cast assumes an X.509 certificate; for any other type the
                    // ClassCastException reaches the generic catch and yields false.
                    EccUtils.checkIfIsEccAndContainsValidEcNistCurve((X509Certificate)certificate);
                } catch (StoreException storeException) { // NOSONAR
                    return false;
                }
            } else if (publicKey instanceof RSAPublicKey) {
                RSAPublicKey rsaPublicKey = (RSAPublicKey) publicKey;
                // Only a modulus of exactly 3072 bits is accepted, so 2048 or 4096 bit keys return
                // false.
                int keyLength = rsaPublicKey.getModulus().bitLength();
                if (keyLength == 3072) {
                    LogTool.logOperation(LogTool.LogSeverity.INFO, "RSA-{} wird unterstützt", keyLength);
                } else {
                    LogTool.logOperation(LogTool.LogSeverity.INFO, "RSA-{} wird nicht unterstützt", keyLength);
                    return false;
                }

            } else {
                // Public keys that are neither EC nor RSA are rejected.
                return false;
            }
        } catch (InvalidCurveException ice) {
            // Rethrown so callers see the invalid curve instead of a plain false; this catch must
            // stay before the generic Exception catch.
            throw ice;
        } catch (Exception e) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Fehler bei Prüfung des importierten Zertifikats: " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Wandelt Zertifikat Datei in X509Certificate Objekt
     */
    public static X509Certificate parseFileToCert(File certFile) {
        try (FileInputStream fis = new FileInputStream(certFile)) {
            // Reads the first certificate from the stream; a missing file or bad encoding ends in
            // StoreException with KS_LOAD_FAILED.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (X509Certificate)cf.generateCertificate(fis);
        } catch (Exception e) {
            throw new StoreException(CMErrorKey.KS_LOAD_FAILED, "Fehler beim Laden des Zertifikats", e);
        }
    }
}
