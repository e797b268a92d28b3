/*
 * Application-scoped certificate service that keeps nothing. Storing always throws
 * UnsupportedOperationException, listing gives an empty list and looking up an alias gives null,
 * whatever store or alias is passed.
 */
package de.garvatia.dranovia.clientmodul.core.developer;

import jakarta.enterprise.context.ApplicationScoped;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

@ApplicationScoped
public class DeveloperToolsCertificateServiceDummy implements DeveloperToolsCertificateServiceI {
    public void storeCertificate(CertificateStore store, String alias, PrivateKey key, X509Certificate certificate) {
        throw new UnsupportedOperationException("Not supported.");
    }

    public List<String> listAliases(CertificateStore store) {
        return Collections.emptyList();
    }

    public X509Certificate findByAlias(CertificateStore store, String alias) {
        // Callers must expect null for every alias.
        return null;
    }
}
