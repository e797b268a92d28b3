/*
 * Carries six service settings as a mutable bean that Jackson reads and writes under the names
 * given in the @JsonProperty annotations. Each field can be set in two ways that write the same
 * field: a fluent method that returns this instance, so calls can be chained, or a plain setter.
 * All fields are boxed types, so each one can be null and stays null until it is set. equals and
 * hashCode both use all six fields, and toString prints them one per line.
 */
package de.garvatia.dranovia.clientmodul.web.api.controller.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class ServiceInformationDto {
    private String kimServiceVersion;
    private String passwordPolicyRegEx;
    private String passwordPolicyDisplay;
    private Integer jwtExpiration;
    private Boolean referenceIdRequired;
    private Boolean initialPasswordRequired;

    /**
     * The fluent form assigns the field and returns this, whereas setKimServiceVersion returns
     * nothing; ServiceInformationMapper builds instances by chaining these fluent calls.
     */
    public ServiceInformationDto kimServiceVersion(String kimServiceVersion) {
        this.kimServiceVersion = kimServiceVersion;
        return this;
    }

    @JsonProperty("kimServiceVersion")
    public String getKimServiceVersion() {
        return kimServiceVersion;
    }

    @JsonProperty("kimServiceVersion")
    public void setKimServiceVersion(String kimServiceVersion) {
        this.kimServiceVersion = kimServiceVersion;
    }

    public ServiceInformationDto passwordPolicyRegEx(String passwordPolicyRegEx) {
        this.passwordPolicyRegEx = passwordPolicyRegEx;
        return this;
    }

    @JsonProperty("passwordPolicyRegEx")
    public String getPasswordPolicyRegEx() {
        return passwordPolicyRegEx;
    }

    @JsonProperty("passwordPolicyRegEx")
    public void setPasswordPolicyRegEx(String passwordPolicyRegEx) {
        this.passwordPolicyRegEx = passwordPolicyRegEx;
    }

    public ServiceInformationDto passwordPolicyDisplay(String passwordPolicyDisplay) {
        this.passwordPolicyDisplay = passwordPolicyDisplay;
        return this;
    }

    @JsonProperty("passwordPolicyDisplay")
    public String getPasswordPolicyDisplay() {
        return passwordPolicyDisplay;
    }

    @JsonProperty("passwordPolicyDisplay")
    public void setPasswordPolicyDisplay(String passwordPolicyDisplay) {
        this.passwordPolicyDisplay = passwordPolicyDisplay;
    }

    public ServiceInformationDto jwtExpiration(Integer jwtExpiration) {
        this.jwtExpiration = jwtExpiration;
        return this;
    }

    @JsonProperty("jwtExpiration")
    public Integer getJwtExpiration() {
        return jwtExpiration;
    }

    @JsonProperty("jwtExpiration")
    public void setJwtExpiration(Integer jwtExpiration) {
        this.jwtExpiration = jwtExpiration;
    }

    public ServiceInformationDto referenceIdRequired(Boolean referenceIdRequired) {
        this.referenceIdRequired = referenceIdRequired;
        return this;
    }

    @JsonProperty("referenceIdRequired")
    public Boolean getReferenceIdRequired() {
        return referenceIdRequired;
    }

    @JsonProperty("referenceIdRequired")
    public void setReferenceIdRequired(Boolean referenceIdRequired) {
        this.referenceIdRequired = referenceIdRequired;
    }

    public ServiceInformationDto initialPasswordRequired(Boolean initialPasswordRequired) {
        this.initialPasswordRequired = initialPasswordRequired;
        return this;
    }

    @JsonProperty("initialPasswordRequired")
    public Boolean getInitialPasswordRequired() {
        return initialPasswordRequired;
    }

    @JsonProperty("initialPasswordRequired")
    public void setInitialPasswordRequired(Boolean initialPasswordRequired) {
        this.initialPasswordRequired = initialPasswordRequired;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Because the classes are compared with getClass rather than instanceof, a subclass
        // instance never equals a ServiceInformationDto, even when all fields match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ServiceInformationDto serviceInformation = (ServiceInformationDto) o;
        // Objects.equals treats two nulls as equal, so two freshly created instances with no
        // fields set compare equal.
        return Objects.equals(this.kimServiceVersion, serviceInformation.kimServiceVersion) &&
               Objects.equals(this.passwordPolicyRegEx, serviceInformation.passwordPolicyRegEx) &&
               Objects.equals(this.passwordPolicyDisplay, serviceInformation.passwordPolicyDisplay) &&
               Objects.equals(this.jwtExpiration, serviceInformation.jwtExpiration) &&
               Objects.equals(this.referenceIdRequired, serviceInformation.referenceIdRequired) &&
               Objects.equals(this.initialPasswordRequired, serviceInformation.initialPasswordRequired);
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts null elements and hashes the same six fields that equals compares,
        // so equal instances always get equal hash codes.
        return Objects.hash(kimServiceVersion, passwordPolicyRegEx, passwordPolicyDisplay, jwtExpiration, referenceIdRequired, initialPasswordRequired);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class ServiceInformation {\n");
        
        sb.append("    kimServiceVersion: ").append(toIndentedString(kimServiceVersion)).append("\n");
        sb.append("    passwordPolicyRegEx: ").append(toIndentedString(passwordPolicyRegEx)).append("\n");
        sb.append("    passwordPolicyDisplay: ").append(toIndentedString(passwordPolicyDisplay)).append("\n");
        sb.append("    jwtExpiration: ").append(toIndentedString(jwtExpiration)).append("\n");
        sb.append("    referenceIdRequired: ").append(toIndentedString(referenceIdRequired)).append("\n");
        sb.append("    initialPasswordRequired: ").append(toIndentedString(initialPasswordRequired)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(Object o) {
        // A field that was never set prints as the word null instead of throwing.
        if (o == null) {
            return "null";
        }
        // For example, a value "a\nb" prints as "a\n    b", so its later lines stay under the
        // field's four-space indent.
        return o.toString().replace("\n", "\n    ");
    }
}
