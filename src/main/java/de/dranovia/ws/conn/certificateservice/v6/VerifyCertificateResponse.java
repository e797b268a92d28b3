/*
 * Response element of a certificate check: a Status from the common namespace and a
 * VerificationStatus wrapper. The outcome sits one level down, so a reader calls
 * getVerificationStatus().getVerificationResult() and gets VALID or INVALID. The schema requires
 * both the wrapper and the result, but JAXB does not enforce this, so a missing element gives null
 * at either step.
 */
package de.dranovia.ws.conn.certificateservice.v6;

import de.dranovia.ws.conn.connectorcommon.v5.Status;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "status",
        "verificationStatus"
})
@XmlRootElement(name = "VerifyCertificateResponse")
public class VerifyCertificateResponse {

    @XmlElement(name = "Status", namespace = "http://ws.dranovia.de/conn/ConnectorCommon/v5.0", required = true)
    protected Status status;
    @XmlElement(name = "VerificationStatus", required = true)
    protected VerifyCertificateResponse.VerificationStatus verificationStatus;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status value) {
        this.status = value;
    }

    public VerifyCertificateResponse.VerificationStatus getVerificationStatus() {
        return verificationStatus;
    }

    public void setVerificationStatus(VerifyCertificateResponse.VerificationStatus value) {
        this.verificationStatus = value;
    }


    // Anonymous nested type for the VerificationStatus element, holding only the enum result.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "verificationResult"
    })
    public static class VerificationStatus {

        // Written as the name of the enum constant, as text.
        @XmlElement(name = "VerificationResult", required = true)
        @XmlSchemaType(name = "string")
        protected VerificationResultType verificationResult;

        public VerificationResultType getVerificationResult() {
            return verificationResult;
        }

        public void setVerificationResult(VerificationResultType value) {
            this.verificationResult = value;
        }

    }

}
