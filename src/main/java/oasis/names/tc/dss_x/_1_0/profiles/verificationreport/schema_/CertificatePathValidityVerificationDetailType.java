/*
 * Groups the validity results of the certificates on one path into a single list.
 */
package oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CertificatePathValidityVerificationDetailType", propOrder = {
        "certificateValidity"
})
public class CertificatePathValidityVerificationDetailType {

    // One entry per certificate of the path, in no guaranteed order.
    @XmlElement(name = "CertificateValidity")
    protected List<CertificateValidityType> certificateValidity;

    // Creates the list on the first call and returns the live list, so an absent element reads as
    // empty and any item added becomes part of this object.
    public List<CertificateValidityType> getCertificateValidity() {
        if (certificateValidity == null) {
            certificateValidity = new ArrayList<CertificateValidityType>();
        }
        return this.certificateValidity;
    }

}
