/*
 * Holds the three identifying values of a product: vendor ID, product code and a nested version
 * element. With field access JAXB reads and writes the fields directly, so the accessors serve
 * Java callers only. The XML element order comes from propOrder, not from the methods.
 */
package de.dranovia.ws._int.version.productinformation.v1;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "productVendorID",
        "productCode",
        "productVersion"
})
public class ProductIdentification {

    @XmlElement(name = "ProductVendorID", required = true)
    protected String productVendorID;
    @XmlElement(name = "ProductCode", required = true)
    protected String productCode;
    // Nested element whose Local child carries the HWVersion and FWVersion strings.
    @XmlElement(name = "ProductVersion", required = true)
    protected ProductVersion productVersion;

    public void setProductVendorID(String value) {
        this.productVendorID = value;
    }

    public void setProductCode(String value) {
        this.productCode = value;
    }

    public ProductVersion getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(ProductVersion value) {
        this.productVersion = value;
    }

}
