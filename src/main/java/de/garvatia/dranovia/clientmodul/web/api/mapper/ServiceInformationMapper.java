/*
 * Copies all six settings from a ServiceInformation into a new ServiceInformationDto by chaining
 * its fluent setters. The order of the calls does not matter, since each one writes only its own
 * field. A null entity throws NullPointerException on the first getter.
 */
package de.garvatia.dranovia.clientmodul.web.api.mapper;

import de.garvatia.dranovia.clientmodul.core.am.serviceinformation.iserviceinformationservice.model.ServiceInformation;
import de.garvatia.dranovia.clientmodul.web.api.controller.dto.ServiceInformationDto;

public class ServiceInformationMapper {
  
  public static ServiceInformationDto mapServiceInformationToDto(ServiceInformation entity) {
    return new ServiceInformationDto()
        .kimServiceVersion(entity.getKimServiceVersion())
        .initialPasswordRequired(entity.getInitialPasswordRequired())
        .referenceIdRequired(entity.getReferenceIdRequired())
        .passwordPolicyDisplay(entity.getPasswordPolicyDisplay())
        .passwordPolicyRegEx(entity.getPasswordPolicyRegEx())
        .jwtExpiration(entity.getJwtExpiration());
  }
}
