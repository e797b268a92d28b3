/*
 * Chooses which SSLSocketFactory decorator wraps the given factory, based on whether a client
 * certificate is sent and on the key type of the FD client certificate held by KeyManagerService.
 */
package de.garvatia.dranovia.clientmodul.core.tls;

import de.garvatia.dranovia.clientmodul.core.dto.TlsPartnerType;
import de.garvatia.dranovia.clientmodul.util.be.tls.SSLSocketFactoryDecorator;
import de.garvatia.dranovia.clientmodul.util.be.tls.SSLSocketFactoryECCDecorator;
import de.garvatia.dranovia.clientmodul.util.be.tls.SSLSocketFactoryRSADecorator;

import java.security.cert.Certificate;
import java.util.Optional;

import javax.net.ssl.SSLSocketFactory;

public class SSLSocketDecoratorFactory {

    public static SSLSocketFactory getDecorator(KeyManagerService keyManagerService,
                                                SSLSocketFactory socketFactory,
                                                boolean sendClientCertificate) {
        if (!sendClientCertificate) {
            return new SSLSocketFactoryDecorator(socketFactory);
        }

        // Only the first certificate of the FD chain is inspected. For example, an EC key yields
        // the ECC decorator and an RSA key the RSA decorator, with case ignored.
        Optional<Certificate[]> fdCert = keyManagerService.getClientCertificate(TlsPartnerType.FD);
        if (fdCert.isPresent()) {
            String algorithm = fdCert.get()[0]
                    .getPublicKey()
                    .getAlgorithm();

            if ("EC".equalsIgnoreCase(algorithm)) {
                return new SSLSocketFactoryECCDecorator(socketFactory);
            } else if ("RSA".equalsIgnoreCase(algorithm)) {
                return new SSLSocketFactoryRSADecorator(socketFactory);
            }
            // Any other key algorithm, and a missing FD certificate below, fall back to the plain
            // decorator.
            return new SSLSocketFactoryDecorator(socketFactory);
        } else {
            return new SSLSocketFactoryDecorator(socketFactory);
        }
    }
}
