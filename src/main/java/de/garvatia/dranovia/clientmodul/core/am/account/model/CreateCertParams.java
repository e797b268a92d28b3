/*
 * Carries the common name and password bytes for a certificate request; the byte array is stored
 * and returned by reference, not copied.
 */
package de.garvatia.dranovia.clientmodul.core.am.account.model;

public class CreateCertParams {
    private String commonName;
    private byte[] certPassword;

    public String getCommonName() {
        return commonName;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public byte[] getCertPassword() {
        return certPassword;
    }

    public void setCertPassword(byte[] certPassword) {
        this.certPassword = certPassword;
    }

}
