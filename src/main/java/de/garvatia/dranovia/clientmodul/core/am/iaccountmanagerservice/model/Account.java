/*
 * Jackson bean for the account data of an update request: four private fields, each exposed
 * through a getter and setter pair whose @JsonProperty names match the field names, so the JSON
 * keys stay fixed even if a method is renamed. The class has no @JsonIgnoreProperties, so how an
 * unknown key is treated on reading depends on the mapper's settings.
 */
package de.garvatia.dranovia.clientmodul.core.am.iaccountmanagerservice.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Account data sent with PUT /account/{username}.
 */
@JsonTypeName("Account")
public class Account {

    /**
     * kimAddress
     */
    private String username;

    private String password;

    private String kimVersion;

    /**
     * Stays 90 when not set, like the schema default of the other account models.
     */
    private Integer dataTimeToLive = 90;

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

    @JsonProperty("dataTimeToLive")
    public Integer getDataTimeToLive() {
        return dataTimeToLive;
    }

    /**
     * Boxed Integer, so a call with null overwrites the default of 90, and null rather than 90 is
     * then read back.
     */
    @JsonProperty("dataTimeToLive")
    public void setDataTimeToLive(Integer dataTimeToLive) {
        this.dataTimeToLive = dataTimeToLive;
    }
}
