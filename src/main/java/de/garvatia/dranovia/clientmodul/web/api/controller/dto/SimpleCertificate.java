/*
 * Holds a certificate as its type string and its encoded bytes in Base64 text, with OpenAPI schema
 * annotations that describe both fields. CertificateMapper fills both fields at once through the
 * two-argument constructor.
 */
package de.garvatia.dranovia.clientmodul.web.api.controller.dto;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "SimpleCertificate",
        description = "POJO that represents a base64 encoded certificate.")
public class SimpleCertificate {

    @Schema(description = "Type")
    private String type;
    @Schema(description = "Certificate")
    private String base64Encoded;

    /**
     * Leaves both fields null until the setters are called.
     */
    public SimpleCertificate() {
    }

    public SimpleCertificate(final String type, final String base64Encoded) {
        this.type = type;
        this.base64Encoded = base64Encoded;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public void setBase64Encoded(final String base64Encoded) {
        this.base64Encoded = base64Encoded;
    }

    public String getType() {
        return type;
    }

    public String getBase64Encoded() {
        return base64Encoded;
    }
}
