package de.garvatia.dranovia.clientmodul.core.tls;

import de.garvatia.dranovia.clientmodul.core.dto.Credentials;
import de.garvatia.dranovia.clientmodul.core.dto.TlsPartnerType;
import de.garvatia.dranovia.clientmodul.core.dto.TlsServerCertCrypt;
import de.garvatia.dranovia.clientmodul.core.util.AutostartService;
import de.garvatia.dranovia.clientmodul.core.util.AutostartServicePriority;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.net.ssl.KeyManager;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Key material per TLS partner. Overloads without konnektorId address the entry that is not
 * tied to a Konnektor.
 */
public interface KeyManagerService extends AutostartService {

    /** The stores load before the REST server and the proxies, which need their keys. */
    @Override
    default int getPriority() {
        return AutostartServicePriority.PRIO_FRAMEWORK;
    }

    /**
     * Gibt ein KeyManager-Array zurück, welches die Anmeldeinformationen des TlsPartnerType enthält.
     *
     * @param tlsPartnerType Der TLS-Partner
     * @return Das KeyManager-Array
     */
    Optional<KeyManager[]> getKeyManagers(TlsPartnerType tlsPartnerType, String konnektorId);

    /**
     * Empty Optional when nothing is stored for this partner.
     */
    Optional<KeyManager[]> getKeyManagers(TlsPartnerType tlsPartnerType);

    /**
     * Gibt das Zertifikat zurück.
     *
     * @param tlsPartnerType Der TLS-Partner
     * @return Das Zertifikat
     */
    Optional<Certificate[]> getClientCertificate(TlsPartnerType tlsPartnerType, String konnektorId);

    /**
     * Same lookup as the partner-only variant, narrowed to one Konnektor.
     */
    Optional<KeyStore.PrivateKeyEntry> getPrivateKeyEntry(TlsPartnerType tlsPartnerType, String konnektorId);

    /**
     * Gibt den Privat Key Entry zurück.
     *
     * @param tlsPartnerType Der TLS-Partner
     * @return Der Privat Key Entry
     */
    Optional<KeyStore.PrivateKeyEntry> getPrivateKeyEntry(TlsPartnerType tlsPartnerType);

    /**
     * Gibt das Zertifikat zurück.
     *
     * @param tlsPartnerType Der TLS-Partner
     * @return Das Zertifikat
     */
    Optional<Certificate[]> getClientCertificate(TlsPartnerType tlsPartnerType);

    /**
     * Gibt eine Liste mit Anmeldeinformationen zurück.
     *
     * @param tlsPartnerType Der TLS-Partner
     * @return Ein Optional mit den Credential
     */
    Optional<Credentials> getCredentials(TlsPartnerType tlsPartnerType, String konnektorId);

    /**
     * Gibt eine Liste mit Anmeldeinformationen zurück.
     *
     * @param tlsPartnerType Der TLS-Partner
     * @return Ein Optional mit den Credential
     */
    Optional<Credentials> getCredentials(TlsPartnerType tlsPartnerType);

    /**
     * Fügt ein Zertifikat hinzu.
     *
     * @param tlsPartnerType  Der TLS-Partner
     * @param privateKeyEntry Der private Schlüssel des Zertifikats
     */
    void addKonClientCertificate(TlsPartnerType tlsPartnerType, KeyStore.PrivateKeyEntry privateKeyEntry, String konnektorId);

    /**
     * Fügt ein Zertifikat hinzu.
     *
     * @param tlsPartnerType  Der TLS-Partner
     * @param privateKeyEntry Der private Schlüssel des Zertifikats
     */
    void addKonClientCertificate(TlsPartnerType tlsPartnerType, KeyStore.PrivateKeyEntry privateKeyEntry);

    /**
     * Stores under a caller-chosen alias instead of one derived from a TlsPartnerType.
     */
    void addCertificate(String alias, KeyStore.PrivateKeyEntry keyEntry);

    /**
     * Fügt Anmeldeinformationen hinzu.
     *
     * @param tlsPartnerType Der TLS-Partner
     * @param credentials    Die Anmeldeinformationen
     */
    void addCredentials(TlsPartnerType tlsPartnerType, Credentials credentials, String konnektorId);

    /**
     * Fügt Anmeldeinformationen hinzu.
     *
     * @param tlsPartnerType Der TLS-Partner
     * @param credentials    Die Anmeldeinformationen
     */
    void addCredentials(TlsPartnerType tlsPartnerType, Credentials credentials);

    /**
     * Entfernt die übergebenen Nutzerdaten.
     *
     * @param tlsPartnerType Der TLS-Partner
     */
    void removeCredentialsEntry(TlsPartnerType tlsPartnerType, String konnektorId);

    /**
     * Entfernt gespeicherte Anmelde Informationen für den gegebenen TLS Partner und den angegebenen Konnektor.
     *
     * @param tlsPartnerType Der TLS-Partner
     * @param konnektorId    Die ID des Konnektors dessen Informationen gelöscht werden sollen
     */
    void removeEntry(TlsPartnerType tlsPartnerType, String konnektorId);

    /**
     * Entfernt gespeicherte Einträge für den gegebenen TLS Partner.
     *
     * @param tlsPartnerType Der TLS-Partner
     */
    void removeEntry(TlsPartnerType tlsPartnerType);

    /**
     * File name of the backing key store.
     */
    String getStoreFileName();

    /**
     * Key managers for this component's own HTTPS server, separate from the per-partner entries.
     */
    KeyManager[] getHttpsServerKeyManagers();
    Certificate getHttpsServerCertificate();
    /**
     * The Pair holds the private key on the left and the certificate on the right. Overloads that
     * omit keySize leave the key size to the implementation.
     */
    Pair<PrivateKey, X509Certificate> generateHttpsServerCertificate(String commonName, Date notAfter, TlsServerCertCrypt crypt);
    Pair<PrivateKey, X509Certificate> generateHttpsServerCertificate(String commonName, Date notAfter, TlsServerCertCrypt crypt, int keySize);
    /**
     * Takes the key algorithm by name instead of through TlsServerCertCrypt.
     */
    Pair<PrivateKey, X509Certificate> generateHttpsServerCertificate(String commonName, Date notAfter, String keyAlgorithm, int keySize);
    /**
     * Takes the key and certificate from generateHttpsServerCertificate or
     * importCertificateFromPKCS12 and stores them.
     */
    void storeHttpsServerCertificate(PrivateKey generatedPrivateKey, X509Certificate generatedCertificate);

    String exportCertificate(Certificate certificate);
    String exportCertificateToPem(Certificate certificate);
    /**
     * Reads a PKCS#12 file and returns its key and certificate as a Pair.
     */
    Pair<PrivateKey, X509Certificate> importCertificateFromPKCS12(String fullFileName, String password);

    List<String> listAliases();

    Certificate findByAlias(String alias);

}
