/*
 * Performs external authentication on a Konnektor. It builds an ExternalAuthenticate request from
 * the caller's context, card handle, raw bytes and signature type. The request is sent through a
 * port client produced for the Konnektor id, and the Base64 signature is returned from the
 * response. Failures surface as KonnektorClientException with KONNEKTOR_OPERATION_FAILED, both
 * when the call itself throws and when the response's status result is anything but OK.
 */
package de.garvatia.dranovia.clientmodul.core.crypto.konnektor.clientservice;

import de.garvatia.dranovia.clientmodul.core.exception.CMErrorKey;
import de.garvatia.dranovia.clientmodul.core.exception.KonnektorClientException;
import de.dranovia.ws.conn.authsignatureservice.wsdl.v7_4.AuthSignatureServicePortType;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;
import de.dranovia.ws.conn.signatureservice.v7.BinaryDocumentType;
import de.dranovia.ws.conn.signatureservice.v7.ExternalAuthenticate;
import de.dranovia.ws.conn.signatureservice.v7.ExternalAuthenticate.OptionalInputs;
import de.dranovia.ws.conn.signatureservice.v7.ExternalAuthenticateResponse;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import oasis.names.tc.dss._1_0.core.schema.Base64Data;
import oasis.names.tc.dss._1_0.core.schema.Base64Signature;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * the service for authentication signatures
 */
@ApplicationScoped
public class KonnektorAuthSignatureServiceImpl implements KonnektorAuthSignatureService {

    /**
     * Only this exact, case-sensitive result string counts as success.
     */
    private static final String RESPONSE_STATUS_OK = "OK";
    private static final Logger LOG = LoggerFactory.getLogger(KonnektorAuthSignatureServiceImpl.class);

    @Inject
    private MultiKonnektorClientProducer multiKonnektorClientProducerService;

    @Override
    public Base64Signature externalAuthenticate(ContextType contextType, String cardHandle, byte[] dataToSign, String algorithmUri, String konnektorId) {
        ExternalAuthenticate externalAuthenticate = createRequest(contextType, cardHandle, dataToSign, algorithmUri);

        ExternalAuthenticateResponse externalAuthenticateResponse;
        try {
            // The client is produced inside the try, so failing to create it is reported the same
            // way as a failed remote call.
            AuthSignatureServicePortType authClient = multiKonnektorClientProducerService.produceAuthSignatureServiceClient(konnektorId);
            externalAuthenticateResponse = authClient.externalAuthenticate(externalAuthenticate);
        } catch (Exception exception) {
            LOG.error("Konnektor call externalAuthenticate failed", exception);
            // Any exception is wrapped; the new exception carries only the original message, while
            // the full cause goes to the log.
            throw new KonnektorClientException(CMErrorKey.KONNEKTOR_OPERATION_FAILED, exception.getMessage());
        }

        LOG.debug("Konnektor call externalAuthenticate result: {}", externalAuthenticateResponse.getStatus().getResult());
        // With the constant on the left of equals, a null result counts as an error rather than
        // raising a NullPointerException.
        if (!RESPONSE_STATUS_OK.equals(externalAuthenticateResponse.getStatus().getResult())) {
            LOG.error("Konnektor call externalAuthenticate returned an error");
            throw new KonnektorClientException(CMErrorKey.KONNEKTOR_OPERATION_FAILED, "External Authenticate Antwort: " + externalAuthenticateResponse.getStatus().getResult());
        }

        // Reached only after an OK status.
        return externalAuthenticateResponse.getSignatureObject().getBase64Signature();
    }

    /**
     * Wraps the bytes as an application/octet-stream binary document and puts the algorithm URI in
     * the optional inputs as the signature type.
     */
    private ExternalAuthenticate createRequest(ContextType contextType, String cardHandle, byte[] dataToSign, String algorithmUri) {
        Base64Data base64Data = new Base64Data();
        base64Data.setValue(dataToSign);
        base64Data.setMimeType("application/octet-stream");

        BinaryDocumentType binaryDocumentType = new BinaryDocumentType();
        binaryDocumentType.setBase64Data(base64Data);

        OptionalInputs optionalInputs = new OptionalInputs();
        optionalInputs.setSignatureType(algorithmUri);

        ExternalAuthenticate externalAuthenticate = new ExternalAuthenticate();
        externalAuthenticate.setContext(contextType);
        externalAuthenticate.setCardHandle(cardHandle);
        externalAuthenticate.setOptionalInputs(optionalInputs);
        externalAuthenticate.setBinaryString(binaryDocumentType);
        return externalAuthenticate;
    }
}
