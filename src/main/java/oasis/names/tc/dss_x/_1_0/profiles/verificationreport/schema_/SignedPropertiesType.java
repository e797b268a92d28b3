/*
 * Binds the signed properties of an identified object, which here come down to the signature's own
 * signed properties.
 */
package oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignedPropertiesType", propOrder = {
        "signedSignatureProperties"
})
public class SignedPropertiesType {

    // Marked required, so a schema-valid report always has it, though unmarshalling without
    // validation can still leave it null.
    @XmlElement(name = "SignedSignatureProperties", required = true)
    protected SignedSignaturePropertiesType signedSignatureProperties;

    public SignedSignaturePropertiesType getSignedSignatureProperties() {
        return signedSignatureProperties;
    }

    public void setSignedSignatureProperties(SignedSignaturePropertiesType value) {
        this.signedSignatureProperties = value;
    }

}
