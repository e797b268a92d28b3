/*
 * Holds the issuer, serial number and validity period of a Fachdienst certificate as a value whose
 * fields are final and whose equality covers all four fields.
 */
package de.garvatia.dranovia.clientmodul.core.dto;

import java.util.Date;
import java.util.Objects;

/**
 * Contains information about a certificate of a Fachdienst.
 */
public class FachdienstCertificateDetails {

    private final String issuer;

    private final String serialNumber;

    private final Date validFrom;

    private final Date validTo;

    public FachdienstCertificateDetails(String issuer, String serialNumber, Date validFrom, Date validTo) {
        this.issuer       = issuer;
        this.serialNumber = serialNumber;
        this.validFrom    = validFrom;
        this.validTo      = validTo;
    }

    public String getIssuer() {
        return this.issuer;
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }

    public Date getValidFrom() {
        return this.validFrom;
    }

    public Date getValidTo() {
        return this.validTo;
    }

    @Override
    public boolean equals(Object o) {
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // base instance, which keeps equals symmetric.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FachdienstCertificateDetails that = (FachdienstCertificateDetails) o;
        // Objects.equals lets any field be null; two nulls in the same field count as equal.
        return Objects.equals(this.issuer, that.issuer) && Objects.equals(this.serialNumber, that.serialNumber) && Objects.equals(this.validFrom, that.validFrom) && Objects.equals(this.validTo, that.validTo);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields as equals, so equal objects share a hash code and can serve
        // as HashMap or HashSet keys.
        return Objects.hash(this.issuer, this.serialNumber, this.validFrom, this.validTo);
    }

}
