/*
 * Response body of VerifyDocument: the required Status and, when present, OptionalOutputs holding
 * the DSS-X verification report. JAXB fills both on unmarshalling. Reaching the report takes two
 * steps, and each can yield null: getOptionalOutputs when the element is missing, and
 * getVerificationReport when no report is inside.
 */
package de.dranovia.ws.conn.signatureservice.v7;

import de.dranovia.ws.conn.connectorcommon.v5.Status;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.VerificationReportType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "status",
        "optionalOutputs"
})
@XmlRootElement(name = "VerifyDocumentResponse")
public class VerifyDocumentResponse {

    @XmlElement(name = "Status", namespace = "http://ws.dranovia.de/conn/ConnectorCommon/v5.0", required = true)
    protected Status status;
    // Optional element; the field stays null when the response has no OptionalOutputs.
    @XmlElement(name = "OptionalOutputs")
    protected VerifyDocumentResponse.OptionalOutputs optionalOutputs;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status value) {
        this.status = value;
    }

    // Can return null, so check the result before calling getVerificationReport on it.
    public VerifyDocumentResponse.OptionalOutputs getOptionalOutputs() {
        return optionalOutputs;
    }

    public void setOptionalOutputs(VerifyDocumentResponse.OptionalOutputs value) {
        this.optionalOutputs = value;
    }


    // Anonymous nested type with one child, the report, in the DSS-X verification report
    // namespace.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "verificationReport"
    })
    public static class OptionalOutputs {

        @XmlElement(name = "VerificationReport", namespace = "urn:oasis:names:tc:dss-x:1.0:profiles:verificationreport:schema#")
        protected VerificationReportType verificationReport;

        public VerificationReportType getVerificationReport() {
            return verificationReport;
        }

        public void setVerificationReport(VerificationReportType value) {
            this.verificationReport = value;
        }

    }

}
