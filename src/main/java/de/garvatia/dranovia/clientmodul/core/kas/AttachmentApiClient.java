package de.garvatia.dranovia.clientmodul.core.kas;

import jakarta.ws.rs.core.MultivaluedMap;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

/**
 * RESTful client for KAS interactions
 */
public interface AttachmentApiClient {


    byte[] readMaildata(String uri, String contentType, String area) throws NoSuchAlgorithmException, KeyManagementException;

    void deleteMaildata(String uri, String contentType, String area, CharSequence userName, String messageID) throws NoSuchAlgorithmException, KeyManagementException;

    AddAttachmentResponse addMaildata(AddMaildataRequest addMaildataRequest, String uri, CharSequence contentType, String area);

    /**
     * Returns the response headers; a MultivaluedMap can hold several values per header name.
     */
    MultivaluedMap<String, Object> headMaildata(String uri, String contentType, String area) throws NoSuchAlgorithmException, KeyManagementException;
}
