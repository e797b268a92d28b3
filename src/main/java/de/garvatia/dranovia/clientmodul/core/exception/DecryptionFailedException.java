package de.garvatia.dranovia.clientmodul.core.exception;

/**
 * Exception für alle Fehler bei denen der Konnektor den Nachrichten Body nicht entschlüsseln kann.
 */
public class DecryptionFailedException extends CMException {
  public DecryptionFailedException() {
    // No message, so getMessage() returns exactly "CM_DECRYPT_ERROR".
    super(CMErrorKey.CM_DECRYPT_ERROR);
  }
}
