/*
 * Declares per-user lookup of service information and of the API version derived from it, plus
 * clearing of cached results globally or per domain.
 */
package de.garvatia.dranovia.clientmodul.core.am.serviceinformation;

import de.garvatia.dranovia.clientmodul.core.am.serviceinformation.iserviceinformationservice.model.ServiceInformation;

public interface ServiceInformationProvider {

    ApiVersion getApiVersion(String username);

    void clearCache();

    void clearCacheForDomain(String domain);

    ServiceInformation getServiceInformation(String username);

}
