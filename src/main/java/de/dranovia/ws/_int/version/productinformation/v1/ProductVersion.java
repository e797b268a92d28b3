/*
 * Wraps the Local element, so the version sits one level below ProductIdentification. Reading a
 * version means getProductVersion().getLocal() and then its HWVersion or FWVersion getter.
 * getLocal() returns null if the Local element was absent.
 */
package de.dranovia.ws._int.version.productinformation.v1;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "local"
})
public class ProductVersion {

    // Versions of the locally installed hardware and firmware.
    @XmlElement(name = "Local", required = true)
    protected ProductVersionLocal local;

    public ProductVersionLocal getLocal() {
        return local;
    }

    public void setLocal(ProductVersionLocal value) {
        this.local = value;
    }

}
