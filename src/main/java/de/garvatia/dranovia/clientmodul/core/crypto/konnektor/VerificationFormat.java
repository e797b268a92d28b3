/*
 * Format categories for a verification outcome; VerificationResult starts at VALID.
 */
package de.garvatia.dranovia.clientmodul.core.crypto.konnektor;

public enum VerificationFormat {
    VALID,
    CORRUPT,
    MISSING_SIGNATURE,
    MANIPULATED_RECIPIENTS_MAIL,
    MANIPULATED_HEADERS,
    UNKNOWN_KONNEKTOR_ERROR
}
