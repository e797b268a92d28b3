package de.garvatia.dranovia.clientmodul.web.api.config;

import de.garvatia.dranovia.clientmodul.core.config.CoreConfigurationService;
import de.garvatia.dranovia.clientmodul.util.be.rest.AllowedCrossOriginSource;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

/**
 * Managed Bean zur Konfiguration der CORS-Whitelist.
 */
@ApplicationScoped
public class LocalhostCrossOriginResource implements AllowedCrossOriginSource {

    @Inject
    private CoreConfigurationService configurationService;

    /**
     * Port für HTTP-Verbindung.
     */
    private int httpPort;

    /**
     * Port für HTTPS-Verbindung.
     */
    private int httpsPort;

    /**
     * Initialisiert die Ports für HTTP und HTTPS.
     */
    @PostConstruct
    public void readPorts() {
        // Ports are read once, after injection, and kept for the life of this application-scoped
        // bean. getSource always uses these captured values, so later configuration changes are
        // not picked up.
        httpPort = this.configurationService.getHttpPort();
        httpsPort = this.configurationService.getHttpsPort();
    }

    /**
     * Liefert die CORS-Whitelist für localhost zurück.
     * @return CORS-Whitelist durch Kommata getrennt
     */
    @Override
    public String getSource() {
        return "http://localhost:" + httpPort + ",http://127.0.0.1:" + httpPort + ","
                + "https://localhost:" + httpsPort + ",https://127.0.0.1:" + httpsPort + ","
                + "http://127.0.0.1:4200,http://localhost:4200";
    }

}
