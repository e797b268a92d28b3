/*
 * Unchecked exception for mail-processing failures, built from a message text and optionally an
 * underlying cause.
 */
package de.garvatia.dranovia.clientmodul.core.mail.exception;

public class AutonomousMailException extends RuntimeException
{
  public AutonomousMailException(String message)
  {
    super(message);
  }

  public AutonomousMailException(String message, Throwable cause)
  {
    super(message, cause);
  }

}
