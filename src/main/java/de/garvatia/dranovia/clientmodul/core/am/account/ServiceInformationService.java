package de.garvatia.dranovia.clientmodul.core.am.account;

import de.garvatia.dranovia.clientmodul.core.am.serviceinformation.iserviceinformationservice.model.ServiceInformation;

public interface ServiceInformationService {
    /**
     * Looks up service information for one username. It declares no checked exception.
     */
    ServiceInformation getServiceInformation(String username);
}
