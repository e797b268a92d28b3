/*
 * Holds one certificate of a signer chain with its validity flags and check time. Each instance
 * points to its issuer's detail, so a chain is a singly linked list from the signer upward, which
 * VerificationResult.isCertificatePathValid walks.
 */
package de.garvatia.dranovia.clientmodul.core.crypto.konnektor;

import java.security.cert.X509Certificate;
import java.time.Instant;

public class CertificateDetail {
    private X509Certificate certificate;
    /**
     * Both flags start false, so an entry whose flags are never set reads as invalid in the path
     * check.
     */
    private boolean isValid = false;
    private boolean isPeriodValid = false;
    private Instant verificationTime;
    /**
     * Null ends the chain, and the path check then skips the isValid test for this last entry.
     */
    private CertificateDetail issuer;

    public X509Certificate getCertificate() {
        return certificate;
    }

    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public boolean isValid() {
        return isValid;
    }

    public void setValid(boolean valid) {
        isValid = valid;
    }

    public boolean isPeriodValid() {
        return isPeriodValid;
    }

    public void setPeriodValid(boolean periodValid) {
        isPeriodValid = periodValid;
    }

    public Instant getVerificationTime() {
        return verificationTime;
    }

    public void setVerificationTime(Instant verificationTime) {
        this.verificationTime = verificationTime;
    }

    public CertificateDetail getIssuer() {
        return issuer;
    }

    public void setIssuer(CertificateDetail issuer) {
        this.issuer = issuer;
    }
}
