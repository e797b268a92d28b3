/*
 * Reports the result for one SignRequest: a Status, the signature when one was produced, and the
 * RequestID attribute of the request it answers. To pair a response with its request, compare
 * getRequestID with SignRequest.getRequestID. JAXB fills all three fields directly on
 * unmarshalling.
 */
package de.dranovia.ws.conn.signatureservice.v7;

import de.dranovia.ws.conn.connectorcommon.v5.Status;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import oasis.names.tc.dss._1_0.core.schema.SignatureObject;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "status",
        "signatureObject"
})
@XmlRootElement(name = "SignResponse")
public class SignResponse {

    @XmlElement(name = "Status", namespace = "http://ws.dranovia.de/conn/ConnectorCommon/v5.0", required = true)
    protected Status status;
    // Optional element, so the field is null when the response carries no signature; check Status
    // before using it.
    @XmlElement(name = "SignatureObject", namespace = "urn:oasis:names:tc:dss:1.0:core:schema")
    protected SignatureObject signatureObject;
    // Repeats the RequestID of the SignRequest this response answers.
    @XmlAttribute(name = "RequestID", required = true)
    protected String requestID;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status value) {
        this.status = value;
    }

    public SignatureObject getSignatureObject() {
        return signatureObject;
    }

    public void setSignatureObject(SignatureObject value) {
        this.signatureObject = value;
    }

    // Returns null if the attribute was missing, even though the schema marks it required.
    public String getRequestID() {
        return requestID;
    }

    public void setRequestID(String value) {
        this.requestID = value;
    }

}
