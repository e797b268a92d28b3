/*
 * Response body of SignDocument, holding the SignResponse entries as JAXB unmarshals them.
 */
package de.dranovia.ws.conn.signatureservice.v7;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "signResponse"
})
@XmlRootElement(name = "SignDocumentResponse")
public class SignDocumentResponse {

    // One response per SignRequest, matched by RequestID.
    @XmlElement(name = "SignResponse", required = true)
    protected List<SignResponse> signResponse;

    // Returns the live list in document order. If the response held no SignResponse element, it
    // returns an empty list rather than null.
    public List<SignResponse> getSignResponse() {
        if (signResponse == null) {
            signResponse = new ArrayList<SignResponse>();
        }
        return this.signResponse;
    }

}
