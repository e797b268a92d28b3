/*
 * Holds the HWVersion and FWVersion strings of the Local element. Unlike the other types in this
 * package it has a named schema type, ProductVersionLocal. The @XmlElement names decide the XML,
 * while propOrder refers to the Java field names, so a renamed field must be renamed in propOrder
 * too.
 */
package de.dranovia.ws._int.version.productinformation.v1;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProductVersionLocal", propOrder = {
        "hwVersion",
        "fwVersion"
})
public class ProductVersionLocal {

    @XmlElement(name = "HWVersion", required = true)
    protected String hwVersion;
    @XmlElement(name = "FWVersion", required = true)
    protected String fwVersion;

    public String getHWVersion() {
        return hwVersion;
    }

    public void setHWVersion(String value) {
        this.hwVersion = value;
    }

    public String getFWVersion() {
        return fwVersion;
    }

    public void setFWVersion(String value) {
        this.fwVersion = value;
    }

}
