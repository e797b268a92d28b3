/*
 * JAX-RS client with one POST whose path comes entirely from the class annotation. The username
 * fills the template, and the request object is sent as the JSON body. Nothing is returned, so
 * success is only the absence of an error.
 */
package de.garvatia.dranovia.clientmodul.core.am.internal.iaccountmanagerservice.client;

import de.garvatia.dranovia.clientmodul.core.am.internal.iaccountmanagerservice.model.UnlockKimAddressPasswordRequest;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

@Path("/account/{username}/unlockAccount")
public interface AccountApi {
    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    void unlockAccount(@PathParam("username") String username, UnlockKimAddressPasswordRequest request);
}
