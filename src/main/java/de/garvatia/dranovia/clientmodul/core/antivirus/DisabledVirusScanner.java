/*
 * Stands in when scanning is off: every scan returns status NONE without reading the data, and
 * host, name and port report empty strings and -1.
 */
package de.garvatia.dranovia.clientmodul.core.antivirus;

public class DisabledVirusScanner implements VirusScanner
{
    @Override
    public VirusScannerResult scan(String messageId, byte[] data)
    {
        return new VirusScannerResult().withStatus(ScanResult.NONE);
    }

    @Override
    public String getHost()
    {
        return "";
    }

    @Override
    public Integer getPort()
    {
        return -1;
    }

    @Override
    public String getName()
    {
        return "";
    }
}
