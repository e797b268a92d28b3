package de.garvatia.dranovia.clientmodul.core.config.dto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Fingerprint des Serverzertifikats, dem vertraut werden soll
 */
@Schema(name = "RequestServerCertificate", description = "Fingerprint des Serverzertifikats")
public class RequestServerCertificate {

    /**
     * Spaces and line breaks are tolerated; they are removed before the check for 64 hex digits.
     */
    @Schema(description = "SHA-256 Fingerprint des Zertifikats (64 Hex-Zeichen)")
    private String fingerprint;

    public String getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }
}
