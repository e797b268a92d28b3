/*
 * Maps a single JSON GET on the limit path to a Java call that returns the account's limit
 * settings.
 */
package de.garvatia.dranovia.clientmodul.core.am.iaccountlimitservice.client;

import de.garvatia.dranovia.clientmodul.core.am.iaccountlimitservice.model.AccountLimit;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

@Path("/limit")
public interface LimitApi {

  /**
   * GET /limit
   *
   * @return AccountLimit
   */
  @GET
  @Produces({ "application/json" })
  AccountLimit getLimits();
}
