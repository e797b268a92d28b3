/*
 * Response element for a certificate read: a Status plus the list of certificates found, in an
 * X509DataInfoList element from the certificate-service-common namespace. The schema marks both
 * children as required, but JAXB does not enforce that. Either getter can therefore return null
 * when its element is missing.
 */
package de.dranovia.ws.conn.certificateservice.v6;

import de.dranovia.ws.conn.certificateservicecommon.v2.X509DataInfoListType;
import de.dranovia.ws.conn.connectorcommon.v5.Status;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "status",
        "x509DataInfoList"
})
@XmlRootElement(name = "ReadCardCertificateResponse")
public class ReadCardCertificateResponse {

    @XmlElement(name = "Status", namespace = "http://ws.dranovia.de/conn/ConnectorCommon/v5.0", required = true)
    protected Status status;
    // The namespace here differs from the package default. The value must stay as written, or JAXB
    // no longer matches the element.
    @XmlElement(name = "X509DataInfoList", namespace = "http://ws.dranovia.de/conn/CertificateServiceCommon/v2.0", required = true)
    protected X509DataInfoListType x509DataInfoList;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status value) {
        this.status = value;
    }

    public X509DataInfoListType getX509DataInfoList() {
        return x509DataInfoList;
    }

    public void setX509DataInfoList(X509DataInfoListType value) {
        this.x509DataInfoList = value;
    }

}
