/*
 * Holds a PKCS12 keystore and its password. By Jackson's default handling of byte arrays,
 * base64Cert is read from a Base64 string and written back as one, which matches the schema type
 * string.
 */
package de.garvatia.dranovia.clientmodul.core.config.dto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Keystore Zertifikat
 */
@Schema(name = "PrivateKey", description = "Privater Schlüssel für Keystore")
public class PrivateKey {

    @Schema(description = "PKCS12 Base64 kodiert", type = "string")
    private byte[] base64Cert;
    @Schema(description = "Passwort für PKCS12 Datei")
    private String password;

    public byte[] getBase64Cert() {
        // Returns the stored array itself, so a caller's changes to it affect this object.
        return base64Cert;
    }

    public void setBase64Cert(byte[] base64Cert) {
        this.base64Cert = base64Cert;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
