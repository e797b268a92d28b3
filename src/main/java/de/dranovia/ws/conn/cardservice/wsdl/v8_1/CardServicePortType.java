/*
 * Declares the two card operations a CardService port proxy exposes, each taking its request
 * element as the whole SOAP body. The request and response elements are in the CardService schema
 * namespace, while the port itself is in the WSDL namespace, so both appear in the annotations. A
 * SOAP fault whose detail is an Error element is raised as this package's FaultMessage.
 */
package de.dranovia.ws.conn.cardservice.wsdl.v8_1;

import de.dranovia.ws.conn.cardservice.v8.GetPinStatus;
import de.dranovia.ws.conn.cardservice.v8.GetPinStatusResponse;
import de.dranovia.ws.conn.cardservice.v8.VerifyPin;
import de.dranovia.ws.conn.cardservicecommon.v2.PinResponseType;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.jws.soap.SOAPBinding;

/**
 * Document/literal with the request and response elements as the whole SOAP body. The
 * VerifyPinResponse element has the type PinResponseType.
 */
@WebService(targetNamespace = "http://ws.dranovia.de/conn/CardService/WSDL/v8.1", name = "CardServicePortType")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface CardServicePortType {

    @WebMethod(operationName = "GetPinStatus", action = "http://ws.dranovia.de/conn/CardService/v8.1#GetPinStatus")
    @WebResult(name = "GetPinStatusResponse", targetNamespace = "http://ws.dranovia.de/conn/CardService/v8.1", partName = "parameter")
    GetPinStatusResponse getPinStatus(
            @WebParam(partName = "parameter", name = "GetPinStatus", targetNamespace = "http://ws.dranovia.de/conn/CardService/v8.1")
            GetPinStatus parameter
    ) throws FaultMessage;

    /**
     * The result is a PinResponseType from the common package, read from an element named
     * VerifyPinResponse in the CardService namespace.
     */
    @WebMethod(operationName = "VerifyPin", action = "http://ws.dranovia.de/conn/CardService/v8.1#VerifyPin")
    @WebResult(name = "VerifyPinResponse", targetNamespace = "http://ws.dranovia.de/conn/CardService/v8.1", partName = "parameter")
    PinResponseType verifyPin(
            @WebParam(partName = "parameter", name = "VerifyPin", targetNamespace = "http://ws.dranovia.de/conn/CardService/v8.1")
            VerifyPin parameter
    ) throws FaultMessage;

}
