/*
 * Declares the JAX-RS contract for attachment storage under a versioned path. A multipart POST
 * uploads data and returns a response model. HEAD, DELETE and GET each address one stored
 * attachment by its id path segment and a recipient request header.
 */
package de.garvatia.dranovia.clientmodul.core.kas.api.v24;

import de.garvatia.dranovia.clientmodul.core.kas.api.v24.model.AddMaildata201Response;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HEAD;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.io.File;
import java.util.List;

import org.apache.cxf.jaxrs.ext.multipart.Attachment;

@Path("/attachments/v2.4/attachment")
public interface AttachmentApi {

    /**
     * The whole multipart body is bound as a list of Apache CXF Attachment parts, so no form field
     * is mapped to a named parameter here.
     */
    @POST
    @Consumes({ MediaType.MULTIPART_FORM_DATA })
    @Produces({ "application/json; charset=utf-8" })
    AddMaildata201Response addMaildata(List<Attachment> attachments);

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
