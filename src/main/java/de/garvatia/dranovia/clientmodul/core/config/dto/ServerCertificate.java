/*
 * Certificate for the truststore, kept as text with its distinguished name and stored in
 * KonnektorConfiguration under serverCertificate. Both fields are plain properties that are
 * neither checked nor parsed here.
 */
package de.garvatia.dranovia.clientmodul.core.config.dto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Server-Zertifikat
 */
@Schema(name = "ServerCertificate", title = "ServerCertificate", description = "Zertifikat für den Truststore")
public class ServerCertificate {

    @Schema(description = "Zertifikat")
    private String certificate;

    @Schema(description = "ZertifikatDn")
    private String certificateDn;

    public String getCertificateDn() {
        return certificateDn;
    }

    public void setCertificateDn(String certificateDn) {
        this.certificateDn = certificateDn;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

}
