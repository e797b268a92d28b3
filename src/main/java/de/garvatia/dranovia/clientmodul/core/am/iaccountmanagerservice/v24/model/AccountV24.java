/*
 * Jackson-mapped account record exchanged as the JSON body of the account calls. Each field has a
 * fluent setter that returns this for chaining, plus a getter/setter pair annotated with
 * JsonProperty, which Jackson uses to read and write the property. The nested enum converts the
 * registration status between lowercase JSON strings and constants. equals and hashCode compare
 * the password array by content. toString builds a multi-line dump in which nested values are
 * indented.
 */
package de.garvatia.dranovia.clientmodul.core.am.iaccountmanagerservice.v24.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;
import java.util.Objects;

@JsonTypeName("Account")
public class AccountV24   {
  private String referenceID;

  private String username;

  /**
   * Jackson writes a byte array as a base64 string by default. The accessors below store and
   * return this array reference without copying, so callers share it.
   */
  private byte[] password;

  private String kimVersion;

  /**
   * Available values: registered, deregistered
   */
  public enum RegStatEnum {
    /**
     * String.valueOf on a literal returns that same string, so each constant's value is exactly
     * the lowercase text shown.
     */
    REGISTERED(String.valueOf("registered")),
    
    DEREGISTERED(String.valueOf("deregistered"));

    private String value;

    RegStatEnum (String v) {
      value = v;
    }

    public String value() {
      return value;
    }

    /**
     * Because of JsonValue, Jackson serializes the constant by this lowercase value, e.g.
     * REGISTERED is written as "registered" rather than the constant name.
     */
    @Override
    @JsonValue
    public String toString() {
      return String.valueOf(value);
    }

    /**
     * Matching is exact and case-sensitive: "Registered" or null match no constant and reach the
     * throw below.
     */
    public static RegStatEnum fromString(String s) {
      for (RegStatEnum b : RegStatEnum.values()) {
        // using Objects.toString() to be safe if value type non-object type
        // because types like 'int' etc. will be auto-boxed
        if (Objects.toString(b.value).equals(s)) {
          return b;
        }
      }
      throw new IllegalArgumentException("Unexpected string value '" + s + "'");
    }

    /**
     * Jackson calls this to turn the JSON string into a constant, so any regStat text other than
     * "registered" or "deregistered" makes it throw IllegalArgumentException instead of yielding
     * null.
     */
    @JsonCreator
    public static RegStatEnum fromValue(String value) {
      for (RegStatEnum b : RegStatEnum.values()) {
        if (b.value.equals(value)) {
          return b;
        }
      }
      throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }
  }

  private RegStatEnum regStat;

  private Long deregDate;

  /**
   * A new instance starts at 90. A JSON body without dataTimeToLive therefore keeps 90, while an
   * explicit null in the JSON replaces it through the setter.
   */
  private Integer dataTimeToLive = 90;

  private Long maxMailSize;

  private Boolean noVzdMailEntry;

  /**
   * Fluent setters allow chaining such as new AccountV24().username(u).password(p) and do no
   * validation.
   */
  public AccountV24 referenceID(String referenceID) {
    this.referenceID = referenceID;
    return this;
  }

  @JsonProperty("referenceID")
  public String getReferenceID() {
    return referenceID;
  }

  @JsonProperty("referenceID")
  public void setReferenceID(String referenceID) {
    this.referenceID = referenceID;
  }

  public AccountV24 username(String username) {
    this.username = username;
    return this;
  }

  /**
   * kimAddress
   * @return username
  */
  @JsonProperty("username")
  public String getUsername() {
    return username;
  }

  @JsonProperty("username")
  public void setUsername(String username) {
    this.username = username;
  }

  /**
   * Keeps the caller's array itself; later changes to that array show up in this object.
   */
  public AccountV24 password(byte[] password) {
    this.password = password;
    return this;
  }

  /**
   * base64 encoded Representation of the current password
   * @return password
  */
  @JsonProperty("password")
  public byte[] getPassword() {
    return password;
  }

  @JsonProperty("password")
  public void setPassword(byte[] password) {
    this.password = password;
  }

  public AccountV24 kimVersion(String kimVersion) {
    this.kimVersion = kimVersion;
    return this;
  }

  @JsonProperty("kimVersion")
  public String getKimVersion() {
    return kimVersion;
  }

  @JsonProperty("kimVersion")
  public void setKimVersion(String kimVersion) {
    this.kimVersion = kimVersion;
  }

  public AccountV24 regStat(RegStatEnum regStat) {
    this.regStat = regStat;
    return this;
  }

  /**
   * Available values: registered, deregistered
   * @return regStat
  */
  @JsonProperty("regStat")
  public RegStatEnum getRegStat() {
    return regStat;
  }

  @JsonProperty("regStat")
  public void setRegStat(RegStatEnum regStat) {
    this.regStat = regStat;
  }

  public AccountV24 deregDate(Long deregDate) {
    this.deregDate = deregDate;
    return this;
  }

  @JsonProperty("deregDate")
  public Long getDeregDate() {
    return deregDate;
  }

  @JsonProperty("deregDate")
  public void setDeregDate(Long deregDate) {
    this.deregDate = deregDate;
  }

  public AccountV24 dataTimeToLive(Integer dataTimeToLive) {
    this.dataTimeToLive = dataTimeToLive;
    return this;
  }

  @JsonProperty("dataTimeToLive")
  public Integer getDataTimeToLive() {
    return dataTimeToLive;
  }

  @JsonProperty("dataTimeToLive")
  public void setDataTimeToLive(Integer dataTimeToLive) {
    this.dataTimeToLive = dataTimeToLive;
  }

  public AccountV24 maxMailSize(Long maxMailSize) {
    this.maxMailSize = maxMailSize;
    return this;
  }

  /**
   * Maximale Nachrichtengröße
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

  public AccountV24 noVzdMailEntry(Boolean noVzdMailEntry) {
    this.noVzdMailEntry = noVzdMailEntry;
    return this;
  }

  @JsonProperty("noVzdMailEntry")
  public Boolean getNoVzdMailEntry() {
    return noVzdMailEntry;
  }

  @JsonProperty("noVzdMailEntry")
  public void setNoVzdMailEntry(Boolean noVzdMailEntry) {
    this.noVzdMailEntry = noVzdMailEntry;
  }

  /**
   * getClass comparison means an instance never equals an object of a subclass. Arrays.equals
   * compares the password byte by byte, so two accounts holding distinct arrays with identical
   * bytes are equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AccountV24 account = (AccountV24) o;
    return Objects.equals(this.referenceID, account.referenceID) &&
        Objects.equals(this.username, account.username) &&
        Arrays.equals(this.password, account.password) &&
        Objects.equals(this.kimVersion, account.kimVersion) &&
        Objects.equals(this.regStat, account.regStat) &&
        Objects.equals(this.deregDate, account.deregDate) &&
        Objects.equals(this.dataTimeToLive, account.dataTimeToLive) &&
        Objects.equals(this.maxMailSize, account.maxMailSize) &&
        Objects.equals(this.noVzdMailEntry, account.noVzdMailEntry);
  }

  @Override
  public int hashCode() {
    // Arrays.hashCode hashes the password by content, keeping hashCode consistent with the
    // content-based equals; passing the array directly would hash its identity.
    return Objects.hash(referenceID, username, Arrays.hashCode(password), kimVersion, regStat, deregDate, dataTimeToLive, maxMailSize, noVzdMailEntry);
  }

  @Override
  public String toString() {

    StringBuilder sb = new StringBuilder();
    sb.append("class AccountV24 {\n");

    sb.append("    referenceID: ").append(toIndentedString(referenceID)).append("\n");
    sb.append("    username: ").append(toIndentedString(username)).append("\n");
    // For a byte array, toString yields the array type and identity hash, so the password bytes
    // themselves do not appear in the output.
    sb.append("    password: ").append(toIndentedString(password)).append("\n");
    sb.append("    kimVersion: ").append(toIndentedString(kimVersion)).append("\n");
    sb.append("    regStat: ").append(toIndentedString(regStat)).append("\n");
    sb.append("    deregDate: ").append(toIndentedString(deregDate)).append("\n");
    sb.append("    dataTimeToLive: ").append(toIndentedString(dataTimeToLive)).append("\n");
    sb.append("    maxMailSize: ").append(toIndentedString(maxMailSize)).append("\n");
    sb.append("    noVzdMailEntry: ").append(toIndentedString(noVzdMailEntry)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Null fields print as "null". Otherwise each embedded newline gets four spaces after it, e.g.
    // "a\nb" becomes "a\n    b", so nested multi-line values line up inside the braces.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

}
