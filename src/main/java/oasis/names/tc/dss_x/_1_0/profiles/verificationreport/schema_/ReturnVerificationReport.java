/*
 * Builds the ReturnVerificationReport option element of a DSS request, which tells the verifier
 * what the report should contain: the verifier identity, certificate and revocation values,
 * expanded binary values and a detail level. It is write-only, with setters but no getters, and
 * its elements are written in propOrder regardless of the order in which the setters are called.
 */
package oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "includeVerifier",
        "includeCertificateValues",
        "includeRevocationValues",
        "expandBinaryValues",
        "reportDetailLevel"
})
@XmlRootElement(name = "ReturnVerificationReport")
public class ReturnVerificationReport {

    // All elements are optional; an unset one is left out of the request.
    @XmlElement(name = "IncludeVerifier")
    protected Boolean includeVerifier;
    @XmlElement(name = "IncludeCertificateValues")
    protected Boolean includeCertificateValues;
    @XmlElement(name = "IncludeRevocationValues")
    protected Boolean includeRevocationValues;
    @XmlElement(name = "ExpandBinaryValues")
    protected Boolean expandBinaryValues;
    // A URI naming the level of detail; this class passes any string through unchecked.
    @XmlElement(name = "ReportDetailLevel")
    @XmlSchemaType(name = "anyURI")
    protected String reportDetailLevel;

    public void setIncludeVerifier(Boolean value) {
        this.includeVerifier = value;
    }

    public void setIncludeCertificateValues(Boolean value) {
        this.includeCertificateValues = value;
    }

    public void setIncludeRevocationValues(Boolean value) {
        this.includeRevocationValues = value;
    }

    public void setExpandBinaryValues(Boolean value) {
        this.expandBinaryValues = value;
    }

    public void setReportDetailLevel(String value) {
        this.reportDetailLevel = value;
    }

}
