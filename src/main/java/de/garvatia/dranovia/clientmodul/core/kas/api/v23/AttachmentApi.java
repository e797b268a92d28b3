/*
 * Defines a JAX-RS resource contract for attachments: a POST uploads files as multipart form data
 * and returns a JSON response, and a GET fetches one attachment by id.
 */
package de.garvatia.dranovia.clientmodul.core.kas.api.v23;

import de.garvatia.dranovia.clientmodul.core.kas.AddAttachmentResponse;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.io.File;
import java.util.List;

import org.apache.cxf.jaxrs.ext.multipart.Attachment;

@Path("/attachments/v2.3/attachment")
public interface AttachmentApi {


  /**
   * Each Attachment in the list is one part of the multipart body.
   */
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  @Produces(MediaType.APPLICATION_JSON)
  @POST
  AddAttachmentResponse addAttachment(List<Attachment> files);

  /**
   * The id fills the path segment under the base path, and the recipient value travels as an HTTP
   * header.
   */
  @Produces({ MediaType.APPLICATION_OCTET_STREAM, MediaType.APPLICATION_JSON })
  @GET
  @Path("/{attachmentId}")
  File readAttachment(@PathParam("attachmentId") String attachmentId,
                      @HeaderParam("recipient") String recipient);
}
