/*
 * Declares the client view of the Konnektor's CertificateService. It has two operations, and each
 * one sends a single request object as the SOAP body and returns a single response object. A SOAP
 * fault with an Error detail reaches the caller as this package's FaultMessage.
 */
package de.dranovia.ws.conn.certificateservice.wsdl.v6_0;

import de.dranovia.ws.conn.certificateservice.v6.ReadCardCertificate;
import de.dranovia.ws.conn.certificateservice.v6.ReadCardCertificateResponse;
import de.dranovia.ws.conn.certificateservice.v6.VerifyCertificate;
import de.dranovia.ws.conn.certificateservice.v6.VerifyCertificateResponse;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.jws.soap.SOAPBinding;

/**
 * Document/literal with the request and response elements as the whole SOAP body.
 */
@WebService(targetNamespace = "http://ws.dranovia.de/conn/CertificateService/WSDL/v6.0", name = "CertificateServicePortType")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface CertificateServicePortType {

    /**
     * The body element is VerifyCertificate in the v6.0 message namespace, which differs from the
     * WSDL v6.0 namespace that names the port type. The action string is sent as the SOAP action.
     */
    @WebMethod(operationName = "VerifyCertificate", action = "http://ws.dranovia.de/conn/CertificateService/v6.0#VerifyCertificate")
    @WebResult(name = "VerifyCertificateResponse", targetNamespace = "http://ws.dranovia.de/conn/CertificateService/v6.0", partName = "parameter")
    VerifyCertificateResponse verifyCertificate(
            @WebParam(partName = "parameter", name = "VerifyCertificate", targetNamespace = "http://ws.dranovia.de/conn/CertificateService/v6.0")
            VerifyCertificate parameter
    ) throws FaultMessage;

    /**
     * Has the same shape as verifyCertificate: ReadCardCertificate goes in,
     * ReadCardCertificateResponse comes out, and FaultMessage is thrown on a fault.
     */
    @WebMethod(operationName = "ReadCardCertificate", action = "http://ws.dranovia.de/conn/CertificateService/v6.0#ReadCardCertificate")
    @WebResult(name = "ReadCardCertificateResponse", targetNamespace = "http://ws.dranovia.de/conn/CertificateService/v6.0", partName = "parameter")
    ReadCardCertificateResponse readCardCertificate(
            @WebParam(partName = "parameter", name = "ReadCardCertificate", targetNamespace = "http://ws.dranovia.de/conn/CertificateService/v6.0")
            ReadCardCertificate parameter
    ) throws FaultMessage;

}
