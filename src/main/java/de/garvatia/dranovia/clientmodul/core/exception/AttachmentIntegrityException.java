/*
 * A checked exception outside the CMException hierarchy, so callers must catch or declare it.
 */
package de.garvatia.dranovia.clientmodul.core.exception;

public class AttachmentIntegrityException extends Exception {

  private final CMErrorKey cmErrorKey = CMErrorKey.CM_ATTACHMENT_INTEGRITY_ERROR;

  private final byte[] decrypt;

  public AttachmentIntegrityException(byte[] decrypt) {
    this.decrypt = decrypt;
  }

  /**
   * Returns the array passed to the constructor, not a copy.
   */
  public byte[] getDecrypt() {
    return decrypt;
  }
}
