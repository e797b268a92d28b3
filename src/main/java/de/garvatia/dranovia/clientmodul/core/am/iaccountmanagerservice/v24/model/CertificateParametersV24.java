/*
 * Jackson bean for the certificate request parameters, with the password held as raw bytes. Its
 * @JsonTypeName is the same type name used by the String-based parameter class in the other model
 * package.
 */
package de.garvatia.dranovia.clientmodul.core.am.iaccountmanagerservice.v24.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Parameters for POST /account/{username}/cert.
 */
@JsonTypeName("CertificateParameters")
public class CertificateParametersV24 {

    private String commonName;

    /**
     * Jackson reads and writes byte[] as a Base64 string.
     */
    private byte[] certPassword;

    @JsonProperty("commonName")
    public String getCommonName() {
        return commonName;
    }

    @JsonProperty("commonName")
    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    @JsonProperty("certPassword")
    public byte[] getCertPassword() {
        return certPassword;
    }

    /**
     * The array is stored as given, so changing it afterwards changes what is written.
     */
    @JsonProperty("certPassword")
    public void setCertPassword(byte[] certPassword) {
        this.certPassword = certPassword;
    }
}
