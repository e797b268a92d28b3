/*
 * JAX-WS endpoint interface with three operations. Each operation takes its request element and
 * returns its response element directly. A SOAP fault whose detail is the Error element surfaces
 * as FaultMessage. Each SOAPAction is the schema namespace plus a fragment naming the operation.
 * SignatureService uses the same WSDL namespace for its QName as the targetNamespace declared
 * here.
 */
package de.dranovia.ws.conn.signatureservice.wsdl.v7_4;

import de.dranovia.ws.conn.signatureservice.v7.GetJobNumber;
import de.dranovia.ws.conn.signatureservice.v7.GetJobNumberResponse;
import de.dranovia.ws.conn.signatureservice.v7.SignDocument;
import de.dranovia.ws.conn.signatureservice.v7.SignDocumentResponse;
import de.dranovia.ws.conn.signatureservice.v7.VerifyDocument;
import de.dranovia.ws.conn.signatureservice.v7.VerifyDocumentResponse;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.jws.soap.SOAPBinding;

/**
 * Document/literal with the request and response elements as the whole SOAP body.
 */
@WebService(targetNamespace = "http://ws.dranovia.de/conn/SignatureService/WSDL/v7.4", name = "SignatureServicePortType")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface SignatureServicePortType {

    /**
     * The request and response elements use the v7.4 schema namespace, not the WSDL namespace of
     * this interface. Each namespace has to match the one in the JAXB package-info, or the bodies
     * will not bind.
     */
    @WebMethod(operationName = "SignDocument", action = "http://ws.dranovia.de/conn/SignatureService/v7.4#SignDocument")
    @WebResult(name = "SignDocumentResponse", targetNamespace = "http://ws.dranovia.de/conn/SignatureService/v7.4", partName = "parameter")
    SignDocumentResponse signDocument(
            @WebParam(partName = "parameter", name = "SignDocument", targetNamespace = "http://ws.dranovia.de/conn/SignatureService/v7.4")
            SignDocument parameter
    ) throws FaultMessage;

    /**
     * A SOAP fault arrives as FaultMessage; any other result is read from the response's Status
     * and, if a report was asked for, its OptionalOutputs.
     */
    @WebMethod(operationName = "VerifyDocument", action = "http://ws.dranovia.de/conn/SignatureService/v7.4#VerifyDocument")
    @WebResult(name = "VerifyDocumentResponse", targetNamespace = "http://ws.dranovia.de/conn/SignatureService/v7.4", partName = "parameter")
    VerifyDocumentResponse verifyDocument(
            @WebParam(partName = "parameter", name = "VerifyDocument", targetNamespace = "http://ws.dranovia.de/conn/SignatureService/v7.4")
            VerifyDocument parameter
    ) throws FaultMessage;

    /**
     * Call this before signDocument to get the JobNumber that the SignDocument request then
     * carries.
     */
    @WebMethod(operationName = "GetJobNumber", action = "http://ws.dranovia.de/conn/SignatureService/v7.4#GetJobNumber")
    @WebResult(name = "GetJobNumberResponse", targetNamespace = "http://ws.dranovia.de/conn/SignatureService/v7.4", partName = "parameter")
    GetJobNumberResponse getJobNumber(
            @WebParam(partName = "parameter", name = "GetJobNumber", targetNamespace = "http://ws.dranovia.de/conn/SignatureService/v7.4")
            GetJobNumber parameter
    ) throws FaultMessage;

}
