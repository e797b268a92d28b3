package de.dranovia.ws.conn.encryptionservice.wsdl.v6_1;

import jakarta.xml.ws.Service;

import java.net.URL;

import javax.xml.namespace.QName;

/**
 * Client service without a WSDL document: the port is built from the annotations of
 * {@link EncryptionServicePortType}, and the endpoint address is set on each port by the caller.
 */
public class EncryptionService extends Service {

    /**
     * Local part and namespace match the service name and TargetNamespace announced in the
     * Konnektor's service directory.
     */
    public static final QName SERVICE = new QName("http://ws.dranovia.de/conn/EncryptionService/WSDL/v6.1", "EncryptionService");

    public EncryptionService() {
        super((URL) null, SERVICE);
    }

}
