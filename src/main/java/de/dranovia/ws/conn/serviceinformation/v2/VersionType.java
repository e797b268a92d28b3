/*
 * Holds one Version entry of the service-information schema as a JAXB-bound value. Because access
 * is FIELD, JAXB reads and writes the fields directly, and the getters and setters serve only
 * application code. When marshalled, Abstract comes before EndpointTLS. TargetNamespace and
 * Version travel as XML attributes, so they stay outside propOrder.
 */
package de.dranovia.ws.conn.serviceinformation.v2;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * One offered version of a service. TargetNamespace is the WSDL namespace of that version and is
 * matched against the namespace of the service's QName; EndpointTLS holds the URL to call.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Version", namespace = "http://ws.dranovia.de/conn/ServiceInformation/v2.0", propOrder = {
        "_abstract",
        "endpointTLS"
})
public class VersionType {

    // The field is named _abstract because abstract is a Java keyword, while the XML element name
    // stays Abstract.
    @XmlElement(name = "Abstract", namespace = "http://ws.dranovia.de/conn/ServiceInformation/v2.0", required = true)
    protected String _abstract;
    @XmlElement(name = "EndpointTLS", namespace = "http://ws.dranovia.de/conn/ServiceInformation/v2.0", required = true)
    protected EndpointType endpointTLS;
    // Required only in schema terms; nothing in this class rejects a null value, so a version
    // matched by namespace can still lack this attribute.
    @XmlAttribute(name = "TargetNamespace", required = true)
    protected String targetNamespace;
    @XmlAttribute(name = "Version", required = true)
    protected String version;

    public void setAbstract(String value) {
        this._abstract = value;
    }

    public EndpointType getEndpointTLS() {
        return endpointTLS;
    }

    public void setEndpointTLS(EndpointType value) {
        this.endpointTLS = value;
    }

    public String getTargetNamespace() {
        return targetNamespace;
    }

    public void setTargetNamespace(String value) {
        this.targetNamespace = value;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        this.version = value;
    }

}
