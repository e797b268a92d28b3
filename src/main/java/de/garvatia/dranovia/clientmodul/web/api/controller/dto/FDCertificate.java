/*
 * Exposes the issuer, serial number and validity dates of a certificate-details object as an API
 * response model. The constructor copies each value once, and the final fields have only getters,
 * so the reference held by each field never changes after construction.
 */
package de.garvatia.dranovia.clientmodul.web.api.controller.dto;

import de.garvatia.dranovia.clientmodul.core.dto.FachdienstCertificateDetails;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

@Schema(name = "FDCertificate", description = "Details des Fachdienst-Zertifikats")
public class FDCertificate {

    @Schema(description = "Aussteller")
    private final String issuer;

    @Schema(description = "Seriennummer")
    private final String serialNumber;

    /**
     * Both dates come straight from the details object and are null whenever the details hold
     * null.
     */
    @Schema(description = "Gültig ab")
    private final Date validFrom;

    @Schema(description = "Gültig bis")
    private final Date validTo;

    /**
     * Copies the four fields one to one from the details, which must not be null.
     */
    public FDCertificate(FachdienstCertificateDetails details) {
        this.issuer = details.getIssuer();
        this.serialNumber = details.getSerialNumber();
        this.validFrom = details.getValidFrom();
        this.validTo = details.getValidTo();
    }

    public String getIssuer() {
        return issuer;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public Date getValidTo() {
        return validTo;
    }
}
