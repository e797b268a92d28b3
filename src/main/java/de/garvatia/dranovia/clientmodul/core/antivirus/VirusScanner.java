/*
 * Contract for a scanner that checks identified byte content and reports its host, port and name.
 */
package de.garvatia.dranovia.clientmodul.core.antivirus;

public interface VirusScanner {
    VirusScannerResult scan(String identifier, byte[] content);

    String getHost();

    Integer getPort();
    
    String getName();
}
