/*
 * Replaces AccountInternalServiceImpl through CDI specialization, active only in the DeltaSpike
 * Development project stage. Unlocking succeeds unless the password is one of a few status codes,
 * in which case an AmException with that code is raised. Certificate details are taken from the
 * first accepted issuer of the JVM default trust store.
 */
package de.garvatia.dranovia.clientmodul.core.am.internal;

import de.garvatia.dranovia.clientmodul.core.am.AmException;
import de.garvatia.dranovia.clientmodul.core.dto.FachdienstCertificateDetails;
import de.garvatia.dranovia.clientmodul.core.mail.util.CertificateUtils;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.Specializes;
import jakarta.ws.rs.NotFoundException;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.deltaspike.core.api.exclude.Exclude;
import org.apache.deltaspike.core.api.projectstage.ProjectStage;

@ApplicationScoped
@Specializes
@Exclude(exceptIfProjectStage = ProjectStage.Development.class)
public class AccountInternalServiceMock extends AccountInternalServiceImpl {

    @Override
    public void unlockAccount(String username, String password, String confirmPassword) {
        // The password acts as the error to simulate: "404" raises AmException("404", "404"). Any
        // other password returns normally, and username and confirmPassword are ignored.
        if (List.of("400", "404", "420", "500").contains(password)) {
            throw new AmException(password, password);
        }
    }

    @Override
    public FachdienstCertificateDetails getFachdienstCertificateDetails () {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initialising with a null KeyStore makes the factory use the JVM default trust store.
            trustManagerFactory.init((KeyStore) null);
            // Only the first trust manager and its first accepted issuer are used. An empty issuer
            // list throws an index exception here, which ends up as the 501 case below.
            Certificate certificate = ((X509TrustManager)trustManagerFactory.getTrustManagers()[0]).getAcceptedIssuers()[0];

            X509Certificate cert = CertificateUtils.convertToX509Certificate(certificate);
            return new FachdienstCertificateDetails(
                    cert.getSubjectDN().getName(),
                    cert.getSerialNumber().toString(),
                    cert.getNotBefore(),
                    cert.getNotAfter()
            );
        } catch (NotFoundException e) {
            // A JAX-RS NotFoundException maps to code "404"; every other failure, including
            // conversion errors, maps to "501" with the cause kept.
            throw new AmException("404", "Nicht gefunden");
        } catch (Exception e) {
            throw new AmException("501", "Unbekannter Fehler", e);
        }
    }
}
