/*
 * CDI producer that picks the virus scanner implementation from the configured scanner type;
 * because the product is request-scoped, each request gets a fresh scanner built from the current
 * configuration and the trust managers of TrustManagerService. ICAP and CLAMAV map to their TLS
 * scanners, any other type to DisabledVirusScanner, and a failure while building either scanner
 * also falls back to DisabledVirusScanner instead of failing injection.
 */
package de.garvatia.dranovia.clientmodul.core.antivirus;

import de.garvatia.dranovia.clientmodul.core.antivirus.clamav.SecureClamAVScanner;
import de.garvatia.dranovia.clientmodul.core.antivirus.icap.IcapSslConnectionManager;
import de.garvatia.dranovia.clientmodul.core.antivirus.icap.IcapVirusScanner;
import de.garvatia.dranovia.clientmodul.core.config.CoreConfigurationService;
import de.garvatia.dranovia.clientmodul.core.tls.TrustManagerService;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.RequestScoped;
import jakarta.enterprise.inject.Produces;
import jakarta.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class VirusScannerProducer
{
	private final static Logger LOG = LoggerFactory.getLogger(VirusScannerProducer.class);

	@Inject
	private CoreConfigurationService config;

	@Inject
	private TrustManagerService trustManagerService;

	@Produces
	@RequestScoped
	public VirusScanner produceVirusScanner()
	{
		try
		{
			VirusScanner result;
			switch (config.getVirusScannerType())
			{
				case ICAP:
					LOG.debug("ICAP wird als Virenscanner genutzt");
					result = new IcapVirusScanner(config, new IcapSslConnectionManager(trustManagerService.getTrustManagers()));
					break;
				case CLAMAV:
					LOG.debug("ClamAV wird als Virenscanner genutzt");
					result = new SecureClamAVScanner(config, trustManagerService.getTrustManagers());
					break;
				default:
					LOG.debug("Virenscanner wurde deaktiviert");
					result = new DisabledVirusScanner();
					break;
			}
			return result;
		}
		catch (Exception e)
		{
			// Any exception in the try block, including one from getTrustManagers or a scanner
			// constructor, is logged and turns scanning off for this request.
			LOG.error("Virenscanner wurde deaktiviert, weil die Host-Adresse nicht den Reglen entspricht.", e);
			return new DisabledVirusScanner();
		}
	}
}
