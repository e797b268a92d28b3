package de.garvatia.dranovia.clientmodul.core.exception;

/**
 * Exception für Fehler bei dem Umgang mit der Nachricht
 */
public class InvalidMessageException extends CMException {

  /**
   * Constructor der Exception mit Text
   * @param message Text
   */
  public InvalidMessageException(String message) {
    // Defaults to CM_INVALID_FORMAT; use the two-argument form for another key such as
    // CM_INVALID_HEADER.
    this(CMErrorKey.CM_INVALID_FORMAT,message);
  }

    /**
     * Konstruktur mit error key und message
     * @param cmErrorKey Error Key
     * @param message Nachricht
     */
  public InvalidMessageException(CMErrorKey cmErrorKey,String message) {
    super(cmErrorKey,message);
  }

    /**
     * Konstruktor der exception
     * @param message Nachricht
     * @param cause cause
     */
  public InvalidMessageException(String message, Throwable cause) {
    // Same default key, with the cause kept.
    super(CMErrorKey.CM_INVALID_FORMAT,message, cause);
  }

}
