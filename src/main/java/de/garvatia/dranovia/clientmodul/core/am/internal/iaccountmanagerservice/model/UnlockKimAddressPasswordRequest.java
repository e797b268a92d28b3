/*
 * Jackson bean for the body of an unlock request, holding only the new password under the JSON key
 * password.
 */
package de.garvatia.dranovia.clientmodul.core.am.internal.iaccountmanagerservice.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Body of POST /account/{username}/unlockAccount.
 */
@JsonTypeName("UnlockKimAddressPasswordRequest")
public class UnlockKimAddressPasswordRequest {

    /**
     * The new password of the KIM address.
     */
    private String password;

    public UnlockKimAddressPasswordRequest password(String password) {
        this.password = password;
        return this;
    }

    @JsonProperty("password")
    public String getPassword() {
        return password;
    }

    @JsonProperty("password")
    public void setPassword(String password) {
        this.password = password;
    }
}
