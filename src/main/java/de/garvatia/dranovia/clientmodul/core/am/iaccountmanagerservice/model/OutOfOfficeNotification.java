/*
 * Jackson bean for an out-of-office notice that is both sent and read, so its @JsonProperty names
 * fix the key names in both directions. ignoreUnknown makes reading skip keys it does not declare.
 */
package de.garvatia.dranovia.clientmodul.core.am.iaccountmanagerservice.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.time.OffsetDateTime;

/**
 * Out-of-office notice read and written through /account/{username}/outofoffice.
 */
@JsonTypeName("OutOfOfficeNotification")
@JsonIgnoreProperties(ignoreUnknown = true)
public class OutOfOfficeNotification {

    private String message;

    /**
     * Boxed Boolean, so a missing key leaves null, which is neither true nor false; unboxing it
     * without a check throws NullPointerException.
     */
    private Boolean active;

    /**
     * Reading or writing OffsetDateTime needs Jackson's java.time module registered on the mapper;
     * the offset is kept together with the time.
     */
    private OffsetDateTime startDate;

    private OffsetDateTime endDate;

    @JsonProperty("message")
    public String getMessage() {
        return message;
    }

    @JsonProperty("message")
    public void setMessage(String message) {
        this.message = message;
    }

    @JsonProperty("active")
    public Boolean getActive() {
        return active;
    }

    @JsonProperty("active")
    public void setActive(Boolean active) {
        this.active = active;
    }

    @JsonProperty("startDate")
    public OffsetDateTime getStartDate() {
        return startDate;
    }

    @JsonProperty("startDate")
    public void setStartDate(OffsetDateTime startDate) {
        this.startDate = startDate;
    }

    @JsonProperty("endDate")
    public OffsetDateTime getEndDate() {
        return endDate;
    }

    @JsonProperty("endDate")
    public void setEndDate(OffsetDateTime endDate) {
        this.endDate = endDate;
    }
}
