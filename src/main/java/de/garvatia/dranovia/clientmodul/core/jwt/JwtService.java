package de.garvatia.dranovia.clientmodul.core.jwt;

import de.garvatia.dranovia.clientmodul.core.dto.KonnektorContext;

import java.security.cert.X509Certificate;

/**
 * Interface für JWT Services
 *
 */
public interface JwtService {

  /**
   * Create a JsonWebToken for the AuthenticationManagement to log in to the fachdienst.
   *
   * @param konnektorContext IP address and credentials (mandantId, clientSystemId, workplaceId etc.) of the konnektor
   * @param cardHandle       Identifies the card that signs the token.
   * @return JSON web token
   */
  String createAMServiceToken(KonnektorContext konnektorContext, String cardHandle);

  /**
   * Create a JsonWebToken for SMTP Access.
   *
   * @param konnektorContext vom Konnektor
   * @param cardHandle       of the card that signs the token
   * @param mailFrom         address of the sender
   * @param kimCmVersion     of the client module
   * @return encoded jwt
   */
  String createSmtpToken(KonnektorContext konnektorContext, String cardHandle, String mailFrom, String kimCmVersion);

  /**
   * Checks whether the token is valid
   */
  boolean isTokenValid(String token);

  /**
   * Parses an X509 certificate from the given bytes
   */
  X509Certificate parseCertificate(byte[] certificateBytes);
}
