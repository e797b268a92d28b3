/*
 * Binds the validity results for one certificate of a path: whether it was inside its validity
 * period, its encoded value, whether its signature verified and its revocation status. The
 * elements are marshalled in that order, whatever order the setters were called in.
 */
package oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CertificateValidityType", propOrder = {
        "validityPeriodOK",
        "certificateValue",
        "signatureOK",
        "certificateStatus"
})
public class CertificateValidityType {

    // Each check result is a VerificationResultType whose major URI gives the outcome. The three
    // fields marked required should be present in a schema-valid report, but JAXB does not enforce
    // required when unmarshalling without schema validation.
    @XmlElement(name = "ValidityPeriodOK", required = true)
    protected VerificationResultType validityPeriodOK;
    // DER encoding of the certificate.
    @XmlElement(name = "CertificateValue")
    protected byte[] certificateValue;
    @XmlElement(name = "SignatureOK", required = true)
    protected SignatureValidityType signatureOK;
    @XmlElement(name = "CertificateStatus", required = true)
    protected CertificateStatusType certificateStatus;

    public VerificationResultType getValidityPeriodOK() {
        return validityPeriodOK;
    }

    public void setValidityPeriodOK(VerificationResultType value) {
        this.validityPeriodOK = value;
    }

    // Returns the stored array itself, or null when the CertificateValue element is absent.
    public byte[] getCertificateValue() {
        return certificateValue;
    }

    public void setCertificateValue(byte[] value) {
        this.certificateValue = value;
    }

    public SignatureValidityType getSignatureOK() {
        return signatureOK;
    }

    public void setSignatureOK(SignatureValidityType value) {
        this.signatureOK = value;
    }

    public CertificateStatusType getCertificateStatus() {
        return certificateStatus;
    }

    public void setCertificateStatus(CertificateStatusType value) {
        this.certificateStatus = value;
    }

}
