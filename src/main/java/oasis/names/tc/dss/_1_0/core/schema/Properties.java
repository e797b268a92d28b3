/*
 * Binds the DSS Properties root element, a wrapper whose only child is the optional
 * SignedProperties list, built from PropertiesType.
 */
package oasis.names.tc.dss._1_0.core.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "signedProperties"
})
@XmlRootElement(name = "Properties")
public class Properties {

    // When null, the SignedProperties element is left out of the marshalled XML.
    @XmlElement(name = "SignedProperties")
    protected PropertiesType signedProperties;

    public PropertiesType getSignedProperties() {
        return signedProperties;
    }

    public void setSignedProperties(PropertiesType value) {
        this.signedProperties = value;
    }

}
