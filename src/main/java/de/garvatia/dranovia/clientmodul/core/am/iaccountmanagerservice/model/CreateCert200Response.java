/*
 * Jackson bean for the answer to a certificate request; ignoreUnknown makes reading skip keys the
 * class does not declare.
 */
package de.garvatia.dranovia.clientmodul.core.am.iaccountmanagerservice.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Answer of POST /account/{username}/cert.
 */
@JsonTypeName("createCert_200_response")
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateCert200Response {

    /**
     * The created certificate (PKCS#12) as Base64 text.
     */
    private String file;

    /**
     * Returns the Base64 text as it was received; decoding it to the PKCS#12 bytes is left to the
     * caller.
     */
    @JsonProperty("file")
    public String getFile() {
        return file;
    }

    @JsonProperty("file")
    public void setFile(String file) {
        this.file = file;
    }
}
