/*
 * Binds the result of validating a certificate path; its single optional child carries the
 * per-certificate detail.
 */
package oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CertificatePathValidityType", propOrder = {
        "pathValidityDetail"
})
public class CertificatePathValidityType {

    // Null when the report gives no path detail, so readers must check it before descending to the
    // certificate list.
    @XmlElement(name = "PathValidityDetail")
    protected CertificatePathValidityVerificationDetailType pathValidityDetail;

    public CertificatePathValidityVerificationDetailType getPathValidityDetail() {
        return pathValidityDetail;
    }

    public void setPathValidityDetail(CertificatePathValidityVerificationDetailType value) {
        this.pathValidityDetail = value;
    }

}
