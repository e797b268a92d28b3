/*
 * JAXB registry for the ServiceDirectory v3.1 namespace that creates ConnectorServices instances
 * and wraps plain strings as Abstract elements when JAXB builds or reads XML.
 */
package de.dranovia.ws.conn.servicedirectory.v3;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private static final QName _Abstract_QNAME = new QName("http://ws.dranovia.de/conn/ServiceDirectory/v3.1", "Abstract");

    public ObjectFactory() {
    }


    public ConnectorServices createConnectorServices() {
        return new ConnectorServices();
    }


    @XmlElementDecl(namespace = "http://ws.dranovia.de/conn/ServiceDirectory/v3.1", name = "Abstract")
    public JAXBElement<String> createAbstract(String value) {
        // A null scope makes this a global element declaration rather than one local to a
        // particular type.
        return new JAXBElement<String>(_Abstract_QNAME, String.class, null, value);
    }

}
