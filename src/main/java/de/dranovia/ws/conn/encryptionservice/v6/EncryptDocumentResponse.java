/*
 * Response body of EncryptDocument, with a required Status and an optional Document holding the
 * encrypted result.
 */
package de.dranovia.ws.conn.encryptionservice.v6;

import de.dranovia.ws.conn.connectorcommon.v5.DocumentType;
import de.dranovia.ws.conn.connectorcommon.v5.Status;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "status",
        "document"
})
@XmlRootElement(name = "EncryptDocumentResponse")
public class EncryptDocumentResponse {

    // Holds the outcome; read its Result before relying on document.
    @XmlElement(name = "Status", namespace = "http://ws.dranovia.de/conn/ConnectorCommon/v5.0", required = true)
    protected Status status;
    // The encrypted container; may be absent when the status is not OK.
    @XmlElement(name = "Document", namespace = "http://ws.dranovia.de/conn/ConnectorCommon/v5.0")
    protected DocumentType document;

    // Null when the received XML lacked Status, because unmarshalling without a schema does not
    // enforce required.
    public Status getStatus() {
        return status;
    }

    public void setStatus(Status value) {
        this.status = value;
    }

    // May return null because the Document element is optional, so check it together with the
    // status.
    public DocumentType getDocument() {
        return document;
    }

    public void setDocument(DocumentType value) {
        this.document = value;
    }

}
