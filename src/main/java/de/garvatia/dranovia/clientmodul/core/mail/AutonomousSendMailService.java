package de.garvatia.dranovia.clientmodul.core.mail;

import jakarta.mail.internet.MimeMessage;

/**
 * Interface für den SendMail Service auf den direkt geschrieben wird
 */
public interface AutonomousSendMailService {
  void sendEmailViaFD(String username, String password, String konnektorId, MimeMessage mail);
}
