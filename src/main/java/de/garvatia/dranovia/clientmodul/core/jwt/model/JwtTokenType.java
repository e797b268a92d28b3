package de.garvatia.dranovia.clientmodul.core.jwt.model;

/**
 * JWT-Typen für vom ClientModul zu erzeugende JWTs.
 */
public enum JwtTokenType {
  /**
   * Only constant, written into the header as "typ":"JWT".
   */
  JWT;
}
