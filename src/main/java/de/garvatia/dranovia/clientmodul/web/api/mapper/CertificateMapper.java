/*
 * Turns java.security certificates and a private-key and certificate pair into DTOs that hold the
 * encoded bytes as Base64 text, using Base64Util. A CertificateEncodingException is wrapped in an
 * unchecked RuntimeException, so callers do not have to catch it.
 */
package de.garvatia.dranovia.clientmodul.web.api.mapper;

import de.garvatia.dranovia.clientmodul.core.util.Base64Util;
import de.garvatia.dranovia.clientmodul.web.api.controller.dto.CertificateAndKey;
import de.garvatia.dranovia.clientmodul.web.api.controller.dto.SimpleCertificate;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

public class CertificateMapper {
    /**
     * Because mapCertificate returns null for a null certificate, a null element becomes a null
     * entry, and the list keeps its size and order.
     */
    public static List<SimpleCertificate> mapCertificates(List<Certificate> certs) {
        return certs.stream()
                .map(c -> mapCertificate(c))
                .collect(Collectors.toList());
    }
    public static SimpleCertificate mapCertificate(Certificate cert) {
        try{
            // The type comes from getType, for example "X.509", and the encoded bytes come from
            // getEncoded.
            return cert == null ? null : new SimpleCertificate(cert.getType(), Base64Util.encodeToString(cert.getEncoded()));
        }catch (CertificateEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static CertificateAndKey mapCertificateAndKey(Pair<PrivateKey, X509Certificate> pair) {
        try{
            // The key's encoding is passed as the first constructor argument and the certificate's
            // as the second. Only the certificate's getEncoded declares
            // CertificateEncodingException, and a null pair throws NullPointerException.
            return new CertificateAndKey(Base64Util.encodeToString(pair.getLeft().getEncoded()), Base64Util.encodeToString(pair.getRight().getEncoded()));
        }catch (CertificateEncodingException e) {
            throw new RuntimeException(e);
        }

    }
}
