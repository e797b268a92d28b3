package de.garvatia.dranovia.clientmodul.core.exception;

/**
 * Allgemeine Exception Klasse für CM exceptions die jeweils einen bestimmten ErrorCode
 * ({@link CMErrorKey}) transportieren.
 */
public abstract class CMException extends RuntimeException {

  /**
   * Final, and set by every constructor, so getMessage() can always prefix it.
   */
  private final CMErrorKey cmErrorKey;

  /**
   * Constructor für CMException
   * @param cmErrorKey Error Key
   */
  public CMException(CMErrorKey cmErrorKey) {
    // No message is passed, so getMessage() returns only the key name.
    this.cmErrorKey = cmErrorKey;
  }

  /**
   * Constructor mit message
   * @param message Die Nachricht
   */
  public CMException(String message) {
    // Without an explicit key, GENERAL_CM_ERROR is used.
    this(CMErrorKey.GENERAL_CM_ERROR,message);
  }

  /**
   * Construction mit error key und Nachricht
   * @param cmErrorKey Error Key
   * @param message message
   */
  public CMException(CMErrorKey cmErrorKey,String message) {
    super(message);
    this.cmErrorKey = cmErrorKey;
  }

  /**
   * Konstructor der exception mit message und cause
   * @param message die nachricht
   * @param cause der Cause
   */
  public CMException(String message,Throwable cause) {
    this(CMErrorKey.GENERAL_CM_ERROR,message,cause);
  }

    /**
     * Constructor einer exception mit errorkey, message und cause
     * @param cmErrorKey der Error Key
     * @param message die Nachricht
     * @param cause der Cause
     */
  public CMException(CMErrorKey cmErrorKey,String message,Throwable cause) {
    super(message,cause);
    this.cmErrorKey = cmErrorKey;
  }



  /**
   * Liefert den Error Key.
   */
  public CMErrorKey getCmErrorKey() {
    return cmErrorKey;
  }

  /**
   * Stellt der Nachricht den Namen des Error Keys voran.
   */
  @Override
  public String getMessage() {
    String message = super.getMessage();
    // A null message yields only the key, e.g. "CM_DECRYPT_ERROR". Otherwise it yields "VZD_ERROR:
    // timeout" for the message "timeout".
    return message == null ? getCmErrorKey().name() : getCmErrorKey().name() + ": " + message;
  }
}
