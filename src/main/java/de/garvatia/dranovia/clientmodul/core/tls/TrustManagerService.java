package de.garvatia.dranovia.clientmodul.core.tls;

import de.garvatia.dranovia.clientmodul.core.dto.KonnektorContext;
import de.garvatia.dranovia.clientmodul.core.dto.TlsPartnerType;
import de.garvatia.dranovia.clientmodul.core.util.AutostartService;
import de.garvatia.dranovia.clientmodul.core.util.AutostartServicePriority;

import java.math.BigInteger;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Optional;

import javax.net.ssl.TrustManager;

/**
 * Trusted certificates per TLS partner, optionally narrowed to one Konnektor.
 */
public interface TrustManagerService extends AutostartService {

    /** The stores load before the REST server and the proxies, which need their keys. */
    @Override
    default int getPriority() {
        return AutostartServicePriority.PRIO_FRAMEWORK;
    }

    /**
     * Gibt ein TrustManager-Array zurück, welches alle Zertifikate des TlsPartnerType enthält.
     *
     * @param tlsPartnerType       Der TLS-Partner
     * @param konnektorId          Konnektor, dessen Zertifikate zurückgegeben werden sollen.
     * @return Das TrustManager-Array
     */
    TrustManager[] getTrustManagers(TlsPartnerType tlsPartnerType, String konnektorId);

    /**
     * Gibt ein TrustManager-Array zurück, welches alle Zertifikate des TlsPartnerType enthält.
     *
     * @param tlsPartnerType          Der TLS-Partner
     * @param konnektorId             Konnektor, dessen Zertifikate zurückgegeben werden sollen.
     * @param expectedFqdn            Der erwartete FQDN des Servers.
     * @return Das TrustManager-Array
     */
    TrustManager[] getTrustManagers(TlsPartnerType tlsPartnerType, String konnektorId, String expectedFqdn);

    /**
     * Takes the Konnektor context instead of a bare Konnektor id.
     */
    TrustManager[] getTrustManagers(TlsPartnerType tlsPartnerType, KonnektorContext konnektorContext);

    /**
     * Gibt ein TrustManager-Array zurück, welches alle Zertifikate enthält.
     *
     * @return Das TrustManager-Array
     */
    TrustManager[] getTrustManagers();

    /**
     * Gibt das Zertifikat des TLS-Partners zurück.
     *
     * @param tlsPartnerType Der TLS-Partner
     * @return Das Zertifikat
     */
    Optional<Certificate> getCertificate(TlsPartnerType tlsPartnerType, String konnektorId);

    /**
     * Returns every certificate matching the partner and Konnektor id; getCertificate returns at most one.
     */
    List<Certificate> getCertificates(TlsPartnerType tlsPartnerType, String konnektorId);

    /**
     * Gibt das Zertifikat des TLS-Partners zurück.
     *
     * @param tlsPartnerType Der TLS-Partner
     * @return Das Zertifikat
     */
    Optional<Certificate> getCertificate(TlsPartnerType tlsPartnerType);

    /**
     * Added a certificate.
     *
     * @param tlsPartnerType Der TLS-Partner
     * @param certificate    The certificate
     */
    void addCertificate(TlsPartnerType tlsPartnerType, Certificate certificate, String konnektorId);

    /**
     * Added a certificate.
     *
     * @param tlsPartnerType Der TLS-Partner
     * @param certificate    The certificate
     */
    void addCertificate(TlsPartnerType tlsPartnerType, Certificate certificate);

    /**
     * Removes by exact alias, for example one returned by findAlias or listAliases.
     */
    void removeCertificate(String alias);

    /**
     * Identifies the entry by partner, Konnektor id and certificate serial number.
     */
    void removeCertificate(TlsPartnerType tlsPartnerType, String konnektorId, BigInteger serialNumber);

    String getStoreFileName();

    /**
     * Alias of the entry matching partner, Konnektor id and serial number.
     */
    String findAlias(TlsPartnerType tlsPartnerType, String konnektorId, BigInteger serialNumber);

    List<String> listAliases();

    Certificate getByAlias(String alias);

    /**
     * Removes the entry stored under the given alias.
     */
    void deleteByAlias(String alias);

    /**
     * Stores the certificate under a caller-chosen alias.
     */
    void addByAlias(String alias, Certificate certificate);

}
