package de.garvatia.dranovia.clientmodul.core.jwt.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

/**
 * Modell für den Body (die Claims) eines JWT.
 */
@JsonAutoDetect(
    fieldVisibility = JsonAutoDetect.Visibility.NONE,
    getterVisibility = JsonAutoDetect.Visibility.NONE,
    setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class JwtBody {

  /**
   * Only the annotated fields reach the JSON. NON_EMPTY drops the claims that a token type does not
   * use, e.g. jti and mailsender in the account manager token. Claims of other issuers that this
   * model does not know are ignored when a received token is read.
   */
  @JsonProperty(value = "nbf")
  private long beginOfValidityAsUnixTimestamp;

  @JsonProperty(value = "aud")
  private List<String> audience;

  @JsonProperty(value = "jti")
  private String jti;

  @JsonProperty(value = "mailsender")
  private String mailsender;

  @JsonProperty(value = "kim_cm_version")
  private String kimCmVersion;

  public long getBeginOfValidityAsUnixTimestamp() {
    return beginOfValidityAsUnixTimestamp;
  }

  public void setBeginOfValidityAsUnixTimestamp(long beginOfValidityAsUnixTimestamp) {
    this.beginOfValidityAsUnixTimestamp = beginOfValidityAsUnixTimestamp;
  }

  public List<String> getAudience() {
    return audience;
  }

  public void setAudience(List<String> audience) {
    this.audience = audience;
  }

  public void setJti(String jti) {
    this.jti = jti;
  }

  public String getMailsender() {
    return mailsender;
  }

  public void setMailsender(String mailsender) {
    this.mailsender = mailsender;
  }

  public void setKimCmVersion(String kimCmVersion) {
    this.kimCmVersion = kimCmVersion;
  }

  @Override
  public String toString() {
    // This JSON is what Jwt Base64url-encodes as the body part.
    ObjectMapper mapper = new ObjectMapper();
    try {
      return mapper.writeValueAsString(this);
    } catch (JsonProcessingException e) {
      throw new RuntimeException(e);
    }
  }
}
