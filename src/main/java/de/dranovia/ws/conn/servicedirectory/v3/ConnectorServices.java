/*
 * Maps the Konnektor's service directory document. Unmarshalling it yields the product data, two
 * transport flags, and the ServicesType listing of services. Each element names its namespace
 * explicitly: ServiceDirectory v3.1 for the root and both flags, ProductInformation v1.1 and
 * ServiceInformation v2.0 for the others.
 */
package de.dranovia.ws.conn.servicedirectory.v3;

import de.dranovia.ws._int.version.productinformation.v1.ProductInformation;
import de.dranovia.ws.conn.serviceinformation.v2.ServicesType;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Root element of the Konnektor's service directory (connector.sds): product data, the transport
 * requirements and the offered services with their versions and endpoints.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "productInformation",
        "tlsMandatory",
        "clientAutMandatory",
        "serviceInformation"
})
@XmlRootElement(name = "ConnectorServices", namespace = "http://ws.dranovia.de/conn/ServiceDirectory/v3.1")
public class ConnectorServices {

    @XmlElement(name = "ProductInformation", namespace = "http://ws.dranovia.de/int/version/ProductInformation/v1.1", required = true)
    protected ProductInformation productInformation;
    // A primitive boolean, so a missing TLSMandatory element reads as false rather than null.
    // Absence and an explicit false cannot be told apart.
    @XmlElement(name = "TLSMandatory", namespace = "http://ws.dranovia.de/conn/ServiceDirectory/v3.1")
    protected boolean tlsMandatory;
    // Works like TLSMandatory: a missing ClientAutMandatory element reads as false.
    @XmlElement(name = "ClientAutMandatory", namespace = "http://ws.dranovia.de/conn/ServiceDirectory/v3.1")
    protected boolean clientAutMandatory;
    @XmlElement(name = "ServiceInformation", namespace = "http://ws.dranovia.de/conn/ServiceInformation/v2.0", required = true)
    protected ServicesType serviceInformation;

    public ProductInformation getProductInformation() {
        return productInformation;
    }

    public void setProductInformation(ProductInformation value) {
        this.productInformation = value;
    }

    // The setter name keeps the TLS capitals while the field is tlsMandatory. With field access,
    // the XML uses the element name, not this method.
    public void setTLSMandatory(boolean value) {
        this.tlsMandatory = value;
    }

    public void setClientAutMandatory(boolean value) {
        this.clientAutMandatory = value;
    }

    public ServicesType getServiceInformation() {
        return serviceInformation;
    }

    public void setServiceInformation(ServicesType value) {
        this.serviceInformation = value;
    }

}
