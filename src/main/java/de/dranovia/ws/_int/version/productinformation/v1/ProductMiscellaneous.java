/*
 * Carries the vendor name and product name of a product as two required string children, written
 * ProductVendorName first, then ProductName, as propOrder lists them. required = true shapes the
 * schema only. A null field is left out when marshalling rather than rejected.
 */
package de.dranovia.ws._int.version.productinformation.v1;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "productVendorName",
        "productName"
})
public class ProductMiscellaneous {

    @XmlElement(name = "ProductVendorName", required = true)
    protected String productVendorName;
    @XmlElement(name = "ProductName", required = true)
    protected String productName;

    public void setProductVendorName(String value) {
        this.productVendorName = value;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String value) {
        this.productName = value;
    }

}
