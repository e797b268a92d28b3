/*
 * Registers element declarations for the verification report namespace. With them, a JAXB context
 * knows the VerificationReport and DetailedSignatureReport element names and can wrap values of
 * the matching types.
 */
package oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    /**
     * Both names use the package namespace, including its trailing hash; a QName that differs in
     * any character would not match incoming elements.
     */
    private static final QName _VerificationReport_QNAME = new QName("urn:oasis:names:tc:dss-x:1.0:profiles:verificationreport:schema#", "VerificationReport");
    private static final QName _DetailedSignatureReport_QNAME = new QName("urn:oasis:names:tc:dss-x:1.0:profiles:verificationreport:schema#", "DetailedSignatureReport");

    public ObjectFactory() {
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:dss-x:1.0:profiles:verificationreport:schema#", name = "VerificationReport")
    public JAXBElement<VerificationReportType> createVerificationReport(VerificationReportType value) {
        // The null scope marks a global element; the factory only wraps the given value and does
        // not copy it.
        return new JAXBElement<VerificationReportType>(_VerificationReport_QNAME, VerificationReportType.class, null, value);
    }

    /**
     * The declaration lets a DetailedSignatureReport inside an individual report's Details unmarshal as
     * a JAXBElement of DetailedSignatureReportType instead of a DOM element.
     */
    @XmlElementDecl(namespace = "urn:oasis:names:tc:dss-x:1.0:profiles:verificationreport:schema#", name = "DetailedSignatureReport")
    public JAXBElement<DetailedSignatureReportType> createDetailedSignatureReport(DetailedSignatureReportType value) {
        return new JAXBElement<DetailedSignatureReportType>(_DetailedSignatureReport_QNAME, DetailedSignatureReportType.class, null, value);
    }

}
