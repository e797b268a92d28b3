/*
 * Reduces a Bouncy Castle OCSP certificate status to three states.
 */
package de.garvatia.dranovia.clientmodul.core.crypto.konnektor;

import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.RevokedStatus;

public enum OCSPState {
    GOOD,
    REVOKED,
    UNKNOWN;

    /**
     * An identity match with CertificateStatus.GOOD gives GOOD, any RevokedStatus instance gives
     * REVOKED, and every other status gives UNKNOWN.
     */
    public static OCSPState valueOf(CertificateStatus state) {
        if (CertificateStatus.GOOD == state) {
            return GOOD;
        } else if (state instanceof RevokedStatus) {
            return REVOKED;
        } else  {
            return UNKNOWN;
        }
    }
}
