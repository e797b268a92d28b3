/*
 * Describes the account-management REST resource as a JAX-RS annotated interface, so a client
 * implementation built from the annotations turns each call into an HTTP request. Each per-account
 * operation puts the username in the path and sends credentials in a request header named
 * password, and setTID adds an otp header. Registration sends only an iniPassword header with a
 * JSON body. Methods returning void ignore any response body, while the others read JSON into the
 * named response types.
 */
package de.garvatia.dranovia.clientmodul.core.am.iaccountmanagerservice.client;

import de.garvatia.dranovia.clientmodul.core.am.iaccountmanagerservice.model.Account;
import de.garvatia.dranovia.clientmodul.core.am.iaccountmanagerservice.model.CertificateParameters;
import de.garvatia.dranovia.clientmodul.core.am.iaccountmanagerservice.model.CreateCert200Response;
import de.garvatia.dranovia.clientmodul.core.am.iaccountmanagerservice.model.GetAccount200Response;
import de.garvatia.dranovia.clientmodul.core.am.iaccountmanagerservice.model.GetOTP200Response;
import de.garvatia.dranovia.clientmodul.core.am.iaccountmanagerservice.model.OutOfOfficeNotification;
import de.garvatia.dranovia.clientmodul.core.am.iaccountmanagerservice.model.RegisterAccountRequest;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;

/**
 * All method paths are relative to /account, which is itself resolved against the base URI the
 * client is built with, so /{username}/cert becomes /account/{username}/cert. Several operations
 * share one path and differ only by verb: GET /{username} reads the account, PUT writes it and
 * DELETE deregisters it. Likewise, GET and PUT on /{username}/outofoffice read and replace the
 * notice, while the bare POST creates a new account.
 */
@Path("/account")
public interface AccountApi {

  /**
   * POST /account
   *
   * @param iniPassword
   * @param requestBody
   */
  @POST
  @Consumes({ "application/json" })
  @Produces({ "application/json" })
  void registerAccount(
          @HeaderParam("iniPassword") String iniPassword,
      RegisterAccountRequest requestBody
  );

  /**
   * POST /account/{username}/cert
   *
   * @param username
   * @param password
   * @param requestBody
   * @return CreateCert200Response
   */
  @POST
  @Path("/{username}/cert")
  @Consumes({ "application/json" })
  @Produces({ "application/json" })
  CreateCert200Response createCert(
      @PathParam("username")  String username,
          @HeaderParam("password") String password,
      CertificateParameters requestBody
  );

  /**
   * DELETE /account/{username}
   *
   * @param username
   * @param password
   */
  @DELETE
  @Path("/{username}")
  @Produces({ "application/json" })
  void deregisterAccount(
      @PathParam("username")  String username,
          @HeaderParam("password") String password
  );

  /**
   * GET /account/{username}
   *
   * @param username
   * @param password
   * @return GetAccount200Response
   */
  @GET
  @Path("/{username}")
  @Produces({ "application/json" })
  GetAccount200Response getAccount(
      @PathParam("username")  String username,
          @HeaderParam("password") String password
  );

  /**
   * GET /account/{username}/OTP
   *
   * @param username
   * @param password
   * @return GetOTP200Response
   */
  @GET
  @Path("/{username}/OTP")
  @Produces({ "application/json" })
  GetOTP200Response getOTP(
      @PathParam("username")  String username,
          @HeaderParam("password") String password
  );

  /**
   * GET /account/{username}/outofoffice
   *
   * @param username
   * @param password
   * @return OutOfOfficeNotification
   */
  @GET
  @Path("/{username}/outofoffice")
  @Produces({ "application/json" })
  OutOfOfficeNotification getOutOfOffice(
      @PathParam("username")  String username,
          @HeaderParam("password") String password
  );

  /**
   * PUT /account/{username}/revokeDeregistration
   *
   * @param username
   * @param password
   */
  @PUT
  @Path("/{username}/revokeDeregistration")
  @Produces({ "application/json" })
  void revokeDeregistration(
      @PathParam("username")  String username,
          @HeaderParam("password") String password
  );

  /**
   * PUT /account/{username}
   *
   * @param username
   * @param password
   * @param requestBody
   */
  @PUT
  @Path("/{username}")
  @Consumes({ "application/json" })
  @Produces({ "application/json" })
  void setAccount(
      @PathParam("username")  String username,
          @HeaderParam("password") String password,
      Account requestBody
  );

  /**
   * PUT /account/{username}/telematikID
   *
   * @param username
   * @param password
   * @param otp
   */
  @PUT
  @Path("/{username}/telematikID")
  @Produces({ "application/json" })
  void setTID(
      @PathParam("username")  String username,
          @HeaderParam("password") String password,
          @HeaderParam("otp") String otp
  );

  /**
   * PUT /account/{username}/outofoffice
   *
   * @param username
   * @param password
   * @param requestBody
   */
  @PUT
  @Path("/{username}/outofoffice")
  @Consumes({ "application/json" })
  @Produces({ "application/json" })
  void updateOutOfOffice(
      @PathParam("username")  String username,
          @HeaderParam("password") String password,
      OutOfOfficeNotification requestBody
  );
}
