/*
 * Request body of VerifyDocument: the context, an optional TvMode, optional inputs, the signature
 * to check and an optional revocation-info flag, written in propOrder. Only Context is required;
 * JAXB leaves out every other element whose field is null. The nested OptionalInputs type pairs
 * with VerifyDocumentResponse.OptionalOutputs, where any report asked for comes back.
 */
package de.dranovia.ws.conn.signatureservice.v7;

import de.dranovia.ws.conn.connectorcontext.v2.ContextType;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import oasis.names.tc.dss._1_0.core.schema.SignatureObject;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.ReturnVerificationReport;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "context",
        "tvMode",
        "optionalInputs",
        "signatureObject",
        "includeRevocationInfo"
})
@XmlRootElement(name = "VerifyDocument")
public class VerifyDocument {

    @XmlElement(name = "Context", namespace = "http://ws.dranovia.de/conn/ConnectorContext/v2.0", required = true)
    protected ContextType context;
    // Optional here, unlike in SignDocument, where TvMode is required.
    @XmlElement(name = "TvMode")
    protected String tvMode;
    @XmlElement(name = "OptionalInputs")
    protected VerifyDocument.OptionalInputs optionalInputs;
    // The signature to verify; a CMS signature carries the signed content inside.
    @XmlElement(name = "SignatureObject", namespace = "urn:oasis:names:tc:dss:1.0:core:schema")
    protected SignatureObject signatureObject;
    // Uses Boolean so that null leaves the element out rather than sending false.
    @XmlElement(name = "IncludeRevocationInfo")
    protected Boolean includeRevocationInfo;

    // Context, TvMode, OptionalInputs and IncludeRevocationInfo have setters only; SignatureObject
    // is the only field with a getter.
    public void setContext(ContextType value) {
        this.context = value;
    }

    public void setTvMode(String value) {
        this.tvMode = value;
    }

    public void setOptionalInputs(VerifyDocument.OptionalInputs value) {
        this.optionalInputs = value;
    }

    public SignatureObject getSignatureObject() {
        return signatureObject;
    }

    public void setSignatureObject(SignatureObject value) {
        this.signatureObject = value;
    }

    public void setIncludeRevocationInfo(Boolean value) {
        this.includeRevocationInfo = value;
    }


    // Anonymous nested type. Its namespace string, including the trailing #, has to match the
    // schema exactly, because XML namespaces compare as plain strings.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "returnVerificationReport"
    })
    public static class OptionalInputs {

        // Asks for a verification report in the response's OptionalOutputs.
        @XmlElement(name = "ReturnVerificationReport", namespace = "urn:oasis:names:tc:dss-x:1.0:profiles:verificationreport:schema#")
        protected ReturnVerificationReport returnVerificationReport;

        public void setReturnVerificationReport(ReturnVerificationReport value) {
            this.returnVerificationReport = value;
        }

    }

}
