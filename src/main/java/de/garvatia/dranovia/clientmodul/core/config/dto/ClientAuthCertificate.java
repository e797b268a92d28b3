/*
 * Mutable holder for a client certificate kept as text in base64Cert, together with its password
 * and distinguished name. It is reached through KonnektorConfiguration.getClientAuthCertificate,
 * and any field may stay null because nothing here checks or decodes it.
 */
package de.garvatia.dranovia.clientmodul.core.config.dto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Keystore Zertifikat
 */
@Schema(name = "ClientAuthCertificate", description = "Privater Schlüssel für Keystore")
public class ClientAuthCertificate {

    @Schema(description = "Passwort für PKCS12 Datei")
    private String password;
    @Schema(description = "Zertifikat")
    private String base64Cert;
    @Schema(description = "ZertifikatDn")
    private String certDn;

    public String getCertDn() {
        return certDn;
    }

    public void setCertDn(String certDn) {
        this.certDn = certDn;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getBase64Cert() {
        return base64Cert;
    }

    public void setBase64Cert(String base64Cert) {
        this.base64Cert = base64Cert;
    }
}
