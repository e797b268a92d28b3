/*
 * Request body of the ExternalAuthenticate operation. The caller fills the card handle, the
 * context, the data to sign and, optionally, a signature algorithm, and JAXB writes the elements
 * in propOrder. Elements without an explicit namespace take the package namespace from
 * package-info, while CardHandle and Context come from the ConnectorCommon and ConnectorContext
 * schemas. OptionalInputs is a nested anonymous type, so it exists only inside this element.
 */
package de.dranovia.ws.conn.signatureservice.v7;

import de.dranovia.ws.conn.connectorcontext.v2.ContextType;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "cardHandle",
        "context",
        "optionalInputs",
        "binaryString"
})
@XmlRootElement(name = "ExternalAuthenticate")
public class ExternalAuthenticate {

    @XmlElement(name = "CardHandle", namespace = "http://ws.dranovia.de/conn/ConnectorCommon/v5.0", required = true)
    protected String cardHandle;
    @XmlElement(name = "Context", namespace = "http://ws.dranovia.de/conn/ConnectorContext/v2.0", required = true)
    protected ContextType context;
    // Optional in the schema; when the field is null, JAXB leaves the element out of the XML.
    @XmlElement(name = "OptionalInputs")
    protected ExternalAuthenticate.OptionalInputs optionalInputs;
    // The data to sign with the card's authentication key.
    @XmlElement(name = "BinaryString", required = true)
    protected BinaryDocumentType binaryString;

    public String getCardHandle() {
        return cardHandle;
    }

    public void setCardHandle(String value) {
        this.cardHandle = value;
    }

    // Context has a setter but no getter, so application code can only write it; JAXB still reads
    // it through the field.
    public void setContext(ContextType value) {
        this.context = value;
    }

    public ExternalAuthenticate.OptionalInputs getOptionalInputs() {
        return optionalInputs;
    }

    public void setOptionalInputs(ExternalAuthenticate.OptionalInputs value) {
        this.optionalInputs = value;
    }

    public BinaryDocumentType getBinaryString() {
        return binaryString;
    }

    public void setBinaryString(BinaryDocumentType value) {
        this.binaryString = value;
    }


    // Anonymous nested type (its XmlType name is empty) whose single child, SignatureType, sits in
    // the DSS core namespace.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "signatureType"
    })
    public static class OptionalInputs {

        // The signature algorithm as a URI.
        @XmlElement(name = "SignatureType", namespace = "urn:oasis:names:tc:dss:1.0:core:schema")
        @XmlSchemaType(name = "anyURI")
        protected String signatureType;

        public String getSignatureType() {
            return signatureType;
        }

        public void setSignatureType(String value) {
            this.signatureType = value;
        }

    }

}
