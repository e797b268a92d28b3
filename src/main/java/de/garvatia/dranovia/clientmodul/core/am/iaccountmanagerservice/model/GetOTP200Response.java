/*
 * Jackson bean holding the one-time password from the server's answer as plain text under the JSON
 * key otp; ignoreUnknown makes reading skip any other keys.
 */
package de.garvatia.dranovia.clientmodul.core.am.iaccountmanagerservice.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Answer of GET /account/{username}/OTP.
 */
@JsonTypeName("getOTP_200_response")
@JsonIgnoreProperties(ignoreUnknown = true)
public class GetOTP200Response {

    private String otp;

    @JsonProperty("otp")
    public String getOtp() {
        return otp;
    }

    @JsonProperty("otp")
    public void setOtp(String otp) {
        this.otp = otp;
    }
}
