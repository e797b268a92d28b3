package de.garvatia.dranovia.clientmodul.core.dvd;

import de.garvatia.dranovia.clientmodul.core.exception.CMErrorKey;
import de.garvatia.dranovia.clientmodul.core.exception.CMException;

/**
 * Exception für den DvD Dienst
 */
public class DvdException extends CMException {

  /**
   * Consturctor mit message
   *
   * @param message Die nachricht
   */
  public DvdException(String message) {
    // Every DvD failure carries DVD_ERROR, so getMessage() returns "DVD_ERROR: " followed by the
    // given text.
    super(CMErrorKey.DVD_ERROR, message);
  }

  /**
   * Constructor mit message und cause
   *
   * @param message Die Nachricht
   * @param cause   der cause
   */
  public DvdException(String message, Throwable cause) {
    // Same key; the cause is kept for the stack trace.
    super(CMErrorKey.DVD_ERROR, message, cause);
  }
}
