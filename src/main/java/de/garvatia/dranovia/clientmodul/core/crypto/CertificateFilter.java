package de.garvatia.dranovia.clientmodul.core.crypto;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.stream.Collectors;

public class CertificateFilter {

    /**
     * Durchsucht eine Liste von X.509-Zertifikaten nach solchen, die den ECC-Algorithmus verwenden.
     *
     * @param certificates Liste von X.509-Zertifikaten.
     * @return Liste der ECC-Zertifikate.
     */
    public static List<X509Certificate> findAlgorithmEccCertificates(List<X509Certificate> certificates) {
        return certificates.stream()
                .filter(CertificateFilter::hasAlgorithmEcc)
                .collect(Collectors.toList());
    }

    /**
     * Prüft, ob ein X.509-Zertifikat den ECC-Algorithmus verwendet.
     *
     * @param x509Certificate Das zu prüfende X.509-Zertifikat.
     * @return true, wenn das Zertifikat den ECC-Algorithmus verwendet, ansonsten false.
     */
    private static boolean hasAlgorithmEcc(X509Certificate x509Certificate) {
        String keyAlgName = x509Certificate.getPublicKey().getAlgorithm();
        return keyAlgName.contains("EC") && !keyAlgName.contains("RSA");
    }
}
