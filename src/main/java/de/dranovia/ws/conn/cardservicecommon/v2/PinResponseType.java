/*
 * Named complex type for the answer to a PIN operation: a Status, a PinResultEnum of OK or
 * REJECTED, and an optional LeftTries counter. It is a named type without @XmlRootElement, so it
 * is not marshalled on its own. CardServicePortType binds it to the VerifyPinResponse element.
 * PinResult is in this package's namespace, while Status comes from the common namespace.
 */
package de.dranovia.ws.conn.cardservicecommon.v2;

import de.dranovia.ws.conn.connectorcommon.v5.Status;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.math.BigInteger;

/**
 * Answer to a PIN operation, e.g. the body of VerifyPinResponse. LeftTries is only sent when the
 * card reports it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PinResponseType", propOrder = {
        "status",
        "pinResult",
        "leftTries"
})
public class PinResponseType {

    @XmlElement(name = "Status", namespace = "http://ws.dranovia.de/conn/ConnectorCommon/v5.0", required = true)
    protected Status status;
    @XmlElement(name = "PinResult", required = true)
    @XmlSchemaType(name = "string")
    protected PinResultEnum pinResult;
    // A BigInteger for nonNegativeInteger; null when the element is absent.
    @XmlElement(name = "LeftTries")
    @XmlSchemaType(name = "nonNegativeInteger")
    protected BigInteger leftTries;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status value) {
        this.status = value;
    }

    public PinResultEnum getPinResult() {
        return pinResult;
    }

    public void setPinResult(PinResultEnum value) {
        this.pinResult = value;
    }

    public void setLeftTries(BigInteger value) {
        this.leftTries = value;
    }

}
