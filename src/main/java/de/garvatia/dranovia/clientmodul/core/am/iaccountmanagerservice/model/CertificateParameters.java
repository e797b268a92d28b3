/*
 * Jackson bean with the two parameters of a certificate request, each bound to a JSON key of the
 * same name through @JsonProperty on its getter and setter.
 */
package de.garvatia.dranovia.clientmodul.core.am.iaccountmanagerservice.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Parameters for POST /account/{username}/cert.
 */
@JsonTypeName("CertificateParameters")
public class CertificateParameters {

    /**
     * The password is kept as a String, so the caller passes Base64 text that is already encoded;
     * nothing here encodes it.
     */
    private String commonName;

    /**
     * Base64 encoded password of the PKCS#12 file to be created.
     */
    private String certPassword;

    @JsonProperty("commonName")
    public String getCommonName() {
        return commonName;
    }

    @JsonProperty("commonName")
    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    @JsonProperty("certPassword")
    public String getCertPassword() {
        return certPassword;
    }

    @JsonProperty("certPassword")
    public void setCertPassword(String certPassword) {
        this.certPassword = certPassword;
    }
}
