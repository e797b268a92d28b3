package de.garvatia.dranovia.clientmodul.core.exception;

/**
 * Erzeugt wenn ein Zertifikat ungültig ist
 */
public class InsufficientCertificateException extends CMException {
  public InsufficientCertificateException(String message) {
    // Uses GENERAL_CM_ERROR, so the message reads "GENERAL_CM_ERROR: " plus the text.
    super(message);
  }
}
