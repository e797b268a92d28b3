/*
 * Declares the single SOAP operation that a proxy built from AuthSignatureService can call. The
 * port lives in the WSDL namespace, while its request and response elements carry the
 * SignatureService namespace. For that reason the Java bodies are the ExternalAuthenticate classes
 * of that package.
 */
package de.dranovia.ws.conn.authsignatureservice.wsdl.v7_4;

import de.dranovia.ws.conn.signatureservice.v7.ExternalAuthenticate;
import de.dranovia.ws.conn.signatureservice.v7.ExternalAuthenticateResponse;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.jws.soap.SOAPBinding;

/**
 * Document/literal with the request and response elements as the whole SOAP body. The messages
 * are elements of the SignatureService schema.
 */
@WebService(targetNamespace = "http://ws.dranovia.de/conn/AuthSignatureService/WSDL/v7.4", name = "AuthSignatureServicePortType")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface AuthSignatureServicePortType {

    /**
     * The action value is sent as the SOAPAction and names the SignatureService namespace. A SOAP
     * fault with an Error detail reaches the caller as FaultMessage.
     */
    @WebMethod(operationName = "ExternalAuthenticate", action = "http://ws.dranovia.de/conn/SignatureService/v7.4#ExternalAuthenticate")
    @WebResult(name = "ExternalAuthenticateResponse", targetNamespace = "http://ws.dranovia.de/conn/SignatureService/v7.4", partName = "parameter")
    ExternalAuthenticateResponse externalAuthenticate(
            @WebParam(partName = "parameter", name = "ExternalAuthenticate", targetNamespace = "http://ws.dranovia.de/conn/SignatureService/v7.4")
            ExternalAuthenticate parameter
    ) throws FaultMessage;

}
