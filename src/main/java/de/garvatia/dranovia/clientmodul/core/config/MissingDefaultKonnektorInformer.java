/*
 * Logs an information message at startup when no standard Konnektor is configured; it changes
 * nothing, and stop does nothing.
 */
package de.garvatia.dranovia.clientmodul.core.config;

import de.garvatia.dranovia.clientmodul.core.util.AutostartService;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

@ApplicationScoped
public class MissingDefaultKonnektorInformer implements AutostartService {
    @Inject
    private CmConfigService cmConfigService;

    @Override
    public void start() {
        // Null means no isStandardKonnektor key holds exactly true.
        if (cmConfigService.getStandardKonnektorId() == null) {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Kein Standard-Konnektor konfiguriert");
        }
    }

    @Override
    public void stop() {

    }
}
