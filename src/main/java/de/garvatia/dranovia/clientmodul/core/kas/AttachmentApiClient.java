/*
 * Declares client calls on mail attachment data: read its bytes, fetch only its headers, add it,
 * and delete it, each made for a given konnektor id.
 */
package de.garvatia.dranovia.clientmodul.core.kas;

import jakarta.ws.rs.core.MultivaluedMap;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

/**
 * RESTful client for KAS interactions
 */
public interface AttachmentApiClient {


    byte[] readMaildata(String attachmentUrl, String recipient, String konnektorId) throws NoSuchAlgorithmException, KeyManagementException;

    /**
     * Deletion addresses the attachment by id rather than URL and, like adding, takes username and
     * password.
     */
    void deleteMaildata(String attachmentId, String recipient, String username, CharSequence password, String konnektorId) throws NoSuchAlgorithmException, KeyManagementException;

    /**
     * Declares no checked exceptions, unlike the other three methods.
     */
    AddAttachmentResponse addMaildata(AddMaildataRequest request, String username, CharSequence password, String konnektorId);

    /**
     * Returns the response headers; a MultivaluedMap can hold several values per header name.
     */
    MultivaluedMap<String, Object> headMaildata(String attachmentUrl, String recipient, String konnektorId) throws NoSuchAlgorithmException, KeyManagementException;
}
