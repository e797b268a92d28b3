/*
 * Binds a single check outcome as a required major result URI, shared by the validity period and
 * signature math checks.
 */
package oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VerificationResultType", propOrder = {
        "resultMajor"
})
public class VerificationResultType {

    // A URI ending in :valid, :invalid or :indetermined.
    @XmlElement(name = "ResultMajor", required = true)
    @XmlSchemaType(name = "anyURI")
    protected String resultMajor;

    // Returns the raw URI, or null if the element was absent; no mapping to fixed values happens
    // in this class.
    public String getResultMajor() {
        return resultMajor;
    }

    public void setResultMajor(String value) {
        this.resultMajor = value;
    }

}
