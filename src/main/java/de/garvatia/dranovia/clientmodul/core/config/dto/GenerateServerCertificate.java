/*
 * Request body naming the CN, key type and expiry of a server certificate to be generated. Jackson
 * fills it through the setters, turning keyType into a KeyType via KeyType.fromString and validTo
 * into a Date.
 */
package de.garvatia.dranovia.clientmodul.core.config.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.OptBoolean;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

/**
 * Servierzertifikat zum Generieren
 */
@Schema(name = "GenerateServerCertificate", title = "GenerateServerCertificate", description = "Zertifikat für den Truststore")
public class GenerateServerCertificate {
    @Schema(description = "ZertifikatCN (^[a-zA-Z0-9.-]{1,64}$)")
    private String certificateCN;

    @Schema(description = "RSA-3072 oder ECC-256")
    private KeyType keyType;

    @Schema(description = "Format YYYY-MM-DD mit Prüfung validTo >= 2 Jahre und < 4 Jahre")
    @JsonFormat(shape= JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd", lenient = OptBoolean.FALSE, timezone = "Europe/Berlin" )
    private Date validTo;

    public String getCertificateCN() {
        return certificateCN;
    }

    public void setCertificateCN(String certificateCN) { this.certificateCN = certificateCN;  }

    public Date getValidTo() {
        return validTo;
    }

    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    }

    public KeyType getKeyType() {
        return keyType;
    }

    public void setKeyType(KeyType keyType) {
        this.keyType = keyType;
    }


}
