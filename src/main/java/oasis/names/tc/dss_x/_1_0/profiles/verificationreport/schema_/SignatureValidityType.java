/*
 * Binds the outcome of checking a signature's mathematics as one required verification result.
 */
package oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignatureValidityType", propOrder = {
        "sigMathOK"
})
public class SignatureValidityType {

    @XmlElement(name = "SigMathOK", required = true)
    protected VerificationResultType sigMathOK;

    // Returns null if the element was missing; otherwise the outcome is read from
    // getResultMajor().
    public VerificationResultType getSigMathOK() {
        return sigMathOK;
    }

    public void setSigMathOK(VerificationResultType value) {
        this.sigMathOK = value;
    }

}
