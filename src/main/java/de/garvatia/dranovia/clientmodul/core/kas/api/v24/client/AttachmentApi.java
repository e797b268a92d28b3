/*
 * Declares a client proxy contract for the same attachment operations under a shorter root path.
 * Here the upload binds each form field to its own parameter instead of a raw part list.
 */
package de.garvatia.dranovia.clientmodul.core.kas.api.v24.client;

import de.garvatia.dranovia.clientmodul.core.kas.api.v24.model.AddMaildata201Response;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HEAD;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.io.File;
import java.io.InputStream;
import java.util.List;

@Path("/attachment")
public interface AttachmentApi {

    @POST
    @Consumes({ MediaType.MULTIPART_FORM_DATA })
    @Produces({ "application/json; charset=utf-8" })
    AddMaildata201Response addMaildata(@HeaderParam("Content-Length") Long contentLength, @FormParam("messageID") String messageID, @FormParam("recipients") List<String> recipients, @FormParam("expires") String expires, @FormParam("attachment") InputStream attachment);

    @HEAD
    @Path("/{attachmentId}")
    @Produces({ "application/json; charset=utf-8" })
    void attachmentAttachmentIdHead(@PathParam("attachmentId") String attachmentID, @HeaderParam("recipient") String recipient);

    @DELETE
    @Path("/{attachmentId}")
    @Produces({ "application/json; charset=utf-8" })
    void deleteMaildata(@HeaderParam("recipient") String recipient, @PathParam("attachmentId") String attachmentID);

    @GET
    @Path("/{attachmentId}")
    @Produces({ "application/octet-stream", "application/json; charset=utf-8" })
    File readMaildata(@PathParam("attachmentId") String attachmentID, @HeaderParam("recipient") String recipient);
}
