/*
 * Jackson bean for the body of an account registration: four fields, each bound to a JSON key of
 * the same name through @JsonProperty on its getter and setter. Nothing here checks that a value
 * is set or well formed, so the caller fills every field it needs before the body is written.
 */
package de.garvatia.dranovia.clientmodul.core.am.iaccountmanagerservice.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Body of POST /account.
 */
@JsonTypeName("registerAccount_request")
public class RegisterAccountRequest {

    private String referenceID;

    /**
     * kimAddress
     */
    private String username;

    private String password;

    private String kimVersion;

    /**
     * The JSON key is referenceID with a capital ID, spelled exactly as in the annotation.
     */
    @JsonProperty("referenceID")
    public String getReferenceID() {
        return referenceID;
    }

    @JsonProperty("referenceID")
    public void setReferenceID(String referenceID) {
        this.referenceID = referenceID;
    }

    @JsonProperty("username")
    public String getUsername() {
        return username;
    }

    @JsonProperty("username")
    public void setUsername(String username) {
        this.username = username;
    }

    @JsonProperty("password")
    public String getPassword() {
        return password;
    }

    @JsonProperty("password")
    public void setPassword(String password) {
        this.password = password;
    }

    @JsonProperty("kimVersion")
    public String getKimVersion() {
        return kimVersion;
    }

    @JsonProperty("kimVersion")
    public void setKimVersion(String kimVersion) {
        this.kimVersion = kimVersion;
    }
}
