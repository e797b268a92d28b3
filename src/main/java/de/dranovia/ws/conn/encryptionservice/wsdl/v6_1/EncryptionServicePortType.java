/*
 * Declares the client view of the Konnektor's EncryptionService. encryptDocument and
 * decryptDocument each send their request object as the whole SOAP body and return the matching
 * response object. A SOAP fault with an Error detail arrives as this package's FaultMessage.
 */
package de.dranovia.ws.conn.encryptionservice.wsdl.v6_1;

import de.dranovia.ws.conn.encryptionservice.v6.DecryptDocument;
import de.dranovia.ws.conn.encryptionservice.v6.DecryptDocumentResponse;
import de.dranovia.ws.conn.encryptionservice.v6.EncryptDocument;
import de.dranovia.ws.conn.encryptionservice.v6.EncryptDocumentResponse;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.jws.soap.SOAPBinding;

/**
 * Document/literal with the request and response elements as the whole SOAP body.
 */
@WebService(targetNamespace = "http://ws.dranovia.de/conn/EncryptionService/WSDL/v6.1", name = "EncryptionServicePortType")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface EncryptionServicePortType {

    /**
     * The body element is EncryptDocument in the v6.1 message namespace, while the port type
     * itself sits in the WSDL v6.1 namespace. The action string is sent as the SOAP action.
     */
    @WebMethod(operationName = "EncryptDocument", action = "http://ws.dranovia.de/conn/EncryptionService/v6.1#EncryptDocument")
    @WebResult(name = "EncryptDocumentResponse", targetNamespace = "http://ws.dranovia.de/conn/EncryptionService/v6.1", partName = "parameter")
    EncryptDocumentResponse encryptDocument(
            @WebParam(partName = "parameter", name = "EncryptDocument", targetNamespace = "http://ws.dranovia.de/conn/EncryptionService/v6.1")
            EncryptDocument parameter
    ) throws FaultMessage;

    /**
     * Mirrors encryptDocument for DecryptDocument; read the result's Status before its Document.
     */
    @WebMethod(operationName = "DecryptDocument", action = "http://ws.dranovia.de/conn/EncryptionService/v6.1#DecryptDocument")
    @WebResult(name = "DecryptDocumentResponse", targetNamespace = "http://ws.dranovia.de/conn/EncryptionService/v6.1", partName = "parameter")
    DecryptDocumentResponse decryptDocument(
            @WebParam(partName = "parameter", name = "DecryptDocument", targetNamespace = "http://ws.dranovia.de/conn/EncryptionService/v6.1")
            DecryptDocument parameter
    ) throws FaultMessage;

}
