/*
 * Models an account's limit settings as read from or written to JSON: retention days, maximum mail
 * size, quota and remaining quota. Jackson binds each JSON property through the annotated getters
 * and setters, while the chainable methods let code set several values in one expression.
 * Equality, hashing and the text form all cover the same four fields.
 */
package de.garvatia.dranovia.clientmodul.core.am.iaccountlimitservice.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

/**
 * The account limit settings stored in TES inbox
 */
@JsonTypeName("AccountLimit")

public class AccountLimit {

    /**
     * Starts at 90, so a new instance, or one read from JSON without this property, reports 90
     * days. A JSON null still sets it to null through the setter.
     */
    private Integer dataTimeToLive = 90;
    private Long maxMailSize;

    private Long quota;

    private Long remainQuota;

    /**
     * Returns this so calls chain, for example new AccountLimit().dataTimeToLive(30).quota(1000L).
     */
    public AccountLimit dataTimeToLive(Integer dataTimeToLive) {
        this.dataTimeToLive = dataTimeToLive;
        return this;
    }

    /**
     * Number of days the messages will be kept in the inbox
     *
     * @return dataTimeToLive
     */
    @JsonProperty("dataTimeToLive")
    public Integer getDataTimeToLive() {
        return dataTimeToLive;
    }

    @JsonProperty("dataTimeToLive")
    public void setDataTimeToLive(Integer dataTimeToLive) {
        this.dataTimeToLive = dataTimeToLive;
    }

    public AccountLimit maxMailSize(Long maxMailSize) {
        this.maxMailSize = maxMailSize;
        return this;
    }

    /**
     * The maximum mail size used to send
     *
     * @return maxMailSize
     */
    @JsonProperty("maxMailSize")
    public Long getMaxMailSize() {
        return maxMailSize;
    }

    @JsonProperty("maxMailSize")
    public void setMaxMailSize(Long maxMailSize) {
        this.maxMailSize = maxMailSize;
    }

    public AccountLimit quota(Long quota) {
        this.quota = quota;
        return this;
    }

    /**
     * The account quota value
     *
     * @return quota
     */
    @JsonProperty("quota")
    public Long getQuota() {
        return quota;
    }

    @JsonProperty("quota")
    public void setQuota(Long quota) {
        this.quota = quota;
    }

    public AccountLimit remainQuota(Long remainQuota) {
        this.remainQuota = remainQuota;
        return this;
    }

    /**
     * The account remaining quota value
     *
     * @return remainQuota
     */
    @JsonProperty("remainQuota")
    public Long getRemainQuota() {
        return remainQuota;
    }

    @JsonProperty("remainQuota")
    public void setRemainQuota(Long remainQuota) {
        this.remainQuota = remainQuota;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof means an instance is never equal to an
        // instance of a subclass, even when their fields match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AccountLimit accountLimit = (AccountLimit) o;
        // Objects.equals treats two nulls as equal, so instances with the same unset fields
        // compare equal.
        return Objects.equals(this.dataTimeToLive, accountLimit.dataTimeToLive) && Objects.equals(this.maxMailSize, accountLimit.maxMailSize) && Objects.equals(this.quota, accountLimit.quota) && Objects.equals(this.remainQuota, accountLimit.remainQuota);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal instances get equal hash codes.
        return Objects.hash(dataTimeToLive, maxMailSize, quota, remainQuota);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class AccountLimit {\n");

        // Each value passes through toIndentedString, so a null prints as the word null and any
        // multi-line value stays indented under its label.
        sb.append("    dataTimeToLive: ").append(toIndentedString(dataTimeToLive)).append("\n");
        sb.append("    maxMailSize: ").append(toIndentedString(maxMailSize)).append("\n");
        sb.append("    quota: ").append(toIndentedString(quota)).append("\n");
        sb.append("    remainQuota: ").append(toIndentedString(remainQuota)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(Object o) {
        // For example, a value whose text is a\nb yields a\n    b, with four spaces after each
        // line break.
        return o == null ? "null" : o.toString().replace("\n", "\n    ");
    }

}
