/*
 * Request body for encrypting a document for the recipients given. It carries the context, the
 * recipients' certificates, the plain document and optional settings, in that element order. The
 * two nested classes build the RecipientKeys and OptionalInputs children. Elements declared
 * without a namespace, such as RecipientKeys and Certificate, take the EncryptionService v6.1
 * default from package-info.
 */
package de.dranovia.ws.conn.encryptionservice.v6;

import de.dranovia.ws.conn.connectorcommon.v5.DocumentType;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

import oasis.names.tc.dss._1_0.core.schema.PropertiesType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "context",
        "recipientKeys",
        "document",
        "optionalInputs"
})
@XmlRootElement(name = "EncryptDocument")
public class EncryptDocument {

    @XmlElement(name = "Context", namespace = "http://ws.dranovia.de/conn/ConnectorContext/v2.0", required = true)
    protected ContextType context;
    // Required. Fill it by creating RecipientKeys, adding certificates to its getCertificate list,
    // and passing it here.
    @XmlElement(name = "RecipientKeys", required = true)
    protected EncryptDocument.RecipientKeys recipientKeys;
    // Holds the plaintext to encrypt.
    @XmlElement(name = "Document", namespace = "http://ws.dranovia.de/conn/ConnectorCommon/v5.0", required = true)
    protected DocumentType document;
    // A null value leaves OptionalInputs out of the request entirely.
    @XmlElement(name = "OptionalInputs")
    protected EncryptDocument.OptionalInputs optionalInputs;

    public void setContext(ContextType value) {
        this.context = value;
    }

    public EncryptDocument.RecipientKeys getRecipientKeys() {
        return recipientKeys;
    }

    public void setRecipientKeys(EncryptDocument.RecipientKeys value) {
        this.recipientKeys = value;
    }

    public DocumentType getDocument() {
        return document;
    }

    public void setDocument(DocumentType value) {
        this.document = value;
    }

    public EncryptDocument.OptionalInputs getOptionalInputs() {
        return optionalInputs;
    }

    public void setOptionalInputs(EncryptDocument.OptionalInputs value) {
        this.optionalInputs = value;
    }


    // Both children are optional, and a null field drops just that element. When both are null, an
    // empty OptionalInputs element is still written.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "encryptionType",
            "unprotectedProperties"
    })
    public static class OptionalInputs {

        // A URI naming the container format, e.g. urn:ietf:rfc:5652 for CMS.
        @XmlElement(name = "EncryptionType")
        @XmlSchemaType(name = "anyURI")
        protected String encryptionType;
        // Attributes the Konnektor puts unprotected into the encrypted container.
        @XmlElement(name = "UnprotectedProperties")
        protected PropertiesType unprotectedProperties;

        public String getEncryptionType() {
            return encryptionType;
        }

        public void setEncryptionType(String value) {
            this.encryptionType = value;
        }

        public PropertiesType getUnprotectedProperties() {
            return unprotectedProperties;
        }

        public void setUnprotectedProperties(PropertiesType value) {
            this.unprotectedProperties = value;
        }

    }


    // Wrapper element whose children are one Certificate element per list entry, in list order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "certificate"
    })
    public static class RecipientKeys {

        // DER-encoded recipient certificates, one Certificate element each.
        @XmlElement(name = "Certificate")
        protected List<byte[]> certificate;

        // Returns the live list and creates it on the first call. There is no setter, so add
        // certificates to the result. Two added arrays yield two Certificate children, and an
        // empty list yields an empty RecipientKeys element.
        public List<byte[]> getCertificate() {
            if (certificate == null) {
                certificate = new ArrayList<byte[]>();
            }
            return this.certificate;
        }

    }

}
