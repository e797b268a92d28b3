/*
 * Binds the OCSP validity result within revocation evidence as a single optional encoded response.
 */
package oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OCSPValidityType", propOrder = {
        "ocspValue"
})
public class OCSPValidityType {

    // DER encoding of the OCSP response.
    @XmlElement(name = "OCSPValue")
    protected byte[] ocspValue;

    // Returns the stored bytes as they are, or null when no OCSPValue element was present.
    public byte[] getOCSPValue() {
        return ocspValue;
    }

    public void setOCSPValue(byte[] value) {
        this.ocspValue = value;
    }

}
