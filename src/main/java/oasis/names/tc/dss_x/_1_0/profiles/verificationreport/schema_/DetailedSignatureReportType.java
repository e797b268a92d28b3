/*
 * Binds the detailed report for one signature: first whether the signature mathematics verified,
 * then the validity of its certificate path. It reaches the program inside an IndividualReport's
 * Details, as a JAXBElement declared by ObjectFactory.
 */
package oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DetailedSignatureReportType", propOrder = {
        "signatureOK",
        "certificatePathValidity"
})
public class DetailedSignatureReportType {

    // The outcome URI is read through getSignatureOK().getSigMathOK().getResultMajor().
    @XmlElement(name = "SignatureOK", required = true)
    protected SignatureValidityType signatureOK;
    @XmlElement(name = "CertificatePathValidity", required = true)
    protected CertificatePathValidityType certificatePathValidity;

    public SignatureValidityType getSignatureOK() {
        return signatureOK;
    }

    public void setSignatureOK(SignatureValidityType value) {
        this.signatureOK = value;
    }

    public CertificatePathValidityType getCertificatePathValidity() {
        return certificatePathValidity;
    }

    public void setCertificatePathValidity(CertificatePathValidityType value) {
        this.certificatePathValidity = value;
    }

}
