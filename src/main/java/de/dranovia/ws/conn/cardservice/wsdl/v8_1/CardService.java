package de.dranovia.ws.conn.cardservice.wsdl.v8_1;

import jakarta.xml.ws.Service;

import java.net.URL;

import javax.xml.namespace.QName;

/**
 * Client service without a WSDL document: the port is built from the annotations of
 * {@link CardServicePortType}, and the endpoint address is set on each port by the caller.
 */
public class CardService extends Service {

    /**
     * Local part and namespace match the service name and TargetNamespace announced in the
     * Konnektor's service directory.
     */
    public static final QName SERVICE = new QName("http://ws.dranovia.de/conn/CardService/WSDL/v8.1", "CardService");

    public CardService() {
        super((URL) null, SERVICE);
    }

}
