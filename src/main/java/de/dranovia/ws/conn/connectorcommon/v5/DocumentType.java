/*
 * Wraps a document's content in a single Base64Data element, for use in Konnektor requests and
 * responses.
 */
package de.dranovia.ws.conn.connectorcommon.v5;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import oasis.names.tc.dss._1_0.core.schema.Base64Data;

/**
 * A document passed to or returned by the Konnektor; the content travels base64 encoded.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentType", propOrder = {
        "base64Data"
})
public class DocumentType {

    // Names the DSS core namespace explicitly, which overrides this package's ConnectorCommon
    // default for this one child.
    @XmlElement(name = "Base64Data", namespace = "urn:oasis:names:tc:dss:1.0:core:schema", required = true)
    protected Base64Data base64Data;

    public Base64Data getBase64Data() {
        return base64Data;
    }

    // Replaces the content reference; no copy is made.
    public void setBase64Data(Base64Data value) {
        this.base64Data = value;
    }

}
