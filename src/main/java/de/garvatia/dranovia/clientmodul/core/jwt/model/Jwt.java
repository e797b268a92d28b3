/*
 * Holds a JSON web token as a header object, a body object and the signature kept as base64url
 * text, and converts between that model and the compact dot-separated form. decode splits a token,
 * maps its first two parts through a shared Jackson mapper and keeps the third part as the
 * signature text. toStringWithoutSignature yields the header.body string that gets signed, and
 * toString adds the signature and refuses to run without one.
 */
package de.garvatia.dranovia.clientmodul.core.jwt.model;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.garvatia.dranovia.clientmodul.core.util.Base64Util;

import java.io.IOException;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;

public class Jwt {

  private static final String DOT = ".";

  /**
   * ACCEPT_SINGLE_VALUE_AS_ARRAY lets a header whose x5c is a single string, not an array, still
   * bind to the String array field in JwtHeader.
   */
  private static final ObjectMapper MAPPER =
      new ObjectMapper()
          .enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);

  private JwtHeader header = new JwtHeader();

  private JwtBody body = new JwtBody();

  /**
   * Kept in its encoded text form so decode can store the third token part as received and
   * toString can append it unchanged.
   */
  private String signatureBase64;

  public Jwt() {
  }

  public Jwt(JwtHeader header, JwtBody body, String signature) {
    this.header = header;
    this.body = body;
    this.signatureBase64 = signature;
  }

  public JwtHeader getHeader() {
    return header;
  }

  public void setHeader(JwtHeader header) {
    this.header = header;
  }

  public JwtBody getBody() {
    return body;
  }

  public void setBody(JwtBody body) {
    this.body = body;
  }

  public byte[] getSignature() {
    return signatureBase64 == null ? null : Base64.getUrlDecoder().decode(signatureBase64);
  }

  public void setSignature(byte[] signature) {
    // Java's URL encoder pads, so 32 signature bytes become 44 characters ending in one '=';
    // getSignature decodes the same text back to bytes, and null stays null both ways.
    this.signatureBase64 = signature == null ? null : Base64.getUrlEncoder().encodeToString(signature);
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append(Base64Util.urlEncodeToString(header.toString()));
    builder.append(DOT);
    builder.append(Base64Util.urlEncodeToString(body.toString()));
    builder.append(DOT);
    // Header and body are already encoded at this point, but a null or empty signature still
    // aborts with IllegalStateException instead of producing a token that ends in a dot.
    if (StringUtils.isEmpty(signatureBase64)) {
      throw new IllegalStateException("Versucht JWT zu erzeugen ohne eine Signatur");
    }
    builder.append(signatureBase64);
    return builder.toString();
  }

  public String toStringWithoutSignature() {
    String header = this.header.toString();
    String body = this.body.toString();
    StringBuilder builder = new StringBuilder();
    builder.append(Base64Util.urlEncodeToString(header));
    builder.append(DOT);
    builder.append(Base64Util.urlEncodeToString(body));
    return builder.toString();
  }

  public static Jwt decode(String token) throws CannotParseJwtException {
    try {
      // Zugriffe auf den gemeinsamen Mapper werden synchronisiert
      synchronized (MAPPER) {
        // StringUtils.split treats runs of dots as one separator and returns null for null input,
        // so a.b or an empty string fails the length check, while any parts after the third are
        // ignored.
        String[] split = StringUtils.split(token, DOT);
        if (split == null || split.length < 3) {
          throw new CannotParseJwtException();
        }
        String headerJson = Base64Util.urlDecodeToString(split[0]);
        String bodyJson = Base64Util.urlDecodeToString(split[1]);
        JwtHeader header = MAPPER.readValue(headerJson, JwtHeader.class);
        JwtBody body = MAPPER.readValue(bodyJson, JwtBody.class);
        return new Jwt(header, body, split[2]);
      }
    } catch (IOException | IllegalArgumentException e) {
      // Any IOException from Jackson or IllegalArgumentException during decoding is replaced by
      // CannotParseJwtException, which carries no cause.
      throw new CannotParseJwtException();
    }
  }
}
