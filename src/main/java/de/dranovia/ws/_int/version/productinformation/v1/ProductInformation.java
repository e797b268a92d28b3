/*
 * Root element describing a product: the date the information was issued, its type and type
 * version, its identification with version strings, and its vendor and product names.
 * Unmarshalling such a document fills this object and the nested objects of the same package. A
 * reader reaches the version strings through
 * getProductIdentification().getProductVersion().getLocal(). Each child element lies in the
 * package namespace because the package sets qualified element form.
 */
package de.dranovia.ws._int.version.productinformation.v1;

import de.dranovia.ws.Adapter1;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.time.OffsetDateTime;

/**
 * Product data the Konnektor announces in its service directory.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "informationDate",
        "productTypeInformation",
        "productIdentification",
        "productMiscellaneous"
})
@XmlRootElement(name = "ProductInformation")
public class ProductInformation {

    // The value is held as an OffsetDateTime but written as text. Because of type = String.class
    // together with Adapter1, JAXB passes the value through that adapter in both directions, so
    // Adapter1 decides the element's text form.
    @XmlElement(name = "InformationDate", required = true, type = String.class)
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "dateTime")
    protected OffsetDateTime informationDate;
    @XmlElement(name = "ProductTypeInformation", required = true)
    protected ProductTypeInformation productTypeInformation;
    @XmlElement(name = "ProductIdentification", required = true)
    protected ProductIdentification productIdentification;
    @XmlElement(name = "ProductMiscellaneous", required = true)
    protected ProductMiscellaneous productMiscellaneous;

    public void setInformationDate(OffsetDateTime value) {
        this.informationDate = value;
    }

    public ProductTypeInformation getProductTypeInformation() {
        return productTypeInformation;
    }

    public void setProductTypeInformation(ProductTypeInformation value) {
        this.productTypeInformation = value;
    }

    public ProductIdentification getProductIdentification() {
        return productIdentification;
    }

    public void setProductIdentification(ProductIdentification value) {
        this.productIdentification = value;
    }

    public ProductMiscellaneous getProductMiscellaneous() {
        return productMiscellaneous;
    }

    public void setProductMiscellaneous(ProductMiscellaneous value) {
        this.productMiscellaneous = value;
    }

}
