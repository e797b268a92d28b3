package de.garvatia.dranovia.clientmodul.util.be.tls;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prüft den Hostnamen einer TLS-Verbindung gegen das Serverzertifikat, wenn die Gegenstelle über
 * einen Namen (FQDN) angesprochen wird. Wird sie über eine IP-Adresse angesprochen, gibt es keinen
 * Namen, der im Zertifikat stehen könnte; dann bleibt es bei der Prüfung des Zertifikats durch den
 * TrustManager.
 */
public class FqdnAwareHostnameVerifier implements HostnameVerifier {

  private static final Logger LOG = LoggerFactory.getLogger(FqdnAwareHostnameVerifier.class);

  @Override
  public boolean verify(String hostname, SSLSession session) {
    if (CertificateValidationUtil.isIpAddress(hostname)) {
      LOG.debug("{} ist eine IP-Adresse, der Hostname wird nicht gegen das Zertifikat geprüft",
          hostname);
      return true;
    }

    try {
      Certificate[] peerCertificates = session.getPeerCertificates();
      if (peerCertificates.length > 0 && peerCertificates[0] instanceof X509Certificate cert
          && CertificateValidationUtil.matchesFqdn(cert, hostname)) {
        return true;
      }
      LOG.warn("Der Hostname {} ist im Serverzertifikat nicht enthalten", hostname);
    } catch (SSLPeerUnverifiedException e) {
      LOG.warn("Das Serverzertifikat für {} liegt nicht vor", hostname, e);
    }
    return false;
  }
}
