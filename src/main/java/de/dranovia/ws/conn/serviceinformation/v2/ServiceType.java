/*
 * JAXB bean for one service in the ServiceInformation v2.0 namespace. The name is carried as an
 * XML attribute, and the abstract text and a VersionsType are carried as child elements. The
 * with-methods call the matching setters and return this, so a ServiceType can be built in one
 * chained expression.
 */
package de.dranovia.ws.conn.serviceinformation.v2;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the order of the children on output, with Abstract written before Versions.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Service", namespace = "http://ws.dranovia.de/conn/ServiceInformation/v2.0", propOrder = {
        "_abstract",
        "versions"
})
public class ServiceType {

    // The field is named _abstract because abstract is a Java keyword, and the annotation still
    // binds it to the Abstract element.
    @XmlElement(name = "Abstract", namespace = "http://ws.dranovia.de/conn/ServiceInformation/v2.0", required = true)
    protected String _abstract;
    @XmlElement(name = "Versions", namespace = "http://ws.dranovia.de/conn/ServiceInformation/v2.0", required = true)
    protected VersionsType versions;
    // Name is mapped as an attribute, not an element, so it is not listed in propOrder.
    @XmlAttribute(name = "Name", required = true)
    protected String name;

    public String getAbstract() {
        return _abstract;
    }

    public void setAbstract(String value) {
        this._abstract = value;
    }

    public VersionsType getVersions() {
        return versions;
    }

    public void setVersions(VersionsType value) {
        this.versions = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public ServiceType withAbstract(String value) {
        setAbstract(value);
        return this;
    }

    public ServiceType withVersions(VersionsType value) {
        setVersions(value);
        return this;
    }

    public ServiceType withName(String value) {
        setName(value);
        return this;
    }
}
