/*
 * Answers two yes/no questions about a configured Konnektor by id: whether all its services are
 * available, and whether it returns product information. Both methods run the same sequence. They
 * empty the endpoint cache, activate a request context for the duration of the call, and fail with
 * KonnektorConnectionException when no URI is configured. A CMException keyed DVD_ERROR is turned
 * into a KonnektorConnectionException, and any other CMException is rethrown unchanged.
 */
package de.garvatia.dranovia.clientmodul.core.crypto.konnektor;

import de.garvatia.dranovia.clientmodul.core.config.KonnektorConfigurationService;
import de.garvatia.dranovia.clientmodul.core.dvd.KonnektorEndpointService;
import de.garvatia.dranovia.clientmodul.core.exception.CMErrorKey;
import de.garvatia.dranovia.clientmodul.core.exception.CMException;
import de.garvatia.dranovia.clientmodul.core.exception.KonnektorConnectionException;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool.LogSeverity;
import de.dranovia.ws._int.version.productinformation.v1.ProductInformation;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.control.RequestContextController;
import jakarta.inject.Inject;

/**
 * Evaluates the Konnektor of the application to provide simplified information of it on request
 */
@ApplicationScoped
public class KonnektorStatusServiceImpl implements KonnektorStatusService {

    @Inject
    private KonnektorConfigurationService konnektorConfigurationService;
    @Inject
    private KonnektorEndpointService endpointService;
    @Inject
    private RequestContextController requestContextController;

    @Override
    public boolean isCompatible(String konnektorId) {
        // Emptied before every check so the answer comes from a fresh lookup rather than from an
        // earlier cached result.
        endpointService.clearCache();
        // Activates a CDI request context so request-scoped beans behind the injected services
        // work here; the finally block deactivates it on every exit path, including exceptions.
        requestContextController.activate();
        try {
            if (konnektorConfigurationService.getKonnektorUri(konnektorId) == null) {
                LogTool.logOperation(LogSeverity.ERROR, "Es wurde keine KONNEKTOR_URI konfiguriert");
                throw new KonnektorConnectionException("Es wurde keine KONNEKTOR_URI konfiguriert");
            }
            return endpointService.areAllServicesAvailable(konnektorId);
        } catch (CMException ex) {
            if (CMErrorKey.DVD_ERROR == ex.getCmErrorKey()) {
                throw new KonnektorConnectionException("Das connector.sds des Konnektors konnte nicht geladen oder geparst werden");
            }
            throw ex;
        } finally {
            requestContextController.deactivate();
        }
    }

    @Override
    public boolean isAccessible(String konnektorId) {
        endpointService.clearCache();
        requestContextController.activate();
        try {
            if (konnektorConfigurationService.getKonnektorUri(konnektorId) == null) {
                LogTool.logOperation(LogSeverity.ERROR, "Es wurde keine KONNEKTOR_URI konfiguriert");
                throw new KonnektorConnectionException("Es wurde keine KONNEKTOR_URI konfiguriert");
            }
            ProductInformation productInformation = endpointService.getProductInformation(konnektorId);
            // Accessible means the Konnektor returned product information that carries a product
            // identification; a response without one yields false.
            return productInformation.getProductIdentification() != null;
        } catch (CMException ex) {
            if (CMErrorKey.DVD_ERROR == ex.getCmErrorKey()) {
                throw new KonnektorConnectionException("Das connector.sds des Konnektors konnte nicht geladen werden");
            }
            throw ex;
        } finally {
            requestContextController.deactivate();
        }
    }
}
