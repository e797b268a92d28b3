/*
 * Request element for a certificate check: a context, the certificate bytes, and an optional time
 * at which to check. Its children lie in different namespaces, set per field. Field access means
 * JAXB reads the fields directly when marshalling.
 */
package de.dranovia.ws.conn.certificateservice.v6;

import de.dranovia.ws.conn.connectorcontext.v2.ContextType;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Asks the Konnektor to validate a certificate (chain and revocation) at the given time.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "context",
        "x509Certificate",
        "verificationTime"
})
@XmlRootElement(name = "VerifyCertificate")
public class VerifyCertificate {

    @XmlElement(name = "Context", namespace = "http://ws.dranovia.de/conn/ConnectorContext/v2.0", required = true)
    protected ContextType context;
    // DER encoding of the certificate, base64 on the wire.
    @XmlElement(name = "X509Certificate", namespace = "http://ws.dranovia.de/conn/CertificateServiceCommon/v2.0", required = true)
    protected byte[] x509Certificate;
    // Optional; when null the element is left out.
    @XmlElement(name = "VerificationTime")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar verificationTime;

    public void setContext(ContextType value) {
        this.context = value;
    }

    // Returns the stored array itself, so changes made by the caller show up in the next marshal.
    public byte[] getX509Certificate() {
        return x509Certificate;
    }

    // Stores the array reference without copying it.
    public void setX509Certificate(byte[] value) {
        this.x509Certificate = value;
    }

    public XMLGregorianCalendar getVerificationTime() {
        return verificationTime;
    }

    public void setVerificationTime(XMLGregorianCalendar value) {
        this.verificationTime = value;
    }

}
