/*
 * Declares the EventService client view with one operation, getCards. It uses the bare document
 * style and this package's FaultMessage for SOAP faults.
 */
package de.dranovia.ws.conn.eventservice.wsdl.v7_2;

import de.dranovia.ws.conn.eventservice.v7.GetCards;
import de.dranovia.ws.conn.eventservice.v7.GetCardsResponse;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.jws.soap.SOAPBinding;

/**
 * Document/literal with the request and response elements as the whole SOAP body.
 */
@WebService(targetNamespace = "http://ws.dranovia.de/conn/EventService/WSDL/v7.2", name = "EventServicePortType")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface EventServicePortType {

    /**
     * The body element is GetCards in the v7.2 message namespace, matching that package's default.
     * The action string is sent as the SOAP action.
     */
    @WebMethod(operationName = "GetCards", action = "http://ws.dranovia.de/conn/EventService/v7.2#GetCards")
    @WebResult(name = "GetCardsResponse", targetNamespace = "http://ws.dranovia.de/conn/EventService/v7.2", partName = "parameter")
    GetCardsResponse getCards(
            @WebParam(partName = "parameter", name = "GetCards", targetNamespace = "http://ws.dranovia.de/conn/EventService/v7.2")
            GetCards parameter
    ) throws FaultMessage;

}
