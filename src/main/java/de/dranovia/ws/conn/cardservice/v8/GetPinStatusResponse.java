/*
 * Response element of the PIN status request: a Status, the PIN state as a PinStatusEnum, and an
 * optional retry counter. Only Status is required. PinStatus and LeftTries are optional, so both
 * getters may return null and a caller must check them before use.
 */
package de.dranovia.ws.conn.cardservice.v8;

import de.dranovia.ws.conn.connectorcommon.v5.Status;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.math.BigInteger;

/**
 * LeftTries is only present when the card reports a retry counter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "status",
        "pinStatus",
        "leftTries"
})
@XmlRootElement(name = "GetPinStatusResponse")
public class GetPinStatusResponse {

    // Status comes from the common namespace, not from this package's.
    @XmlElement(name = "Status", namespace = "http://ws.dranovia.de/conn/ConnectorCommon/v5.0", required = true)
    protected Status status;
    @XmlElement(name = "PinStatus")
    @XmlSchemaType(name = "string")
    protected PinStatusEnum pinStatus;
    // A nonNegativeInteger held as a BigInteger. A value of 0 is valid and differs from null,
    // which means the element was absent.
    @XmlElement(name = "LeftTries")
    @XmlSchemaType(name = "nonNegativeInteger")
    protected BigInteger leftTries;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status value) {
        this.status = value;
    }

    public PinStatusEnum getPinStatus() {
        return pinStatus;
    }

    public void setPinStatus(PinStatusEnum value) {
        this.pinStatus = value;
    }

    public BigInteger getLeftTries() {
        return leftTries;
    }

    public void setLeftTries(BigInteger value) {
        this.leftTries = value;
    }

}
