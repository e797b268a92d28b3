/*
 * Binds the whole verification report: when the verification ran, taken from the DSS core
 * namespace, and one individual report per signature. It is the value that
 * ObjectFactory.createVerificationReport wraps, and reading results means iterating
 * getIndividualReport().
 */
package oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

import oasis.names.tc.dss._1_0.core.schema.VerificationTimeInfoType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VerificationReportType", propOrder = {
        "verificationTimeInfo",
        "individualReport"
})
public class VerificationReportType {

    // Declared in the DSS core namespace while the report itself lives in the profile namespace;
    // the explicit namespace keeps the element bound.
    @XmlElement(name = "VerificationTimeInfo", namespace = "urn:oasis:names:tc:dss:1.0:core:schema")
    protected VerificationTimeInfoType verificationTimeInfo;
    // One report per signature found in the verified object.
    @XmlElement(name = "IndividualReport")
    protected List<IndividualReportType> individualReport;

    public VerificationTimeInfoType getVerificationTimeInfo() {
        return verificationTimeInfo;
    }

    public void setVerificationTimeInfo(VerificationTimeInfoType value) {
        this.verificationTimeInfo = value;
    }

    // A lazily created live list: a report with no IndividualReport elements yields an empty list,
    // never null.
    public List<IndividualReportType> getIndividualReport() {
        if (individualReport == null) {
            individualReport = new ArrayList<IndividualReportType>();
        }
        return this.individualReport;
    }

}
