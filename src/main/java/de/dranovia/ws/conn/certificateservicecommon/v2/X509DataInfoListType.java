/*
 * Maps the certificates a Konnektor returns into nested classes. The outer list holds X509DataInfo
 * entries, and each entry pairs a CertRef with an optional X509Data. That X509Data holds the
 * issuer and serial, the subject name and the raw certificate bytes. JAXB reads and writes the
 * fields directly, so the getters and setters serve only callers, and propOrder fixes the element
 * order on the wire.
 */
package de.dranovia.ws.conn.certificateservicecommon.v2;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Certificates read from a card, one entry per requested reference.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "X509DataInfoListType", propOrder = {
        "x509DataInfo"
})
public class X509DataInfoListType {

    // Stays null until the getter first runs or unmarshalling fills it. There is no setter, so
    // callers add entries to the list the getter returns.
    @XmlElement(name = "X509DataInfo", required = true)
    protected List<X509DataInfoListType.X509DataInfo> x509DataInfo;

    // Never returns null; the list is filled in place.
    public List<X509DataInfoListType.X509DataInfo> getX509DataInfo() {
        if (x509DataInfo == null) {
            x509DataInfo = new ArrayList<X509DataInfoListType.X509DataInfo>();
        }
        return this.x509DataInfo;
    }


    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "certRef",
            "x509Data"
    })
    public static class X509DataInfo {

        // Written and read as the enum's dotted value, so C_AUT travels as C.AUT. Only a setter is
        // declared for it.
        @XmlElement(name = "CertRef", required = true)
        @XmlSchemaType(name = "string")
        protected CertRefEnum certRef;
        // Absent when the card holds no certificate for the reference.
        @XmlElement(name = "X509Data")
        protected X509DataInfoListType.X509DataInfo.X509Data x509Data;

        public void setCertRef(CertRefEnum value) {
            this.certRef = value;
        }

        public X509DataInfoListType.X509DataInfo.X509Data getX509Data() {
            return x509Data;
        }

        public void setX509Data(X509DataInfoListType.X509DataInfo.X509Data value) {
            this.x509Data = value;
        }


        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
                "x509IssuerSerial",
                "x509SubjectName",
                "x509Certificate"
        })
        public static class X509Data {

            @XmlElement(name = "X509IssuerSerial", required = true)
            protected X509DataInfoListType.X509DataInfo.X509Data.X509IssuerSerial x509IssuerSerial;
            @XmlElement(name = "X509SubjectName", required = true)
            protected String x509SubjectName;
            // DER encoding of the certificate, base64 on the wire.
            @XmlElement(name = "X509Certificate", required = true)
            protected byte[] x509Certificate;

            // Null when the element was missing from the received XML, because unmarshalling
            // without a schema does not enforce required.
            public X509DataInfoListType.X509DataInfo.X509Data.X509IssuerSerial getX509IssuerSerial() {
                return x509IssuerSerial;
            }

            public void setX509IssuerSerial(X509DataInfoListType.X509DataInfo.X509Data.X509IssuerSerial value) {
                this.x509IssuerSerial = value;
            }

            public void setX509SubjectName(String value) {
                this.x509SubjectName = value;
            }

            // Returns the stored array itself, so changes to it change this object and the value
            // written on the next marshal.
            public byte[] getX509Certificate() {
                return x509Certificate;
            }

            // Keeps the caller's array without copying, so later changes to that array show up
            // here.
            public void setX509Certificate(byte[] value) {
                this.x509Certificate = value;
            }


            // Issuer DN and serial number of the certificate, both carried as text.
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                    "x509IssuerName",
                    "x509SerialNumber"
            })
            public static class X509IssuerSerial {

                @XmlElement(name = "X509IssuerName", required = true)
                protected String x509IssuerName;
                // Held as text rather than a number, so a serial longer than 19 decimal digits,
                // which is beyond the range of long, arrives intact. Parse it with BigInteger if a
                // number is needed.
                @XmlElement(name = "X509SerialNumber", required = true)
                protected String x509SerialNumber;

                public String getX509IssuerName() {
                    return x509IssuerName;
                }

                public void setX509IssuerName(String value) {
                    this.x509IssuerName = value;
                }

                // Returns the text unparsed, exactly as it was unmarshalled.
                public String getX509SerialNumber() {
                    return x509SerialNumber;
                }

                public void setX509SerialNumber(String value) {
                    this.x509SerialNumber = value;
                }

            }

        }

    }

}
