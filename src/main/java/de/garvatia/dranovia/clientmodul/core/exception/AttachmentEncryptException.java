/*
 * Runtime CMException for failed attachment encryption; getMessage prefixes
 * CM_ATTACHMENT_ENCRYPT_ERROR.
 */
package de.garvatia.dranovia.clientmodul.core.exception;

public class AttachmentEncryptException extends CMException {
  public AttachmentEncryptException(String message) {
    super(CMErrorKey.CM_ATTACHMENT_ENCRYPT_ERROR, message);
  }
}
