/*
 * Shared pre-flight check for the ClamAV client and the ICAP scanner: checkConnection validates
 * the terms flag, host and port, then pings the host, and returns null when all of this passes or
 * a MISCONFIGURE result carrying the failure message otherwise.
 */
package de.garvatia.dranovia.clientmodul.core.antivirus;

import de.garvatia.dranovia.clientmodul.util.be.config.ConfigurationUtils;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import java.net.InetAddress;

public abstract class VirusScannerBase {

    public VirusScannerResult checkConnection(Boolean termsAccepted, String host, Integer port) {
        try {
            // A null flag counts as not accepted.
            boolean terms = termsAccepted != null && termsAccepted;
            
            if(! terms) {
                throw new IllegalArgumentException("Terms and conditions not accepted");
            }
            
            ConfigurationUtils.validateLocalUrlAndIP(host);
            ConfigurationUtils.parsePort(port.toString());
            
            InetAddress address = InetAddress.getByName(ConfigurationUtils.parseHost(host));
            
            // Waits at most 5000 ms; because callers return the MISCONFIGURE result at once, an
            // unreachable host ends the scan before any socket to the scanner is opened.
            if (!address.isReachable(5000)) {
                throw new IllegalArgumentException("Host not reachable");
            }
        } catch (Exception e) {
            VirusScannerResult result = new VirusScannerResult().withStatus(ScanResult.MISCONFIGURE);
            LogTool.logOperation(LogTool.LogSeverity.ERROR, e.getMessage());
            result.withMessage(e.getMessage());
            return result;
        }
        
        return null;
    }
        
}
