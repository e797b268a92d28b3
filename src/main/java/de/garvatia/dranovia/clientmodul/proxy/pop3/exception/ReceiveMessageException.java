/*
 * Checked exception that carries a POP3 status code along with its message; the one-argument
 * constructor fills in "-ERR", the two-argument one takes the code from the caller.
 */
package de.garvatia.dranovia.clientmodul.proxy.pop3.exception;

/**
 * Exception, um die ReturnCodes im Exceptionhandling durchzureichen
 */
public class ReceiveMessageException extends Exception {

  private final String returnCode;

  public ReceiveMessageException(String message) {
    super(message);
    this.returnCode = "-ERR";
  }

  public ReceiveMessageException(String returnCode, String message) {
    super(message);
    this.returnCode = returnCode;
  }

  public String getReturnCode() {
    return returnCode;
  }
}
