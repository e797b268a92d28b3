/*
 * Virus scanner kinds that can be selected: none, ICAP or ClamAV.
 */
package de.garvatia.dranovia.clientmodul.core.antivirus;

public enum VirusScannerType {
    NONE,
    ICAP,
    CLAMAV
}
