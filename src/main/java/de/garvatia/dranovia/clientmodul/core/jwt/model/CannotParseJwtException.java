package de.garvatia.dranovia.clientmodul.core.jwt.model;

/**
 * Wird geworfen, wenn ein JWT nicht geparst werden kann.
 */
public class CannotParseJwtException extends Exception {

  /**
   * Fixed message and no cause, so every parse failure looks the same to callers.
   */
  public CannotParseJwtException() {
    super("Token kann nicht geparst werden");
  }
}
