package de.garvatia.dranovia.clientmodul.core.exception;

/**
 * Exception für Verbindungsfehler des Konnektors
 */
public class KonnektorConnectionException extends RuntimeException {


  /**
   * Not a CMException, so it has no error key and no key prefix in its message.
   */
  public KonnektorConnectionException(String message) {
    super(message);
  }
}
