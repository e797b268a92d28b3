/*
 * Binds a certificate's status as optional revocation evidence, which in turn may hold an OCSP
 * validity result. Both levels can be null, so reaching an OCSP response takes two null checks.
 */
package oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CertificateStatusType", propOrder = {
        "revocationEvidence"
})
public class CertificateStatusType {

    @XmlElement(name = "RevocationEvidence")
    protected CertificateStatusType.RevocationEvidence revocationEvidence;

    public CertificateStatusType.RevocationEvidence getRevocationEvidence() {
        return revocationEvidence;
    }

    public void setRevocationEvidence(CertificateStatusType.RevocationEvidence value) {
        this.revocationEvidence = value;
    }


    // Nested because the schema defines this element anonymously inside CertificateStatusType; its
    // empty type name means it has no global type of its own.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "ocspValidity"
    })
    public static class RevocationEvidence {

        @XmlElement(name = "OCSPValidity")
        protected OCSPValidityType ocspValidity;

        public OCSPValidityType getOCSPValidity() {
            return ocspValidity;
        }

        public void setOCSPValidity(OCSPValidityType value) {
            this.ocspValidity = value;
        }

    }

}
