/*
 * Request element for reading certificates from one card: a card handle, a context, a list of
 * certificate references, and an optional key algorithm. The caller sets a CertRefList, adds
 * CertRefEnum values to its live list, and sets Crypt only when an algorithm must be named. Unlike
 * the PIN requests, CardHandle comes before Context, as propOrder states.
 */
package de.dranovia.ws.conn.certificateservice.v6;

import de.dranovia.ws.conn.certificateservicecommon.v2.CertRefEnum;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the certificates named in CertRefList from a card. Without Crypt the Konnektor reads the
 * RSA certificates.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "cardHandle",
        "context",
        "certRefList",
        "crypt"
})
@XmlRootElement(name = "ReadCardCertificate")
public class ReadCardCertificate {

    @XmlElement(name = "CardHandle", namespace = "http://ws.dranovia.de/conn/ConnectorCommon/v5.0", required = true)
    protected String cardHandle;
    @XmlElement(name = "Context", namespace = "http://ws.dranovia.de/conn/ConnectorContext/v2.0", required = true)
    protected ContextType context;
    // Wrapper element around the repeated CertRef children. If it is left null, no CertRefList
    // element is written at all.
    @XmlElement(name = "CertRefList", required = true)
    protected ReadCardCertificate.CertRefList certRefList;
    // When null, the element is omitted.
    @XmlElement(name = "Crypt")
    @XmlSchemaType(name = "string")
    protected CryptType crypt;

    public String getCardHandle() {
        return cardHandle;
    }

    public void setCardHandle(String value) {
        this.cardHandle = value;
    }

    public void setContext(ContextType value) {
        this.context = value;
    }

    public ReadCardCertificate.CertRefList getCertRefList() {
        return certRefList;
    }

    public void setCertRefList(ReadCardCertificate.CertRefList value) {
        this.certRefList = value;
    }

    public CryptType getCrypt() {
        return crypt;
    }

    public void setCrypt(CryptType value) {
        this.crypt = value;
    }


    // Anonymous nested type for the wrapper. Each list entry becomes one CertRef element in the
    // certificate-service-common namespace, written as the text of its enum constant.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "certRef"
    })
    public static class CertRefList {

        @XmlElement(name = "CertRef", namespace = "http://ws.dranovia.de/conn/CertificateServiceCommon/v2.0", required = true)
        @XmlSchemaType(name = "string")
        protected List<CertRefEnum> certRef;

        // Never returns null; callers add the references to the live list.
        public List<CertRefEnum> getCertRef() {
            // Created lazily so the getter never returns null. With no setter, adding to this list
            // is how references get into the request.
            if (certRef == null) {
                certRef = new ArrayList<CertRefEnum>();
            }
            return this.certRef;
        }

    }

}
