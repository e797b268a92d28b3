package de.garvatia.dranovia.clientmodul.web.api.config;

import de.garvatia.dranovia.clientmodul.core.config.CoreConfigurationService;
import de.garvatia.dranovia.clientmodul.util.be.rest.AllowedCrossOriginSource;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

@ApplicationScoped
public class LocalhostCrossOriginResource implements AllowedCrossOriginSource {

    @Inject
    private CoreConfigurationService configurationService;

    private int httpPort;
    private int httpsPort;

    /**
     * Ports are read once when the bean is created; later configuration changes do not reach
     * getSource().
     */
    @PostConstruct
    public void readPorts() {
        this.httpPort = configurationService.getHttpPort();
        this.httpsPort = configurationService.getHttpsPort();
    }

    @Override
    public String getSource() {
        // With HTTP port 8080 and HTTPS port 8443, the string holds four origins joined by commas
        // with no spaces. The first two are both hosts on port 8080 under http, and the last two
        // are both hosts on port 8443 under https.
        return "http://localhost:"+httpPort+",http://127.0.0.1:"+httpPort+",https://localhost:"+httpsPort+",https://127.0.0.1:"+httpsPort;
    }
}
