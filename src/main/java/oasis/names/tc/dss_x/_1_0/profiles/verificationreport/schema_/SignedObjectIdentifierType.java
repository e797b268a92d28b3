/*
 * Identifies the signed object that a report refers to through its signed properties, the only
 * content this class binds.
 */
package oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignedObjectIdentifierType", propOrder = {
        "signedProperties"
})
public class SignedObjectIdentifierType {

    // Optional; when null, no signing time can be reached through this identifier.
    @XmlElement(name = "SignedProperties")
    protected SignedPropertiesType signedProperties;

    public SignedPropertiesType getSignedProperties() {
        return signedProperties;
    }

    public void setSignedProperties(SignedPropertiesType value) {
        this.signedProperties = value;
    }

}
