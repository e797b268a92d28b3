package de.garvatia.dranovia.clientmodul.core.exception;

/**
 * Exception für den Konnektorclient
 */
public class KonnektorClientException extends CMException {

  private String clientMessage;

  /**
   * Konstruktur
   * @param cmErrorKey error Key
   * @param clientMessage Nachricht für den client
   */
  public KonnektorClientException(CMErrorKey cmErrorKey, String clientMessage) {
    // Only the key reaches getMessage(); the client text stays apart in clientMessage.
    super(cmErrorKey);
    this.clientMessage = clientMessage;
  }

  public String getClientMessage() {
    return clientMessage;
  }
}
