/*
 * Lists the error codes that CMException subclasses carry. CMException.getMessage puts the
 * constant's name in front of the message, or returns the name alone when the message is null.
 * Renaming a constant therefore changes the text of every such message.
 */
package de.garvatia.dranovia.clientmodul.core.exception;

/**
 * Key für verschiedene Fehlercodes
 */
public enum CMErrorKey {

  // Konnektor
  KONNEKTOR_NO_SMCB_CARD_FOUND,
  KONNEKTOR_NO_CARD_FOUND,
  KONNEKTOR_CARD_NOT_VERIFIABLE,
  KONNEKTOR_NO_CARDS_VERIFIABLE,
  KONNEKTOR_CARD_NOT_VERIFIED,
  KONNEKTOR_CARD_CHANGE_TRANSPORT_PIN,
  KONNEKTOR_CARD_BLOCKED,
  KONNEKTOR_OPERATION_FAILED,
  KONNEKTOR_INACCESSIBLE,

  KONNEKTOR_DECRYPT_CARD_NOT_AVAILABLE,
  KONNEKTOR_DECRYPT_WRONG_FORMAT,

  // VZD
  VZD_ERROR,

  // DvD
  DVD_ERROR,

  // Auth Management
  AM_ERROR,

  KAS_ERROR,

  // Clientmodul
  CM_INVALID_FORMAT,
  CM_ENCRYPT_ERROR,
  CM_DECRYPT_ERROR,
  CM_INVALID_HEADER,
  CM_LOGGING_ERROR,

  // Rest
  REST_CONFIG_ERROR,
  REST_STARTUP_ERROR,
  REST_SHUTDOWN_ERROR,

  // General
  GENERAL_CM_ERROR,

  // Keystore
  KS_INVALID_KEY_TYPE,
  KS_ADD_FAILED,
  KS_REMOVE_FAILED,
  KS_LOAD_FAILED,
  KS_SAVE_FAILED,
  KS_EXPORT_FORBIDDEN,
  KS_EXPORT_NOT_FOUND,
  KS_INVALID_CN_FORMAT,
  KS_INVALID_UNTIL,

  // DSN
  DSN_ERROR,

  DNS_ERROR,

  /**
   * AttachmentEncryptException uses this key. The integrity key below belongs to
   * AttachmentIntegrityException, which is not a CMException.
   */
  CM_ATTACHMENT_ENCRYPT_ERROR,
  CM_ATTACHMENT_INTEGRITY_ERROR
}
