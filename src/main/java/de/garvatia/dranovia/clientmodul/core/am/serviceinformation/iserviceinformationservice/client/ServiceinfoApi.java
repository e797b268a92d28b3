/*
 * JAX-RS client with one parameterless GET on /serviceinfo whose JSON response is parsed into a
 * ServiceInformation object.
 */
package de.garvatia.dranovia.clientmodul.core.am.serviceinformation.iserviceinformationservice.client;

import de.garvatia.dranovia.clientmodul.core.am.serviceinformation.iserviceinformationservice.model.ServiceInformation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

@Path("/serviceinfo")
public interface ServiceinfoApi {
    @GET
    @Produces({"application/json; charset=utf-8"})
    ServiceInformation getServiceInformation();
}
