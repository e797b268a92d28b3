package de.garvatia.dranovia.clientmodul.core.kas;

import jakarta.ws.rs.core.MultivaluedMap;

public interface AttachmentService {
    AddAttachmentResponse addMaildata(AddMaildataRequest addMaildataRequest, String bearerToken,
                                      CharSequence requestID, String operationID);

    /**
     * Parameter order differs between methods: deleteMaildata starts with operationId, the others
     * take bearerToken before operationID.
     */
    MultivaluedMap<String, Object> headMaildata(String bearerToken, String sharedLink, String operationID);

    byte[] readMaildata(String bearerToken, String sharedlink, String operationID);

    void deleteMaildata(String operationId, String requestID, String bearerToken, CharSequence userId, String sharedlink);
}
