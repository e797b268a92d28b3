/*
 * Models the JWT header as alg, typ and x5c, with BP256R1 and JWT as defaults, and writes it as
 * JSON in toString for Jwt to encode. Auto-detection is switched off, so only the three annotated
 * fields are read or written, and NON_EMPTY drops x5c when it is null or empty.
 */
package de.garvatia.dranovia.clientmodul.core.jwt.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Modell für den Header eines JWT.
 */
@JsonAutoDetect(
    fieldVisibility = JsonAutoDetect.Visibility.NONE,
    getterVisibility = JsonAutoDetect.Visibility.NONE,
    setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class JwtHeader {

  @JsonProperty(value = "alg")
  private JwtSignatureAlgorithm algorithm = JwtSignatureAlgorithm.BP256R1;

  @JsonProperty(value = "typ")
  private JwtTokenType type = JwtTokenType.JWT;

  /**
   * The accessors below read only the first array element, and the setters store either a
   * one-element array or null.
   */
  @JsonProperty(value = "x5c")
  private String[] certificateBase64;

  public JwtSignatureAlgorithm getAlgorithm() {
    return algorithm;
  }

  public void setAlgorithm(JwtSignatureAlgorithm algorithm) {
    this.algorithm = algorithm;
  }

  public JwtTokenType getType() {
    return type;
  }

  public void setType(JwtTokenType type) {
    this.type = type;
  }

  @JsonIgnore
  public byte[] getCertificate() {
    // Decodes the first x5c entry with the standard, not URL-safe, Base64 alphabet; a missing or
    // empty array returns null.
    return certificateBase64 == null || certificateBase64.length == 0 ? null : Base64.getDecoder().decode(certificateBase64[0].getBytes(StandardCharsets.UTF_8));
  }

  public void setCertificate(byte[] certificate) {
    this.certificateBase64 = certificate == null ? null : new String[] { new String(Base64.getEncoder().encode(certificate), StandardCharsets.UTF_8) };
  }

  public String getCertificateBase64() {
    return certificateBase64 == null || certificateBase64.length == 0 ? null : certificateBase64[0];
  }

  public void setCertificateBase64(String certificateBase64) {
    this.certificateBase64 = certificateBase64 == null ? null : new String[] {certificateBase64};
  }

  @Override
  public String toString() {
    // A fresh default mapper on each call; enums are written by constant name, so the default
    // header serializes alg as BP256R1 and typ as JWT.
    ObjectMapper mapper = new ObjectMapper();
    try {
      return mapper.writeValueAsString(this);
    } catch (JsonProcessingException e) {
      throw new RuntimeException(e);
    }
  }
}
