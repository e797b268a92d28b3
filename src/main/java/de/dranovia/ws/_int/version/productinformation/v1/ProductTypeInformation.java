/*
 * Holds the product type and its version as two plain strings, written ProductType first, then
 * ProductTypeVersion. No parsing happens here. ProductTypeVersion stays text, so a value such as
 * 1.2.3 must be split by the reader before any numeric comparison.
 */
package de.dranovia.ws._int.version.productinformation.v1;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "productType",
        "productTypeVersion"
})
public class ProductTypeInformation {

    @XmlElement(name = "ProductType", required = true)
    protected String productType;
    @XmlElement(name = "ProductTypeVersion", required = true)
    protected String productTypeVersion;

    public String getProductType() {
        return productType;
    }

    public void setProductType(String value) {
        this.productType = value;
    }

    public String getProductTypeVersion() {
        return productTypeVersion;
    }

    public void setProductTypeVersion(String value) {
        this.productTypeVersion = value;
    }

}
