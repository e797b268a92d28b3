/*
 * Lists the supported signature algorithms, each tying a signature type identifier to a key family
 * from Crypt and the JCA signature algorithm name used for signing.
 */
package de.garvatia.dranovia.clientmodul.core.jwt.model;

import de.garvatia.dranovia.clientmodul.core.dto.Crypt;

/**
 * Mögliche Signatur-Algorithmen für die Signaturerstellung.
 */
public enum JwtSignatureAlgorithm {

  PS256("urn:ietf:rfc:3447", Crypt.RSA, "SHA256withRSAAndMGF1"),
  BP256R1("urn:bsi:tr:03111:ecdsa", Crypt.ECC, "SHA256withECDSA"),
  ;

  private final String signatureType;
  private final Crypt crypt;
  private final String signatureAlgorithm;

  JwtSignatureAlgorithm(String signatureType, Crypt crypt, String signatureAlgorithm) {
    this.signatureType = signatureType;
    this.crypt = crypt;
    this.signatureAlgorithm = signatureAlgorithm;
  }

  public String getSignatureType() {
    return signatureType;
  }

  public Crypt getCrypt() {
    return crypt;
  }

  public String getSignatureAlgorithm() {
    return signatureAlgorithm;
  }

  /**
   * Linear search over the constants by exact, case-sensitive identifier; an unknown identifier or
   * null returns null, so callers must handle the absent case.
   */
  public static JwtSignatureAlgorithm findSignatureAlgorithmBySignatureType(String signatureType) {
    for (JwtSignatureAlgorithm signatureAlgorithm : values()) {
      if (signatureAlgorithm.getSignatureType().equals(signatureType)) {
        return signatureAlgorithm;
      }
    }
    return null;
  }
}
