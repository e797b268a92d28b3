/*
 * Jackson model for the 201 answer of the attachment upload. It binds only sharedLink, and unknown
 * properties are ignored so that extra fields from the server do not break reading.
 */
package de.garvatia.dranovia.clientmodul.core.kas.api.v24.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Answer of POST /attachment.
 */
@JsonTypeName("addMaildata_201_response")
@JsonIgnoreProperties(ignoreUnknown = true)
public class AddMaildata201Response {

    /**
     * Link under which the stored attachment can be read.
     */
    private String sharedLink;

    /**
     * The name is given on both accessors, so reading and writing use the same JSON key.
     */
    @JsonProperty("sharedLink")
    public String getSharedLink() {
        return sharedLink;
    }

    @JsonProperty("sharedLink")
    public void setSharedLink(String sharedLink) {
        this.sharedLink = sharedLink;
    }
}
