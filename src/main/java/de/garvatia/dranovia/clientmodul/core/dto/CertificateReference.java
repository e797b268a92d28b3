/*
 * Certificate references, each mapped to a fixed dotted code string that getCode returns
 * unchanged.
 */
package de.garvatia.dranovia.clientmodul.core.dto;

public enum CertificateReference {
    C_AUT("C.AUT"),
    C_ENC("C.ENC"),
    C_SIG("C.SIG"),
    C_QES("C.QES");

    private final String code;

    private CertificateReference(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}
