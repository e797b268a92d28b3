/*
 * Offers the same four attachment operations as the client interface, but no method declares
 * checked exceptions, so callers handle none of the security exceptions the client declares.
 */
package de.garvatia.dranovia.clientmodul.core.kas;

import jakarta.ws.rs.core.MultivaluedMap;

public interface AttachmentService {
    AddAttachmentResponse addMaildata(AddMaildataRequest request, String username,
                                      CharSequence password, String konnektorId);

    MultivaluedMap<String, Object> headMaildata(String attachmentUrl, String recipient, String konnektorId);

    byte[] readMaildata(String attachmentUrl, String recipient, String konnektorId);

    void deleteMaildata(String attachmentId, String recipient, String username, CharSequence password, String konnektorId);
}
