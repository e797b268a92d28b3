/*
 * Manages the application's key store and trust store files: it lists their entries, imports
 * private keys with certificates, credentials and trusted certificates, removes entries, and
 * exports or generates the HTTPS server certificate. Store file paths are the application
 * directory from SystemInfoService joined with the file name that KeyManagerService or
 * TrustManagerService reports. Writes go through those two manager services, while listing and
 * existence checks load the store file directly through KeystoreUtils. After each successful
 * change, fireChangeEvent is called, and it publishes a KonnektorConnectionChangeEvent only for
 * KON partners. Failures are rethrown as StoreException carrying a CMErrorKey.
 */
package de.garvatia.dranovia.clientmodul.core.config;

import static de.garvatia.dranovia.clientmodul.core.exception.CMErrorKey.KS_ADD_FAILED;
import static de.garvatia.dranovia.clientmodul.core.exception.CMErrorKey.KS_EXPORT_FORBIDDEN;
import static de.garvatia.dranovia.clientmodul.core.exception.CMErrorKey.KS_EXPORT_NOT_FOUND;
import static de.garvatia.dranovia.clientmodul.core.exception.CMErrorKey.KS_INVALID_KEY_TYPE;
import static de.garvatia.dranovia.clientmodul.core.exception.CMErrorKey.KS_INVALID_UNTIL;
import static de.garvatia.dranovia.clientmodul.core.exception.CMErrorKey.KS_LOAD_FAILED;
import static de.garvatia.dranovia.clientmodul.core.exception.CMErrorKey.KS_REMOVE_FAILED;

import de.garvatia.dranovia.clientmodul.core.config.dto.KeyType;
import de.garvatia.dranovia.clientmodul.core.config.dto.StoreEntry;
import de.garvatia.dranovia.clientmodul.core.config.dto.StoreEntry.Type;
import de.garvatia.dranovia.clientmodul.core.dto.Credentials;
import de.garvatia.dranovia.clientmodul.core.dto.TlsPartnerType;
import de.garvatia.dranovia.clientmodul.core.exception.CMErrorKey;
import de.garvatia.dranovia.clientmodul.core.exception.CMException;
import de.garvatia.dranovia.clientmodul.core.exception.StoreException;
import de.garvatia.dranovia.clientmodul.core.tls.KeyManagerService;
import de.garvatia.dranovia.clientmodul.core.tls.StoreAliasUtil;
import de.garvatia.dranovia.clientmodul.core.tls.TrustManagerService;
import de.garvatia.dranovia.clientmodul.core.util.KeystoreUtils;
import de.garvatia.dranovia.clientmodul.util.be.common.InvalidCurveException;
import de.garvatia.dranovia.clientmodul.util.be.common.InvalidKeySizeException;
import de.garvatia.dranovia.clientmodul.util.be.tls.StoreType;
import de.garvatia.dranovia.clientmodul.util.be.tls.TlsFileUtils;
import de.garvatia.dranovia.clientmodul.util.be.tls.TlsUtils;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.event.Event;
import jakarta.inject.Inject;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Certificate util service.
 */
@ApplicationScoped
public class SecurityConfigService {


    private static final Logger LOG = LoggerFactory.getLogger(SecurityConfigService.class);

    /**
     * Supplies the application directory that getFileLocation uses as the parent of both store
     * files.
     */
    @Inject
    private SystemInfoService systemInfoService;

    @Inject
    private KeyManagerService keyManagerService;

    @Inject
    private TrustManagerService trustManagerService;

    /**
     * CDI event used by fireChangeEvent; observers are notified only for KON partner changes.
     */
    @Inject
    private Event<KonnektorConnectionChangeEvent> eventPublisher;

    /**
     * Fetch the content of the given store and list-up all keys and according type.
     *
     * @param type the keyStore / trustStore type
     * @return the Entries if any or an empty list, never null
     */
    public List<StoreEntry> listStore(StoreType type) {

        // loadOrCreateStore may create the file, so listing a store that does not exist yet yields
        // an empty list instead of an error.
        File storeFilename = getFileLocation(type);
        KeyStore store = KeystoreUtils.loadOrCreateStore(storeFilename);

        // A null store means loading and creating both failed, which is reported as KS_LOAD_FAILED
        // rather than as an empty list.
        if (store == null) {
            LOG.error("{} could not be loaded/created", type.name());
            throw new StoreException(KS_LOAD_FAILED);
        }
        // Each keystore entry becomes a StoreEntry from its alias and certificate. distinct()
        // drops entries that StoreEntry considers equal, so the list can be shorter than the
        // store's alias count.
        return KeystoreUtils.list(store).stream()
                .map(entry -> StoreEntry.valueOf(entry.getAlias(), entry.getCertificate()))
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Fetch the content of the given store and list-up all keys and according type.
     *
     * @param type     the keyStore / trustStore type
     * @param extended list extended certificate information
     * @return the Entries if any or an empty list, never null
     */
    public List<StoreEntry> listStore(StoreType type, boolean extended) {
        // With extended false the result is exactly that of the single-argument overload.
        if (!extended) {
            return listStore(type);
        }

        File storeFilename = getFileLocation(type);
        KeyStore store = KeystoreUtils.loadOrCreateStore(storeFilename);

        if (store == null) {
            LOG.error("{} could not be loaded/created", type.name());
            throw new StoreException(KS_LOAD_FAILED);
        }
        // Same pipeline as the basic listing, except that valueOfExtended builds entries with the
        // extended certificate information.
        return KeystoreUtils.list(store).stream()
                .map(entry -> StoreEntry.valueOfExtended(entry.getAlias(), entry.getCertificate()))
                .distinct()
                .collect(Collectors.toList());
    }


    /**
     * resolve the correct store file location from the given type
     *
     * @param type
     * @return file contains the correct location
     */
    private File getFileLocation(StoreType type) {

        // Any value other than KEY_STORE, null included, resolves to the trust store file.
        if (StoreType.KEY_STORE == type) {
            return Paths.get(systemInfoService.getApplicationDirectory(), keyManagerService.getStoreFileName()).toFile();
        } else {
            return Paths.get(systemInfoService.getApplicationDirectory(), trustManagerService.getStoreFileName()).toFile();
        }
    }

    /**
     * Add clientMutual private key and certificate to key store.
     *
     * @param tlsPartnerType
     * @param password
     * @param cert
     * @param konnektorId
     * @return StoreEntry
     */
    public StoreEntry addToKeystore(TlsPartnerType tlsPartnerType, String password, InputStream cert, String konnektorId) {

        try {

            LOG.debug("add to keystore: {}, {}", tlsPartnerType.name(), konnektorId);

            // Parses the uploaded key material with the given password. Parse errors, like all
            // other failures in this block, end in one of the two catch clauses below.
            PrivateKeyEntry privateKeyEntry = TlsFileUtils.readPrivateKeyEntryFromStream(cert, password);

            // SERVER material becomes the HTTPS server key pair under a fixed returned alias.
            // fireChangeEvent publishes nothing for SERVER.
            if (tlsPartnerType.equals(TlsPartnerType.SERVER)) {
                keyManagerService.storeHttpsServerCertificate(privateKeyEntry.getPrivateKey(), (X509Certificate) privateKeyEntry.getCertificate());
                fireChangeEvent(tlsPartnerType);
                return StoreEntry.valueOf("https-webserver-key", (X509Certificate) privateKeyEntry.getCertificate());
            } else if (tlsPartnerType.equals(TlsPartnerType.FD)) {
                // FD entries are stored under an alias without a konnektor id, so a supplied id is
                // only logged and otherwise ignored.
                if (StringUtils.isNotBlank(konnektorId)) {
                    LOG.debug("konnektorId will be ignored");
                }
                String alias = StoreAliasUtil.getPrivateKeyAlias(tlsPartnerType);
                keyManagerService.addKonClientCertificate(tlsPartnerType, privateKeyEntry);
                fireChangeEvent(tlsPartnerType);
                return StoreEntry.valueOf(alias, (X509Certificate) privateKeyEntry.getCertificate());
            }

            // All remaining partner types, KON included, are stored per konnektor, and the alias
            // is derived from both the partner type and konnektorId.
            String alias = StoreAliasUtil.getPrivateKeyAlias(tlsPartnerType, konnektorId);
            keyManagerService.addKonClientCertificate(tlsPartnerType, privateKeyEntry, konnektorId);
            fireChangeEvent(tlsPartnerType);
            return StoreEntry.valueOf(alias, (X509Certificate) privateKeyEntry.getCertificate());
        } catch (InvalidCurveException | InvalidKeySizeException e) {
            LOG.error("Could not add to keystore:", e);
            throw new StoreException(CMErrorKey.KS_INVALID_KEY_TYPE, e.getMessage() + " - Erlaubte KeyTypes sind: RSA-3072, ECC_NIST-256 oder ECC-NIST-384!");
        } catch (Exception e) {
            LOG.error("Could not add to keystore:", e);
            throw new StoreException(KS_ADD_FAILED, e.getMessage());
        }
    }

    /**
     * Add clientMutual private key and certificate to key store.
     *
     * @param tlsPartnerType
     * @param password
     * @param cert
     * @return StoreEntry
     */
    public StoreEntry addToKeystore(TlsPartnerType tlsPartnerType, String password, InputStream cert) {

        // The alias is computed outside the try, so an exception from StoreAliasUtil propagates
        // unwrapped instead of as StoreException.
        String alias = StoreAliasUtil.getPrivateKeyAlias(tlsPartnerType);
        try {
            PrivateKeyEntry privateKeyEntry = TlsFileUtils.readPrivateKeyEntryFromStream(cert, password);
            keyManagerService.addKonClientCertificate(tlsPartnerType, privateKeyEntry);
            fireChangeEvent(tlsPartnerType);
            return StoreEntry.valueOf(alias, (X509Certificate) privateKeyEntry.getCertificate());
        } catch (Exception e) {
            LOG.error("Could not add to keystore:", e);
            throw new StoreException(KS_ADD_FAILED);
        }
    }

    /**
     * fill keystore with username/password
     *
     * @param tlsPartnerType
     * @param username
     * @param password
     * @param konnektorId
     * @return
     */
    public StoreEntry addToKeystore(TlsPartnerType tlsPartnerType, String username, String password, String konnektorId) {
        // Credentials are reported under the username alias, and the returned entry carries no
        // certificate.
        String alias = StoreAliasUtil.getCredentialsAliasUsername(tlsPartnerType, konnektorId);

        Credentials credentials = new Credentials(username, password);

        try {
            // Only CMException is translated into KS_ADD_FAILED; other runtime exceptions from the
            // key manager propagate unchanged.
            keyManagerService.addCredentials(tlsPartnerType, credentials, konnektorId);
            fireChangeEvent(tlsPartnerType);
            return StoreEntry.valueOf(alias, null);
        } catch (CMException e) {
            LOG.error("Could not add to keystore:", e);
            throw new StoreException(KS_ADD_FAILED);
        }
    }

    /**
     * fill keystore with username/password
     *
     * @param tlsPartnerType
     * @param username
     * @param password
     * @return
     */
    public StoreEntry addToKeystore(TlsPartnerType tlsPartnerType, String username, String password) {
        // Variant without a konnektor id: both the alias and the stored credentials are keyed by
        // partner type alone.
        String alias = StoreAliasUtil.getCredentialsAliasUsername(tlsPartnerType);

        Credentials credentials = new Credentials(username, password);

        try {
            keyManagerService.addCredentials(tlsPartnerType, credentials);
            fireChangeEvent(tlsPartnerType);
            return StoreEntry.valueOf(alias, null);
        } catch (CMException e) {
            LOG.error("Could not add to keystore:", e);
            throw new StoreException(KS_ADD_FAILED);
        }
    }

    /**
     * remove entry from correct storeType
     *
     * @param storeType
     * @param alias
     * @param konnektorId
     * @return stored keystore entry
     */
    public Optional<StoreEntry> removeEntry(StoreType storeType, String alias, String konnektorId) {
        // The alias doubles as a TlsPartnerType name. Any alias that is not an enum constant name
        // falls back to KON, so removing such a trust store entry fires the konnektor change
        // event.
        TlsPartnerType tlsPartnerType;
        try {
            tlsPartnerType = TlsPartnerType.valueOf(alias);
        } catch (IllegalArgumentException e) {
            LOG.error("Could not convert tlsPartnerType:", e);
            tlsPartnerType = TlsPartnerType.KON;
        }

        try {
            StoreEntry toBeRemoved = null;
            // The trust store is loaded without being created. A missing store therefore yields an
            // empty result instead of a new file.
            if (storeType.equals(StoreType.TRUST_STORE)) {
                File storeFilename = getFileLocation(storeType);
                KeyStore store = KeystoreUtils.load(storeFilename);
                if (store == null) {
                    return Optional.empty();
                }

                // The certificate is read before removal so that the returned entry can still
                // carry it. An unknown alias removes nothing and fires no event.
                if (store.containsAlias(alias)) {
                    toBeRemoved = StoreEntry.valueOf(alias, (X509Certificate) store.getCertificate(alias));
                    trustManagerService.removeCertificate(alias);
                    fireChangeEvent(tlsPartnerType);
                }
            } else if (storeType.equals(StoreType.KEY_STORE)) {
                // Copy needed because tlsPartnerType is reassigned in the catch above and so
                // cannot be captured by the lambda.
                TlsPartnerType finalTlsPartnerType = tlsPartnerType;
                // Tries each StoreEntry.Type in declaration order. findFirst short-circuits the
                // lazy stream, so once one type removes something the later types are not
                // attempted, and both credentials and a certificate are never removed in the same
                // call.
                toBeRemoved =
                        Arrays.stream(StoreEntry.Type.values())
                                .map(type -> removeEntryFromKeystore(finalTlsPartnerType, type, konnektorId))
                                .flatMap(Optional::stream)
                                .findFirst()
                                .orElse(null);
            }
            // Empty when nothing matched or when the store type is neither trust store nor key
            // store.
            return Optional.ofNullable(toBeRemoved);

        } catch (CMException | KeyStoreException e) {
            LOG.error("Could not remove from truststore:", e);
            throw new StoreException(KS_REMOVE_FAILED);
        }
    }

    /**
     * Removes every KON trust certificate registered for the given konnektor. A blank id or a
     * missing store returns early without firing an event.
     */
    public void removeAllTruststoreEntries(String konnektorId) {
        File storeFilename = getFileLocation(StoreType.TRUST_STORE);
        KeyStore store = KeystoreUtils.load(storeFilename);
        if (store == null || StringUtils.isBlank(konnektorId)) {
            return;
        }

        // Certificates are removed one by one by serial number. The change event fires even when
        // the konnektor had no certificates.
        trustManagerService.getCertificates(TlsPartnerType.KON, konnektorId)
                .stream()
                .map(certificate -> ((X509Certificate) certificate).getSerialNumber())
                .forEach(sn -> trustManagerService.removeCertificate(TlsPartnerType.KON, konnektorId, sn));
        fireChangeEvent(TlsPartnerType.KON);
    }

    /**
     * Remove entry & public certificate from the keystore.
     *
     * @param tlsPartnerType          type of the key/cert pair
     * @param type
     * @param konnektorId
     * @return stored keystore entry
     */
    public Optional<StoreEntry> removeEntryFromKeystore(TlsPartnerType tlsPartnerType, Type type, String konnektorId) {
        File storeFilename = getFileLocation(StoreType.KEY_STORE);
        // Load without create: a missing key store means there is nothing to remove.
        KeyStore store = KeystoreUtils.load(storeFilename);
        if (store == null) {
            return Optional.empty();
        }

        try {
            switch (type) {
                // Credentials count as present if either the username or the password alias
                // exists. Removal goes through the key manager, and the result reports the
                // username alias without a certificate.
                case pass:
                    if (store.containsAlias(StoreAliasUtil.getCredentialsAliasUsername(tlsPartnerType, konnektorId))
                            || store.containsAlias(StoreAliasUtil.getCredentialsAliasPassword(tlsPartnerType, konnektorId))) {
                        String alias = StoreAliasUtil.getCredentialsAliasUsername(tlsPartnerType, konnektorId);
                        keyManagerService.removeEntry(tlsPartnerType, konnektorId);
                        fireChangeEvent(tlsPartnerType);
                        return Optional.of(StoreEntry.valueOf(alias, null));
                    }
                    break;
                case cert:
                    // FD key aliases carry no konnektor id, which matches how addToKeystore stores
                    // FD entries.
                    String privateKeyAlias = tlsPartnerType.equals(TlsPartnerType.FD) ?
                            StoreAliasUtil.getPrivateKeyAlias(tlsPartnerType) :
                            StoreAliasUtil.getPrivateKeyAlias(tlsPartnerType, konnektorId);
                    if (store.containsAlias(privateKeyAlias)) {
                        // The certificate is captured before removal so that the returned entry
                        // still contains it.
                        X509Certificate certificate = (X509Certificate) store.getCertificate(privateKeyAlias);
                        if (TlsPartnerType.FD.equals(tlsPartnerType)) {
                            keyManagerService.removeEntry(tlsPartnerType);
                        } else {
                            keyManagerService.removeEntry(tlsPartnerType, konnektorId);
                        }
                        fireChangeEvent(tlsPartnerType);
                        return Optional.of(StoreEntry.valueOf(privateKeyAlias, certificate));
                    }
                    break;
            }
        } catch (CMException | KeyStoreException e) {
            LOG.error("Could not remove from keystore:", e);
            throw new StoreException(KS_REMOVE_FAILED);
        }
        // Reached when the requested type has no matching alias in the store.
        return Optional.empty();
    }

    /**
     * Add trusted certificate to trust store.
     *
     * @param alias
     * @param cert
     * @return StoreEntry
     */
    public StoreEntry addToTrustStore(String alias, InputStream cert, String konnektorId) {
        // valueOf sits outside the try, so an alias that is not a TlsPartnerType name fails with
        // IllegalArgumentException rather than StoreException.
        TlsPartnerType tlsPartnerType = TlsPartnerType.valueOf(alias);
        try {
            X509Certificate trustCert = TlsFileUtils.readCertificateFromPemStream(cert);
            trustManagerService.addCertificate(tlsPartnerType, trustCert, konnektorId);
            fireChangeEvent(tlsPartnerType);
            // The returned alias is looked up from the trust manager by partner type, konnektor
            // and serial number, not echoed from the input. A null certificate fails the null
            // check here and surfaces as KS_ADD_FAILED.
            var resultAlias = trustManagerService.findAlias(tlsPartnerType, konnektorId, Objects.requireNonNull(trustCert).getSerialNumber());
            return StoreEntry.valueOf(resultAlias, trustCert);
        } catch (Exception e) {
            LOG.error("Could not add to truststore:", e);
            throw new StoreException(KS_ADD_FAILED);
        }
    }

    /**
     * Add trusted certificate to trust store.
     *
     * @param alias
     * @param cert
     * @return StoreEntry
     */
    public StoreEntry addToTrustStore(String alias, InputStream cert) {
        TlsPartnerType tlsPartnerType = TlsPartnerType.valueOf(alias);
        try {
            X509Certificate trustCert = TlsFileUtils.readCertificateFromPemStream(cert);
            trustManagerService.addCertificate(tlsPartnerType, trustCert);
            fireChangeEvent(tlsPartnerType);
            // Unlike the konnektor-specific overload, this one returns the partner type name as
            // the alias.
            return StoreEntry.valueOf(alias, trustCert);
        } catch (Exception e) {
            LOG.error("Could not add to truststore:", e);
            throw new StoreException(KS_ADD_FAILED);
        }
    }

    /**
     * Add trusted certificate by base64-encoded string to trust store.
     *
     * @param alias
     * @param cert
     * @param konnektorId
     * @return StoreEntry
     */
    public StoreEntry addToTrustStoreByString(String alias, byte[] cert, String konnektorId) {
        TlsPartnerType tlsPartnerType = TlsPartnerType.valueOf(alias);
        try {
            // Decodes the base64 bytes into a certificate. A decoding failure or a non-X.509
            // result ends in the catch and becomes KS_ADD_FAILED.
            X509Certificate trustCert = (X509Certificate) TlsFileUtils.readCertificateFromBase64String(cert);
            trustManagerService.addCertificate(tlsPartnerType, trustCert, konnektorId);
            fireChangeEvent(tlsPartnerType);
            return StoreEntry.valueOf(alias, trustCert);
        } catch (Exception e) {
            LOG.error("Could not add to truststore:", e);
            throw new StoreException(KS_ADD_FAILED);
        }
    }

    /**
     * Export server certificate in .PEM format.
     *
     * @param tlsPartnerType - must be SERVER -> otherwise a {@link StoreException} will be thrown.
     * @param konnektorId    - currently unused
     * @return String
     */
    public String exportCertificate(TlsPartnerType tlsPartnerType, String konnektorId) {
        // Only the HTTPS server certificate can be exported; every other partner type is rejected
        // with KS_EXPORT_FORBIDDEN before the key manager is touched.
        if (!tlsPartnerType.equals(TlsPartnerType.SERVER)) {
            throw new StoreException(KS_EXPORT_FORBIDDEN, "Es können nur die HTTPS-Zertifikate exportiert werden");
        }

        Certificate httpsServerCertificate = keyManagerService.getHttpsServerCertificate();
        // No stored server certificate yields KS_EXPORT_NOT_FOUND instead of an empty export.
        if (httpsServerCertificate == null) {
            throw new StoreException(KS_EXPORT_NOT_FOUND, "Es wurde kein Server Zertifikat gefunden");
        }
        return keyManagerService.exportCertificate(httpsServerCertificate);
    }

    /**
     * Generate and store a new HTTPS server certificate valid for 2 to 4 years.
     */
    public void generateServerCertificate(String cn, Date until, String keyType) {

        // The CN is checked first, so an invalid CN is reported even when the date or key type are
        // also wrong.
        if (!TlsUtils.isCnValid(cn)) {
            throw new StoreException(CMErrorKey.KS_INVALID_CN_FORMAT, "CN ist nicht korrekt");
        }

        // The validity end is interpreted in the system default zone, and only its calendar date
        // counts in the range check below.
        ZonedDateTime untilZonedDateTime = ZonedDateTime.ofInstant(until.toInstant(), ZoneId.systemDefault());

        // Period.between splits the span into years, months and days.
        Period between = Period.between(LocalDate.now(ZoneId.systemDefault()), untilZonedDateTime.toLocalDate());
        int days = between.getDays();
        int months = between.getMonths();
        int years = between.getYears();
        // Accepted are spans with years of 2 or 3 and any months and days, or exactly four years.
        // For example, four years and one day gives years=4, days=1 and is rejected, while two
        // years minus one day gives years=1 and is also rejected.
        if (years > 4 || years < 2 || (years == 4 && (months != 0 || days != 0))) {
            throw new StoreException(KS_INVALID_UNTIL, "Zertifikatsgültigkeit muss zwischen 2-4 Jahre sein");
        }

        if (keyType == null) {
            throw new StoreException(KS_INVALID_KEY_TYPE, "Key Type nicht gesetzt");
        }

        KeyType type;
        try {
            // Unknown key type names throw IllegalArgumentException, which is mapped to
            // KS_INVALID_KEY_TYPE.
            type = KeyType.fromString(keyType);
            keyType = type.getCrypt();
        } catch (IllegalArgumentException ex) {
            throw new StoreException(KS_INVALID_KEY_TYPE, "Key-Type ist unbekannt");
        }

        // The generated pair holds the private key as key and the certificate as value. Storing it
        // replaces the HTTPS server certificate, and no change event is fired.
        final var keypair = keyManagerService.generateHttpsServerCertificate(cn, until, type.getCrypt(), type.getKeylength());
        keyManagerService.storeHttpsServerCertificate(keypair.getKey(), keypair.getValue());
    }

    /**
     * Changes for SERVER, FD or any other non-KON partner update the stores silently, without
     * publishing an event.
     */
    private void fireChangeEvent(TlsPartnerType type) {
        // Notifies observers about a changed konnektor connection configuration.
        if (TlsPartnerType.KON.equals(type)) {
            eventPublisher.fire(new KonnektorConnectionChangeEvent());
        }
    }
}
