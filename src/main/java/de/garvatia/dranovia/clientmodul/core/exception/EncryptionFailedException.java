package de.garvatia.dranovia.clientmodul.core.exception;

/**
 * Fehler bei die der Konnektor z.B. den Nachrichten Body nicht verschlüssel kann
 */
public class EncryptionFailedException extends CMException {
  public EncryptionFailedException() {
    // No message, so getMessage() returns exactly "CM_ENCRYPT_ERROR".
    super(CMErrorKey.CM_ENCRYPT_ERROR);
  }
}
