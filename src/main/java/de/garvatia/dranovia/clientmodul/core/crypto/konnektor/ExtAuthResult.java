/*
 * Carries a signed challenge and two certificates as byte arrays, stored and returned as the same
 * references that were given.
 */
package de.garvatia.dranovia.clientmodul.core.crypto.konnektor;

public class ExtAuthResult {

    private byte[] signedChallenge;
    private byte[] authCertificate;
    private byte[] encCertificate;

    /**
     * With no setters, an instance built here keeps all three fields null.
     */
    public ExtAuthResult() {
    }

    public ExtAuthResult(byte[] signedChallenge, byte[] authCertificate, byte[] encCertificate) {
        this.signedChallenge = signedChallenge;
        this.authCertificate = authCertificate;
        this.encCertificate = encCertificate;
    }

    public byte[] getSignedChallenge() {
        return this.signedChallenge;
    }

    public byte[] getAuthCertificate() {
        return this.authCertificate;
    }

    public byte[] getEncCertificate() {
        return this.encCertificate;
    }

}
