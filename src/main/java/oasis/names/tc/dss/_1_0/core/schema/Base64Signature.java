/*
 * Binds the DSS Base64Signature element, whose text holds the signature bytes and whose Type
 * attribute names the signature format. It is the only child that SignatureObject binds.
 */
package oasis.names.tc.dss._1_0.core.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "value"
})
@XmlRootElement(name = "Base64Signature")
public class Base64Signature {

    // JAXB converts between these bytes and the base64 text of the element, so callers deal only
    // in raw bytes.
    @XmlValue
    protected byte[] value;
    // The signature format as a URI, e.g. urn:ietf:rfc:5652 for CMS.
    @XmlAttribute(name = "Type")
    @XmlSchemaType(name = "anyURI")
    protected String type;

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

}
