/*
 * Pairs a private key and a certificate, both held as strings, for transfer through the API.
 */
package de.garvatia.dranovia.clientmodul.web.api.controller.dto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * POJO that represents a certificate and private key.
 */
@Schema(name = "CertificateAndKey", description = "POJO that represents a certificate and private key.")
public class CertificateAndKey {

    @Schema(description = "Private Key")
    private String keyEnc;

    @Schema(description = "Zertifikat")
    private String certificateEnc;

    /**
     * No-arg constructor for frameworks that create the object empty and then fill it through the
     * setters.
     */
    public CertificateAndKey() {

    }

    public CertificateAndKey(String keyEnc, String certificateEnc) {
        this.keyEnc = keyEnc;
        this.certificateEnc = certificateEnc;
    }

    /**
     * Accessors are named key and certificate rather than after the fields keyEnc and
     * certificateEnc, so both sets of names must be changed together when renaming.
     */
    public void setKey(String keyEnc) {
        this.keyEnc = keyEnc;
    }

    public void setCertificate(String certificate) {
        this.certificateEnc = certificate;
    }

    public String getKey() {
        return keyEnc;
    }

    public String getCertificate() {
        return certificateEnc;
    }
}
