package de.garvatia.dranovia.clientmodul.core.tls;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Optional;

public interface CertificateDownloadService {

    /**
     * Mit dieser Methode kann das Serverzertifikat eines Konnektors heruntergeladen werden.
     * Das TLS Handshake wird durchgeführt.
     *
     * @param konnektorIp   IP-Adresse des Konnektors, von dem das Zertifikat heruntergeladen werden soll
     * @param konnektorPort TLS Port des Konnektors
     * @return Zertifikat
     */
    Optional<X509Certificate> downloadCertificate(String konnektorIp, int konnektorPort);

    /**
     * Mit dieser Methode kann die Zertifikat-Chain eines Konnektors heruntergeladen werden.
     * Das TLS Handshake wird durchgeführt.
     *
     * @param ip   IP-Adresse des Konnektors
     * @param port TLS Port des Konnektors
     * @return Zertifikate in der serverseitig gesendeten Reihenfolge
     */
    List<X509Certificate> downloadCertificates(String ip, int port);

}
