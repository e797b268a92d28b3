/*
 * Outcome categories a virus scan result can carry, including threat, failure and
 * misconfiguration.
 */
package de.garvatia.dranovia.clientmodul.core.antivirus;

public enum ScanResult {
    NONE,
    SUCCESS,
    THREAT,
    FAILED,
    MISCONFIGURE
}
