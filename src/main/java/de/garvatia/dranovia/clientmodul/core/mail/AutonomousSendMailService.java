package de.garvatia.dranovia.clientmodul.core.mail;

import jakarta.mail.internet.MimeMessage;

/**
 * Interface für den SendMail Service auf den direkt geschrieben wird
 */
public interface AutonomousSendMailService {
  /**
   * Recipients and locations are passed as single strings, not as lists.
   */
  void sendEmailViaFD(String from, String recipients, String locations, MimeMessage mimeMessage);
}
