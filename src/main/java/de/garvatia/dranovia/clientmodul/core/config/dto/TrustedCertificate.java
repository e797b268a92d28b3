package de.garvatia.dranovia.clientmodul.core.config.dto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Zertifikat für den Truststore
 */
@Schema(name = "TrustedCertificate", description = "Zertifikat für den Truststore")
public class TrustedCertificate {

    /**
     * Jackson reads and writes byte[] as Base64 text, so the schema declares it as string.
     */
    @Schema(description = "Zertifikat (PEM oder DER) Base64 kodiert", type = "string")
    private byte[] certificate;

    public byte[] getCertificate() {
        return certificate;
    }

    public void setCertificate(byte[] certificate) {
        this.certificate = certificate;
    }
}
