/*
 * Binds the DSS Base64Data element: binary content carried as element text, with an optional
 * MimeType attribute that can be set but not read back through this class.
 */
package oasis.names.tc.dss._1_0.core.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "value"
})
@XmlRootElement(name = "Base64Data")
public class Base64Data {

    // The element text is the base64 encoding of these bytes.
    @XmlValue
    protected byte[] value;
    // Written as the MimeType attribute, and left out of the XML when null.
    @XmlAttribute(name = "MimeType")
    protected String mimeType;

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

    public void setMimeType(String value) {
        this.mimeType = value;
    }

}
