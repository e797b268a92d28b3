/*
 * Looks up service information for a username through the provider and turns a null result into an
 * AmException with code "404".
 */
package de.garvatia.dranovia.clientmodul.core.am.account;

import de.garvatia.dranovia.clientmodul.core.am.AmException;
import de.garvatia.dranovia.clientmodul.core.am.serviceinformation.ServiceInformationProvider;
import de.garvatia.dranovia.clientmodul.core.am.serviceinformation.iserviceinformationservice.model.ServiceInformation;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

@ApplicationScoped
public class ServiceInformationServiceImpl implements ServiceInformationService {

    @Inject
    private ServiceInformationProvider serviceInformationProvider;

    @Override
    public ServiceInformation getServiceInformation(String username) {
        ServiceInformation serviceInformation = serviceInformationProvider.getServiceInformation(username);
        // A null result is not returned to callers; it becomes an AmException with code "404", so
        // callers always receive an object or an exception.
        if (serviceInformation == null) {
            throw new AmException("404", "Service Information nicht gefunden");
        }
        return serviceInformation;
    }
}
