/*
 * Stores, lists and looks up certificates by alias, with each call naming its target store;
 * storing also takes a private key alongside the certificate.
 */
package de.garvatia.dranovia.clientmodul.core.developer;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

public interface DeveloperToolsCertificateServiceI {

    void storeCertificate(CertificateStore certificateStore, String alias, PrivateKey privateKey, X509Certificate certificate);

    List<String> listAliases(CertificateStore certificateStore);

    X509Certificate findByAlias(CertificateStore certificateStore, String alias);
}
