package de.dranovia.ws.conn.eventservice.wsdl.v7_2;

import jakarta.xml.ws.Service;

import java.net.URL;

import javax.xml.namespace.QName;

/**
 * Client service without a WSDL document: the port is built from the annotations of
 * {@link EventServicePortType}, and the endpoint address is set on each port by the caller.
 */
public class EventService extends Service {

    /**
     * Local part and namespace match the service name and TargetNamespace announced in the
     * Konnektor's service directory.
     */
    public static final QName SERVICE = new QName("http://ws.dranovia.de/conn/EventService/WSDL/v7.2", "EventService");

    public EventService() {
        super((URL) null, SERVICE);
    }

}
