/*
 * Binds the report on one signature: which signed object it concerns, the overall DSS result and
 * optional details. The details are untyped AnyType content, so getting the detailed report means
 * scanning getDetails().getAny() for a JAXBElement whose value is a DetailedSignatureReportType.
 */
package oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

import oasis.names.tc.dss._1_0.core.schema.AnyType;
import oasis.names.tc.dss._1_0.core.schema.Result;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IndividualReportType", propOrder = {
        "signedObjectIdentifier",
        "result",
        "details"
})
// A context built from the report alone must know the type behind Details, or marshalling a
// DetailedSignatureReport there fails.
@XmlSeeAlso({
        DetailedSignatureReportType.class
})
public class IndividualReportType {

    @XmlElement(name = "SignedObjectIdentifier", required = true)
    protected SignedObjectIdentifierType signedObjectIdentifier;
    // Result belongs to the DSS core namespace, so the element name is qualified with it
    // explicitly. Without the namespace attribute, the element would be looked for in this
    // package's namespace and would stay unbound.
    @XmlElement(name = "Result", namespace = "urn:oasis:names:tc:dss:1.0:core:schema", required = true)
    protected Result result;
    // Holds e.g. a DetailedSignatureReport element.
    @XmlElement(name = "Details")
    protected AnyType details;

    public SignedObjectIdentifierType getSignedObjectIdentifier() {
        return signedObjectIdentifier;
    }

    public void setSignedObjectIdentifier(SignedObjectIdentifierType value) {
        this.signedObjectIdentifier = value;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result value) {
        this.result = value;
    }

    public AnyType getDetails() {
        return details;
    }

    public void setDetails(AnyType value) {
        this.details = value;
    }

}
