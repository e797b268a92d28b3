/*
 * Jackson bean for the account answer read back from the server. Each of its four fields maps to a
 * JSON key of the same name, and ignoreUnknown makes reading skip keys the class does not declare.
 */
package de.garvatia.dranovia.clientmodul.core.am.iaccountmanagerservice.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Answer of GET /account/{username}.
 */
@JsonTypeName("getAccount_200_response")
@JsonIgnoreProperties(ignoreUnknown = true)
public class GetAccount200Response {

    /**
     * kimAddress
     */
    private String username;

    private String kimVersion;

    /**
     * registered or deregistered
     */
    private String regStat;

    /**
     * Boxed Long, so it stays null when the answer has no deregDate key; callers must check for
     * null before unboxing.
     */
    private Long deregDate;

    @JsonProperty("username")
    public String getUsername() {
        return username;
    }

    @JsonProperty("username")
    public void setUsername(String username) {
        this.username = username;
    }

    @JsonProperty("kimVersion")
    public String getKimVersion() {
        return kimVersion;
    }

    @JsonProperty("kimVersion")
    public void setKimVersion(String kimVersion) {
        this.kimVersion = kimVersion;
    }

    @JsonProperty("regStat")
    public String getRegStat() {
        return regStat;
    }

    /**
     * Any text is stored as is; nothing here checks that it is one of the two values.
     */
    @JsonProperty("regStat")
    public void setRegStat(String regStat) {
        this.regStat = regStat;
    }

    @JsonProperty("deregDate")
    public Long getDeregDate() {
        return deregDate;
    }

    @JsonProperty("deregDate")
    public void setDeregDate(Long deregDate) {
        this.deregDate = deregDate;
    }
}
