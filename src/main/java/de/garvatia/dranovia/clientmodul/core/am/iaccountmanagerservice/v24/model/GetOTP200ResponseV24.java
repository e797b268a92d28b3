package de.garvatia.dranovia.clientmodul.core.am.iaccountmanagerservice.v24.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Answer of GET /account/{username}/OTP.
 */
@JsonTypeName("getOTP_200_response")
@JsonIgnoreProperties(ignoreUnknown = true)
public class GetOTP200ResponseV24 {

    /**
     * Sent as a Base64 string, which Jackson decodes to the bytes.
     */
    private byte[] otp;

    @JsonProperty("otp")
    public byte[] getOtp() {
        return otp;
    }

    @JsonProperty("otp")
    public void setOtp(byte[] otp) {
        this.otp = otp;
    }
}
