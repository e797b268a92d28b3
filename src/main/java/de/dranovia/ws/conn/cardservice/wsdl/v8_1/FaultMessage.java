package de.dranovia.ws.conn.cardservice.wsdl.v8_1;

import de.dranovia.ws.tel.error.v2.Error;

import jakarta.xml.ws.WebFault;

/**
 * SOAP fault of the CardService; the fault detail is the Konnektor's Error element.
 */
@WebFault(name = "Error", targetNamespace = "http://ws.dranovia.de/tel/error/v2.0")
public class FaultMessage extends Exception {

    private final Error faultInfo;

    public FaultMessage(String message, Error faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public Error getFaultInfo() {
        return this.faultInfo;
    }

}
