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
   * @param fachdienstId     Identifies the fachdienst to log in to.
   * @return JSON web token
   */
  String createAMServiceToken(KonnektorContext konnektorContext, String fachdienstId);

  /**
   * Create a JsonWebToken for SMTP Access.
   *
   * @param konnektorContext vom Konnektor
   * @param mailbox          address
   * @param domain           of mailbox
   * @param mailboxId        of mailbox
   * @return encoded jwt
   */
  String createSmtpToken(KonnektorContext konnektorContext, String mailbox, String domain, String mailboxId);

  /**
   * Checks whether the token is valid
   */
  boolean isTokenValid(String token);

  /**
   * Parses an X509 certificate from the given bytes
   */
  X509Certificate parseCertificate(byte[] body);
}
