/*
 * Request body for decrypting a document with a private key held on a card. It carries the call
 * context, the key's location and the encrypted document, in that order.
 */
package de.dranovia.ws.conn.encryptionservice.v6;

import de.dranovia.ws.conn.connectorcommon.v5.DocumentType;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "context",
        "privateKeyOnCard",
        "document"
})
@XmlRootElement(name = "DecryptDocument")
public class DecryptDocument {

    @XmlElement(name = "Context", namespace = "http://ws.dranovia.de/conn/ConnectorContext/v2.0", required = true)
    protected ContextType context;
    // Has no namespace of its own, so PrivateKeyOnCard takes the EncryptionService v6.1 default
    // from package-info. This differs from Context and Document beside it.
    @XmlElement(name = "PrivateKeyOnCard", required = true)
    protected KeyOnCardType privateKeyOnCard;
    // Holds the encrypted content to decrypt; the result comes back in DecryptDocumentResponse's
    // Document.
    @XmlElement(name = "Document", namespace = "http://ws.dranovia.de/conn/ConnectorCommon/v5.0", required = true)
    protected DocumentType document;

    public void setContext(ContextType value) {
        this.context = value;
    }

    public KeyOnCardType getPrivateKeyOnCard() {
        return privateKeyOnCard;
    }

    public void setPrivateKeyOnCard(KeyOnCardType value) {
        this.privateKeyOnCard = value;
    }

    public DocumentType getDocument() {
        return document;
    }

    public void setDocument(DocumentType value) {
        this.document = value;
    }

}
