package de.dranovia.ws.conn.authsignatureservice.wsdl.v7_4;

import jakarta.xml.ws.Service;

import java.net.URL;

import javax.xml.namespace.QName;

/**
 * Client service without a WSDL document: the port is built from the annotations of
 * {@link AuthSignatureServicePortType}, and the endpoint address is set on each port by the caller.
 */
public class AuthSignatureService extends Service {

    /**
     * Local part and namespace match the service name and TargetNamespace announced in the
     * Konnektor's service directory.
     */
    public static final QName SERVICE = new QName("http://ws.dranovia.de/conn/AuthSignatureService/WSDL/v7.4", "AuthSignatureService");

    public AuthSignatureService() {
        super((URL) null, SERVICE);
    }

}
