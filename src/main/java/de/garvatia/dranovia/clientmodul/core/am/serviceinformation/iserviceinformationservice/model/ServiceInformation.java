/*
 * Holds service information that Jackson maps to and from JSON: a version string, a password
 * policy given both as a regular expression and as display text, a token lifetime, and two
 * registration flags. Each value can be set with a fluent method that returns the same instance
 * for chaining, or with a Jackson-annotated setter, and is read through an annotated getter.
 * equals and hashCode cover all six fields with null-safe checks, so instances holding equal
 * values are interchangeable as map or set keys. toString renders a multi-line dump with indented
 * values.
 */
package de.garvatia.dranovia.clientmodul.core.am.serviceinformation.iserviceinformationservice.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

/**
 * Jackson uses this name only where polymorphic type information is written or read for the class;
 * ordinary mapping goes by the JsonProperty names below.
 */
@JsonTypeName("ServiceInformation")
public class ServiceInformation {

    /**
     * Every field uses a wrapper type, so each stays null when its key is absent from the JSON;
     * callers must null-check before unboxing the Integer or either Boolean.
     */
    private String kimServiceVersion;
    private String passwordPolicyRegEx;
    private String passwordPolicyDisplay;
    /**
     * A token lifetime of 900, for example, means fifteen minutes.
     */
    private Integer jwtExpiration;
    private Boolean referenceIdRequired;
    private Boolean initialPasswordRequired;

    /**
     * Fluent setter that assigns and returns this, so calls chain, e.g. new
     * ServiceInformation().kimServiceVersion(v).jwtExpiration(900).
     */
    public ServiceInformation kimServiceVersion(String kimServiceVersion) {
        this.kimServiceVersion = kimServiceVersion;
        return this;
    }

    /**
     * KIM-Version, die von der Kommunikationsschnittstelle unterstützt wird
     *
     * @return kimServiceVersion
     */
    @JsonProperty("kimServiceVersion")
    public String getKimServiceVersion() {
        return kimServiceVersion;
    }

    /**
     * The setter carries the same JSON name as the getter, so Jackson reads and writes one key for
     * the field.
     */
    @JsonProperty("kimServiceVersion")
    public void setKimServiceVersion(String kimServiceVersion) {
        this.kimServiceVersion = kimServiceVersion;
    }

    public ServiceInformation passwordPolicyRegEx(String passwordPolicyRegEx) {
        this.passwordPolicyRegEx = passwordPolicyRegEx;
        return this;
    }

    /**
     * Regulärer Ausdruck für die Richtlinien zur Zugriffssicherheit
     *
     * @return passwordPolicyRegEx
     */
    @JsonProperty("passwordPolicyRegEx")
    public String getPasswordPolicyRegEx() {
        // Returned as a raw string and never compiled or checked here, so a caller passing it to
        // Pattern.compile must handle an invalid expression.
        return passwordPolicyRegEx;
    }

    @JsonProperty("passwordPolicyRegEx")
    public void setPasswordPolicyRegEx(String passwordPolicyRegEx) {
        this.passwordPolicyRegEx = passwordPolicyRegEx;
    }

    public ServiceInformation passwordPolicyDisplay(String passwordPolicyDisplay) {
        this.passwordPolicyDisplay = passwordPolicyDisplay;
        return this;
    }

    /**
     * Darstellung der Password Policy als normaler String
     *
     * @return passwordPolicyDisplay
     */
    @JsonProperty("passwordPolicyDisplay")
    public String getPasswordPolicyDisplay() {
        return passwordPolicyDisplay;
    }

    @JsonProperty("passwordPolicyDisplay")
    public void setPasswordPolicyDisplay(String passwordPolicyDisplay) {
        this.passwordPolicyDisplay = passwordPolicyDisplay;
    }

    public ServiceInformation jwtExpiration(Integer jwtExpiration) {
        this.jwtExpiration = jwtExpiration;
        return this;
    }

    /**
     * Gültigkeitsdauer des Tokens (in Sekunden)
     *
     * @return jwtExpiration
     */
    @JsonProperty("jwtExpiration")
    public Integer getJwtExpiration() {
        return jwtExpiration;
    }

    @JsonProperty("jwtExpiration")
    public void setJwtExpiration(Integer jwtExpiration) {
        this.jwtExpiration = jwtExpiration;
    }

    public ServiceInformation referenceIdRequired(Boolean referenceIdRequired) {
        this.referenceIdRequired = referenceIdRequired;
        return this;
    }

    /**
     * Ist eine referenceId bei der KIM-Registrierung notwendig
     *
     * @return referenceIdRequired
     */
    @JsonProperty("referenceIdRequired")
    public Boolean getReferenceIdRequired() {
        // May return null, so test it with Boolean.TRUE.equals(...) rather than unboxing it in a
        // condition.
        return referenceIdRequired;
    }

    @JsonProperty("referenceIdRequired")
    public void setReferenceIdRequired(Boolean referenceIdRequired) {
        this.referenceIdRequired = referenceIdRequired;
    }

    public ServiceInformation initialPasswordRequired(Boolean initialPasswordRequired) {
        this.initialPasswordRequired = initialPasswordRequired;
        return this;
    }

    /**
     * Ist beim KIM-Registrierungsprozess ein einmaliges Initialpassword notwendig
     *
     * @return initialPasswordRequired
     */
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
        // Identity shortcut that skips the field comparison when the same instance is passed.
        if (this == o) {
            return true;
        }
        // Comparing getClass instead of using instanceof means a subclass instance never equals a
        // plain ServiceInformation, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ServiceInformation serviceInformation = (ServiceInformation) o;
        // Objects.equals treats two nulls as equal, so a field missing in both instances does not
        // break equality.
        return Objects.equals(this.kimServiceVersion, serviceInformation.kimServiceVersion) &&
                Objects.equals(this.passwordPolicyRegEx, serviceInformation.passwordPolicyRegEx) &&
                Objects.equals(this.passwordPolicyDisplay, serviceInformation.passwordPolicyDisplay) &&
                Objects.equals(this.jwtExpiration, serviceInformation.jwtExpiration) &&
                Objects.equals(this.referenceIdRequired, serviceInformation.referenceIdRequired) &&
                Objects.equals(this.initialPasswordRequired, serviceInformation.initialPasswordRequired);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal objects share a hash code;
        // adding a field means updating both methods.
        return Objects.hash(kimServiceVersion, passwordPolicyRegEx, passwordPolicyDisplay, jwtExpiration, referenceIdRequired, initialPasswordRequired);
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        // Each field goes on its own line, indented four spaces, e.g. a lifetime of 900 becomes
        // the line "    jwtExpiration: 900".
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
     * Convert the given object to string with each line indented by 4 spaces (except the first line).
     */
    private String toIndentedString(Object o) {
        // A null field prints as the text null instead of throwing.
        if (o == null) {
            return "null";
        }
        // Indenting embedded line breaks keeps a multi-line value aligned under its field, e.g.
        // "a\nb" becomes "a\n    b".
        return o.toString().replace("\n", "\n    ");
    }

}
