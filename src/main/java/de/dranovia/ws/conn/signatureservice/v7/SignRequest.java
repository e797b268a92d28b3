/*
 * Describes one document to sign within a SignDocument call: optional inputs, the document itself,
 * an optional revocation-info flag and a RequestID attribute. A SignResponse repeats the
 * RequestID, so each request in one SignDocument needs its own value for the responses to be told
 * apart. The nested OptionalInputs type groups the signature format, the DSS properties and the
 * IncludeEContent flag. JAXB binds the fields directly, and the getters and setters serve
 * application code.
 */
package de.dranovia.ws.conn.signatureservice.v7;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import oasis.names.tc.dss._1_0.core.schema.Properties;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "optionalInputs",
        "document",
        "includeRevocationInfo"
})
@XmlRootElement(name = "SignRequest")
public class SignRequest {

    @XmlElement(name = "OptionalInputs")
    protected SignRequest.OptionalInputs optionalInputs;
    @XmlElement(name = "Document", required = true)
    protected DocumentType document;
    // Uses Boolean rather than boolean so that null can leave the element out of the XML, as
    // distinct from writing false.
    @XmlElement(name = "IncludeRevocationInfo")
    protected Boolean includeRevocationInfo;
    // Sent as an attribute, so it stays outside propOrder. It is required only in schema terms;
    // nothing here checks that it is set or unique.
    @XmlAttribute(name = "RequestID", required = true)
    protected String requestID;

    public SignRequest.OptionalInputs getOptionalInputs() {
        return optionalInputs;
    }

    public void setOptionalInputs(SignRequest.OptionalInputs value) {
        this.optionalInputs = value;
    }

    public DocumentType getDocument() {
        return document;
    }

    public void setDocument(DocumentType value) {
        this.document = value;
    }

    // Setter only; application code cannot read this flag back.
    public void setIncludeRevocationInfo(Boolean value) {
        this.includeRevocationInfo = value;
    }

    public String getRequestID() {
        return requestID;
    }

    public void setRequestID(String value) {
        this.requestID = value;
    }


    // Children are written as SignatureType, Properties, IncludeEContent in that order. The first
    // two use the DSS core namespace, and IncludeEContent uses the package namespace.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "signatureType",
            "properties",
            "includeEContent"
    })
    public static class OptionalInputs {

        // The signature format as a URI, e.g. urn:ietf:rfc:5652 for CMS.
        @XmlElement(name = "SignatureType", namespace = "urn:oasis:names:tc:dss:1.0:core:schema")
        @XmlSchemaType(name = "anyURI")
        protected String signatureType;
        // Signed attributes the Konnektor adds to the signature.
        @XmlElement(name = "Properties", namespace = "urn:oasis:names:tc:dss:1.0:core:schema")
        protected Properties properties;
        // True embeds the signed document in the signature.
        @XmlElement(name = "IncludeEContent")
        protected Boolean includeEContent;

        public String getSignatureType() {
            return signatureType;
        }

        public void setSignatureType(String value) {
            this.signatureType = value;
        }

        public Properties getProperties() {
            return properties;
        }

        public void setProperties(Properties value) {
            this.properties = value;
        }

        // Uses the isX form JAXB chooses for Boolean. It returns null when the element was absent,
        // so unboxing the result straight to boolean then throws NullPointerException.
        public Boolean isIncludeEContent() {
            return includeEContent;
        }

        public void setIncludeEContent(Boolean value) {
            this.includeEContent = value;
        }

    }

}
