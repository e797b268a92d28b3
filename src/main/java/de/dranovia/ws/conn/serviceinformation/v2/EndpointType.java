/*
 * JAXB bean for an endpoint whose only data is the Location attribute. withLocation sets it
 * through the setter and returns the same object, so calls can be chained.
 */
package de.dranovia.ws.conn.serviceinformation.v2;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EndpointType")
public class EndpointType {

    @XmlAttribute(name = "Location", required = true)
    protected String location;

    public String getLocation() {
        return location;
    }

    public void setLocation(String value) {
        this.location = value;
    }

    public EndpointType withLocation(String value) {
        setLocation(value);
        return this;
    }

}
