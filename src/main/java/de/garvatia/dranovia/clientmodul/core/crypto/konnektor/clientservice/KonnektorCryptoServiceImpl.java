/*
 * Encrypts and decrypts documents through a Konnektor's encryption service, picking the Konnektor
 * for each call by konnektorId through the injected client producer. Each public method first
 * builds a SOAP request from the caller's bytes and context, then calls the port, then reads the
 * status result of the response. Encryption has three outcomes: a successful result, a result with
 * warnings, or a not-successful result. Which one applies depends on the status and on whether
 * every error trace code is one of two tolerated codes; any other failure becomes a
 * KonnektorClientException. Decryption accepts only an OK status and throws otherwise.
 */
package de.garvatia.dranovia.clientmodul.core.crypto.konnektor.clientservice;

import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.EncryptionResult;
import de.garvatia.dranovia.clientmodul.core.dto.CardDto;
import de.garvatia.dranovia.clientmodul.core.dto.Crypt;
import de.garvatia.dranovia.clientmodul.core.dto.IssuerAndSerial;
import de.garvatia.dranovia.clientmodul.core.exception.CMErrorKey;
import de.garvatia.dranovia.clientmodul.core.exception.KonnektorClientException;
import de.dranovia.ws.conn.connectorcommon.v5.DocumentType;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;
import de.dranovia.ws.conn.encryptionservice.v6.DecryptDocument;
import de.dranovia.ws.conn.encryptionservice.v6.DecryptDocumentResponse;
import de.dranovia.ws.conn.encryptionservice.v6.EncryptDocument;
import de.dranovia.ws.conn.encryptionservice.v6.EncryptDocumentResponse;
import de.dranovia.ws.conn.encryptionservice.v6.KeyOnCardType;
import de.dranovia.ws.conn.encryptionservice.wsdl.v6_1.EncryptionServicePortType;
import de.dranovia.ws.conn.encryptionservice.wsdl.v6_1.FaultMessage;
import de.dranovia.ws.tel.error.v2.Error;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.xml.bind.JAXBElement;

import java.math.BigInteger;
import java.util.List;

import javax.xml.namespace.QName;

import oasis.names.tc.dss._1_0.core.schema.AnyType;
import oasis.names.tc.dss._1_0.core.schema.Base64Data;
import oasis.names.tc.dss._1_0.core.schema.PropertiesType;
import oasis.names.tc.dss._1_0.core.schema.Property;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class KonnektorCryptoServiceImpl implements KonnektorCryptoService {

    /** Name des CMS-Attributs, in dem die Empfänger übergeben werden */
    private static final QName REQUEST_ENCRYPT_CMS_ATTRIBUTE_NAME =
        new QName("http://ws.dranovia.de/conn/EncryptionService/v6.1", "CMSAttribute");

    /**
     * Konstante aus dem Konnektor-Schema für den Identifier des Unprotected Attributes, in dem laut Spec. die
     * Recipient-Emails (General Names) zu setzen sind
     */
    private static final String REQUEST_ENCRYPT_RECIPIENT_EMAIL_ATTRIBUTE_IDENTIFIER = "RecipientEmailsAttribute";
    /**
     * Sent unchanged as the encryption type in the optional inputs of every encrypt request.
     */
    private static final String REQUEST_ENCRYPT_ENCRYPTION_TYPE = "urn:ietf:rfc:5652";

    /** Schlüsselreferenz, mittels der der Schlüssel auf der Karte identifiziert wird */
    private static final String REQUEST_DECRYPT_KEY_REFERENCE = "C.ENC";

    private static final String REQUEST_DECRYPT_CRYPT_RSA_ECC = "RSA_ECC";
    private static final String REQUEST_DECRYPT_CRYPT_ECC = "ECC";
    private static final String REQUEST_DECRYPT_CRYPT_RSA = "RSA";

    /**
     * Compared with the status result of each encrypt and decrypt response; any other string,
     * including a null result, counts as not OK.
     */
    private static final String RESPONSE_STATUS_OK = "OK";

    /**
     * Only checked for encrypt, and only after isRecoverableError has accepted the error; a
     * Warning status whose error is null or carries another code still throws.
     */
    private static final String RESPONSE_STATUS_WARNING = "Warning";

    /**
     * One of the only two trace codes that isRecoverableError accepts; the other is
     * ERROR_CODE_RSA_OR_ECC_FAILED.
     */
    private static final BigInteger ERROR_CODE_ENCRYPTION_FAILED = BigInteger.valueOf(4105);

    private static final BigInteger ERROR_CODE_RSA_OR_ECC_FAILED = BigInteger.valueOf(4259);

    private static final Logger LOG = LoggerFactory.getLogger(KonnektorCryptoServiceImpl.class);

    /**
     * Asked for a fresh encryption port on each call, so each call can reach a different Konnektor
     * through its konnektorId.
     */
    @Inject
    private MultiKonnektorClientProducer multiKonnektorClientProducerService;

    /**
     * The ciphertext comes from the response document's Base64 value. A fault or a non-OK status
     * passes through isRecoverableError, which decides between a not-successful result and a
     * KonnektorClientException.
     */
    public EncryptionResult encryptDocument(final byte[] message,
                                            final byte[] recipients,
                                            final List<byte[]> certificates,
                                            final ContextType contextType,
                                            String konnektorId) {
        // The request is built before the try, so an exception raised while building it reaches
        // the caller unwrapped.
        final EncryptDocument encryptDocumentRequest =
            createEncryptDocumentRequest(contextType, message, recipients, certificates);

        EncryptDocumentResponse encryptDocumentResponse;
        try {
            final EncryptionServicePortType encryptionClient =
                multiKonnektorClientProducerService.produceEncryptionServiceClient(konnektorId);
            encryptDocumentResponse = encryptionClient.encryptDocument(encryptDocumentRequest);
            LOG.debug("Konnektor call encryptDocument result: {}", encryptDocumentResponse.getStatus().getResult());
        } catch (FaultMessage faultMessage) {
            final boolean recoverableError = isRecoverableError(faultMessage.getFaultInfo());
            if (!recoverableError) {
                LOG.error("Konnektor call encryptDocument returned an error");
                throw new KonnektorClientException(CMErrorKey.KONNEKTOR_OPERATION_FAILED, faultMessage.getMessage());
            } else {
                // A fault whose trace holds only tolerated codes becomes a not-successful result
                // instead of an exception.
                return EncryptionResult.buildNotSuccessful();
            }
        } catch (Exception exception) {
            // Any other failure, including a response without status that fails in the debug line
            // above, is wrapped with its message.
            LOG.error("Konnektor call encryptDocument failed", exception);
            throw new KonnektorClientException(CMErrorKey.KONNEKTOR_OPERATION_FAILED, exception.getMessage());
        }

        // An OK status returns the document at once, without looking at the error element.
        if (RESPONSE_STATUS_OK.equals(encryptDocumentResponse.getStatus().getResult())) {
            return EncryptionResult.buildSuccessful(encryptDocumentResponse.getDocument().getBase64Data().getValue());
        }

        // Example: status Warning with trace codes 4105 and 4259 gives a result with warnings,
        // another status with the same codes gives not successful, and a trace holding any third
        // code throws.
        final boolean recoverableError = isRecoverableError(encryptDocumentResponse.getStatus().getError());

        if (!recoverableError) {
            LOG.error("Konnektor call encryptDocument returned an error");
            throw new KonnektorClientException(CMErrorKey.KONNEKTOR_OPERATION_FAILED, "Verschlüsselung fehlgeschlagen");
        } else if (RESPONSE_STATUS_WARNING.equals(encryptDocumentResponse.getStatus().getResult())) {
            return EncryptionResult.buildSuccessfulWithWarnings(
                encryptDocumentResponse.getDocument().getBase64Data().getValue());
        } else {
            return EncryptionResult.buildNotSuccessful();
        }
    }

    /**
     * Returns false for a null error or an empty trace, so such errors are never tolerated.
     * Otherwise it returns true only when every trace code equals one of the two constants; codes
     * 4105 and 4259 give true, while 4105 and 4200 give false.
     */
    private boolean isRecoverableError(final Error error) {
        if (error == null || CollectionUtils.isEmpty(error.getTrace())) {
            return false;
        }

        return error.getTrace().stream()
            .map(Error.Trace::getCode)
            .allMatch(
                errorCode ->
                    ERROR_CODE_ENCRYPTION_FAILED.equals(errorCode)
                        || ERROR_CODE_RSA_OR_ECC_FAILED.equals(errorCode)
            );
    }

    /**
     * Nests the recipients bytes as a JAXB element inside a property, inside the unprotected
     * properties of the optional inputs. The certificates become the recipient keys, and the
     * message becomes the Base64 document.
     */
    private EncryptDocument createEncryptDocumentRequest(final ContextType contextType,
                                                         final byte[] message,
                                                         final byte[] recipients,
                                                         final List<byte[]> certificates) {
        // The recipients bytes are passed in without change; the null scope makes JAXB treat the
        // element as global.
        final JAXBElement<byte[]> cmsAttribute =
            new JAXBElement<byte[]>(REQUEST_ENCRYPT_CMS_ATTRIBUTE_NAME, byte[].class, null, recipients);

        AnyType cmsPropertyValue = new AnyType();
        cmsPropertyValue.getAny().add(cmsAttribute);

        Property cmsProperty = new Property();
        cmsProperty.setIdentifier(REQUEST_ENCRYPT_RECIPIENT_EMAIL_ATTRIBUTE_IDENTIFIER);
        cmsProperty.setValue(cmsPropertyValue);

        PropertiesType unprotectedProperties = new PropertiesType();
        unprotectedProperties.getProperty().add(cmsProperty);

        EncryptDocument.OptionalInputs optionalInputs = new EncryptDocument.OptionalInputs();
        optionalInputs.setEncryptionType(REQUEST_ENCRYPT_ENCRYPTION_TYPE);
        optionalInputs.setUnprotectedProperties(unprotectedProperties);

        EncryptDocument.RecipientKeys recipientKeys = new EncryptDocument.RecipientKeys();
        // Each certificate byte array becomes one recipient key, in list order.
        recipientKeys.getCertificate().addAll(certificates);

        final Base64Data base64Data = new Base64Data();
        base64Data.setValue(message);

        final DocumentType documentType = new DocumentType();
        documentType.setBase64Data(base64Data);

        final EncryptDocument encryptDocumentRequest = new EncryptDocument();
        encryptDocumentRequest.setContext(contextType);
        encryptDocumentRequest.setRecipientKeys(recipientKeys);
        encryptDocumentRequest.setDocument(documentType);
        encryptDocumentRequest.setOptionalInputs(optionalInputs);

        return encryptDocumentRequest;
    }

    /**
     * Returns the decrypted bytes from the response document only when the status is OK. Call
     * failures become KONNEKTOR_OPERATION_FAILED, and any other status becomes
     * KONNEKTOR_DECRYPT_WRONG_FORMAT.
     */
    public byte[] decryptDocument(final byte[] cryptedMessage, final ContextType contextType, Pair<CardDto, List<IssuerAndSerial>> availableCard, String konnektorId) {
        final DecryptDocument decryptDocumentRequest =
            createDecryptDocumentRequest(contextType, cryptedMessage, availableCard);

        DecryptDocumentResponse decryptDocumentResponse;
        try {
            final EncryptionServicePortType encryptionClient = multiKonnektorClientProducerService.produceEncryptionServiceClient(konnektorId);
            decryptDocumentResponse = encryptionClient.decryptDocument(decryptDocumentRequest);
            LOG.debug("Konnektor call decryptDocument result: {}", decryptDocumentResponse.getStatus().getResult());
        } catch (Exception exception) {
            LOG.error("Konnektor call decryptDocument failed", exception);
            throw new KonnektorClientException(CMErrorKey.KONNEKTOR_OPERATION_FAILED, exception.getMessage());
        }
        // This check sits outside the try, so its exception is not rewrapped; a Warning status
        // also throws, with the status text as message.
        if (!RESPONSE_STATUS_OK.equals(decryptDocumentResponse.getStatus().getResult())) {
            throw new KonnektorClientException(
                CMErrorKey.KONNEKTOR_DECRYPT_WRONG_FORMAT, decryptDocumentResponse.getStatus().getResult()
            );
        }
        return decryptDocumentResponse.getDocument().getBase64Data().getValue();
    }

    /**
     * Requires a non-null card with a handle on the left and a non-null certificate list on the
     * right. The key reference is always C.ENC, while the algorithm is chosen from the list.
     */
    private DecryptDocument createDecryptDocumentRequest(final ContextType contextType, final byte[] cryptedMessage, Pair<CardDto, List<IssuerAndSerial>> availableCard) {
        KeyOnCardType keyOnCardType = new KeyOnCardType();
        keyOnCardType.setCardHandle(availableCard.getLeft().getCardHandle());
        keyOnCardType.setKeyReference(REQUEST_DECRYPT_KEY_REFERENCE);
        // Certificate algorithms RSA and ECC give ECC, only RSA gives RSA, and an empty list also
        // gives RSA.
        final boolean hasECC =
                availableCard.getRight().stream()
                        .map(IssuerAndSerial::getAlgorithm)
                        .anyMatch(Crypt.ECC::equals);

        final String crypt = hasECC ? REQUEST_DECRYPT_CRYPT_ECC : REQUEST_DECRYPT_CRYPT_RSA;
        LOG.debug("Es wird ein {} Zertifikat für die Entschlüsselung verwendet", crypt);
        keyOnCardType.setCrypt(crypt);

        final Base64Data base64Data = new Base64Data();
        base64Data.setValue(cryptedMessage);

        final DocumentType documentType = new DocumentType();
        documentType.setBase64Data(base64Data);

        final DecryptDocument decryptDocument = new DecryptDocument();
        decryptDocument.setDocument(documentType);
        decryptDocument.setPrivateKeyOnCard(keyOnCardType);
        decryptDocument.setContext(contextType);

        return decryptDocument;
    }

}
