package de.dranovia.ws.conn.certificateservice.wsdl.v6_0;

import jakarta.xml.ws.Service;

import java.net.URL;

import javax.xml.namespace.QName;

/**
 * Client service without a WSDL document: the port is built from the annotations of
 * {@link CertificateServicePortType}, and the endpoint address is set on each port by the caller.
 */
public class CertificateService extends Service {

    /**
     * Local part and namespace match the service name and TargetNamespace announced in the
     * Konnektor's service directory.
     */
    public static final QName SERVICE = new QName("http://ws.dranovia.de/conn/CertificateService/WSDL/v6.0", "CertificateService");

    public CertificateService() {
        super((URL) null, SERVICE);
    }

}
