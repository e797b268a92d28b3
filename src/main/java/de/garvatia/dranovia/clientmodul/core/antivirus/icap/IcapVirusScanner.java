/*
 * VirusScanner that sends data to an ICAP server in REQMOD mode via the toolarium ICAP client.
 * scan first runs checkConnection, then creates the client on first use from the connection
 * manager, or uses one given to the constructor, and keeps it for later scans on the same
 * instance. A normal return from validateResource means SUCCESS, ContentBlockedException means
 * THREAT, and any other exception means FAILED; none of these are thrown to the caller.
 */
package de.garvatia.dranovia.clientmodul.core.antivirus.icap;

import com.github.toolarium.icap.client.ICAPClient;
import com.github.toolarium.icap.client.ICAPClientFactory;
import com.github.toolarium.icap.client.ICAPConnectionManager;
import com.github.toolarium.icap.client.dto.ICAPMode;
import com.github.toolarium.icap.client.dto.ICAPRequestInformation;
import com.github.toolarium.icap.client.dto.ICAPResource;
import com.github.toolarium.icap.client.exception.ContentBlockedException;

import de.garvatia.dranovia.clientmodul.core.antivirus.ScanResult;
import de.garvatia.dranovia.clientmodul.core.antivirus.VirusScanner;
import de.garvatia.dranovia.clientmodul.core.antivirus.VirusScannerBase;
import de.garvatia.dranovia.clientmodul.core.antivirus.VirusScannerResult;
import de.garvatia.dranovia.clientmodul.core.config.CoreConfigurationService;
import de.garvatia.dranovia.clientmodul.util.be.config.ConfigurationUtils;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import java.io.ByteArrayInputStream;

public class IcapVirusScanner extends VirusScannerBase implements VirusScanner
{

    private final CoreConfigurationService config;
    private ICAPClient client;
	private ICAPConnectionManager connectionManager;
    
    public IcapVirusScanner(CoreConfigurationService config, ICAPConnectionManager connectionManager) {
        this.config = config;
        this.connectionManager = connectionManager;
    }

    public IcapVirusScanner(CoreConfigurationService config, ICAPClient client) {
        this.config = config;
        this.client = client;
    }

    @Override
    public VirusScannerResult scan(String messageId, byte[] data)
    {
        try
        {
        	LogTool.logOperation(LogTool.LogSeverity.INFO, "Führe Virenprüfung per ICAP durch. Adresse für die Prüfung: {}:{}", new Object[]{getHost(), getPort()});
            // The host here has already passed through parseHost; a MISCONFIGURE result from the
            // check is returned as is.
            VirusScannerResult result = checkConnection(config.getAvTermsAgreed(), getHost(), getPort());
        	if(result != null) {
        		return result;
        	}
            if(client == null)
            {
            	// Neither a client nor a connection manager was given; the exception lands in the
            	// general handler and yields FAILED with message "No Client".
            	if(connectionManager == null) {
                    throw new IllegalArgumentException("No Client");
            	}
        	    ICAPClientFactory cf = ICAPClientFactory.getInstance();
        	    cf.setICAPConnectionManager(connectionManager);
                client = cf.getICAPClient(getHost(), getPort(), config.getIcapServicename(), true);
            }
            ICAPResource icapResource = new ICAPResource(messageId,
                    new ByteArrayInputStream(data),
                    data.length);

            // Blocked content is signalled by ContentBlockedException, handled below; a normal
            // return is treated as clean.
            client.validateResource(ICAPMode.REQMOD,
                    new ICAPRequestInformation(System.getProperty("user.name"), "kimplus-clientmodul"),
                    icapResource);

            LogTool.logOperation(LogTool.LogSeverity.INFO, "In {} wurde kein Virus gefunden", new Object[]{messageId});
            // "204" mirrors the ICAP status No Content, meaning the server saw no need to modify
            // the request.
            return new VirusScannerResult().withStatus(ScanResult.SUCCESS).withMessage("204");
        }
        catch (ContentBlockedException e)
        {
            // This handler must come before the general Exception handler so a detected threat is
            // reported as THREAT, with the server's content as message, rather than FAILED.
            VirusScannerResult result = new VirusScannerResult().withStatus(ScanResult.THREAT);
            LogTool.logOperation(LogTool.LogSeverity.ERROR, e.getContent());
            result.withMessage(e.getContent());
            return result;
        }
        catch (Exception e)
        {
            VirusScannerResult result = new VirusScannerResult().withStatus(ScanResult.FAILED);
            LogTool.logOperation(LogTool.LogSeverity.ERROR, e.getMessage());
            result.withMessage(e.getMessage());
            return result;
        }
    }

    @Override
    public String getHost()
    {
        return ConfigurationUtils.parseHost(config.getAvHostIcap());
    }

    @Override
    public Integer getPort()
    {
        return config.getAvPortIcap();
    }
    
    @Override
    public String getName() {
    	// For example, a service name of avscan gives "ICAP avscan".
    	return "ICAP "+config.getIcapServicename();
    }
}
