/*
 * Response body of GetJobNumber with its single JobNumber string; no format or length check is
 * made here.
 */
package de.dranovia.ws.conn.signatureservice.v7;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "jobNumber"
})
@XmlRootElement(name = "GetJobNumberResponse")
public class GetJobNumberResponse {

    // Passed on unchanged in the following SignDocument.
    @XmlElement(name = "JobNumber", required = true)
    protected String jobNumber;

    // Returns the value exactly as unmarshalled, or null if the element was missing.
    public String getJobNumber() {
        return jobNumber;
    }

    public void setJobNumber(String value) {
        this.jobNumber = value;
    }

}
