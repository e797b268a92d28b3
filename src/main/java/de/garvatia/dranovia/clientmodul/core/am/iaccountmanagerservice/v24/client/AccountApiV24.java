/*
 * JAX-RS client contract for account operations under /account, where every method except
 * registerAccount puts the username in the path and sends the current password as a "password"
 * header byte array. Methods that take a model argument send it as a JSON request body. Methods
 * that return a model parse the JSON response into it. The void methods discard any response
 * content. getAccount, registerAccount and setAccount all exchange the same AccountV24 shape, so a
 * field change there affects all three calls.
 */
package de.garvatia.dranovia.clientmodul.core.am.iaccountmanagerservice.v24.client;

import de.garvatia.dranovia.clientmodul.core.am.iaccountmanagerservice.v24.model.AccountV24;
import de.garvatia.dranovia.clientmodul.core.am.iaccountmanagerservice.v24.model.CertificateParametersV24;
import de.garvatia.dranovia.clientmodul.core.am.iaccountmanagerservice.v24.model.CreateCert200ResponseV24;
import de.garvatia.dranovia.clientmodul.core.am.iaccountmanagerservice.v24.model.GetOTP200ResponseV24;
import de.garvatia.dranovia.clientmodul.core.am.iaccountmanagerservice.v24.model.OutOfOfficeNotificationV24;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;

@Path("/account")
public interface AccountApiV24 {

    /**
     * Posts the certificate parameters as JSON to the user's cert path and returns the parsed
     * creation result.
     */
    @POST
    @Path("/{username}/cert")
    @Consumes("application/json; charset=utf-8")
    @Produces("application/json; charset=utf-8")
    CreateCert200ResponseV24 createCert(@PathParam("username") String username, @HeaderParam("password") byte[] password, CertificateParametersV24 certificateParametersV24 );

    @DELETE
    @Path("/{username}")
    @Produces("application/json; charset=utf-8")
    void deregisterAccount(@PathParam("username") String username, @HeaderParam("password") byte[] password );

    @GET
    @Path("/{username}")
    @Produces("application/json; charset=utf-8")
    AccountV24 getAccount(@PathParam("username") String username, @HeaderParam("password") byte[] password );

    @GET
    @Path("/{username}/OTP")
    @Produces("application/json; charset=utf-8")
    GetOTP200ResponseV24 getOTP(@PathParam("username") String username, @HeaderParam("password") byte[] password );

    @GET
    @Path("/{username}/outofoffice")
    @Produces("application/json; charset=utf-8")
    OutOfOfficeNotificationV24 getOutOfOffice(@PathParam("username") String username, @HeaderParam("password") byte[] password );

    /**
     * Only operation without a username path segment: it posts to /account itself, the username
     * travels inside the account body, and the credential header is named iniPassword instead of
     * password.
     */
    @POST
    @Consumes("application/json; charset=utf-8")
    @Produces("application/json; charset=utf-8")
    void registerAccount(@HeaderParam("iniPassword") byte[] initialPassword, AccountV24 account );

    @PUT
    @Path("/{username}/revokeDeregistration")
    @Produces("application/json; charset=utf-8")
    void revokeDeregistration(@PathParam("username") String username, @HeaderParam("password") byte[] password );

    /**
     * Shares its path with getAccount and deregisterAccount; only the HTTP method (PUT, GET or
     * DELETE) selects the operation, so changing the path here moves all three unless they are
     * changed together.
     */
    @PUT
    @Path("/{username}")
    @Consumes("application/json; charset=utf-8")
    @Produces("application/json; charset=utf-8")
    void setAccount(@PathParam("username") String username, @HeaderParam("password") byte[] password, AccountV24 account );

    /**
     * Sends no body: both the password and the otp travel as headers on a PUT to the telematikID
     * path.
     */
    @PUT
    @Path("/{username}/telematikID")
    @Produces("application/json; charset=utf-8")
    void setTID(@PathParam("username") String username, @HeaderParam("password") byte[] password, @HeaderParam("otp") byte[] otp );

    @PUT
    @Path("/{username}/outofoffice")
    @Consumes("application/json; charset=utf-8")
    @Produces("application/json; charset=utf-8")
    void updateOutOfOffice(@PathParam("username") String username, @HeaderParam("password") byte[] password, OutOfOfficeNotificationV24 outOfOfficeNotificationV24 );


}
