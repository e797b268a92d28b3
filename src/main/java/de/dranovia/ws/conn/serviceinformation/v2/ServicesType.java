/*
 * JAXB bean holding the list of Service entries in the ServiceInformation v2.0 namespace. The list
 * is created lazily on first access, and both withService overloads append through getService to
 * that same list.
 */
package de.dranovia.ws.conn.serviceinformation.v2;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServiceInformation", namespace = "http://ws.dranovia.de/conn/ServiceInformation/v2.0", propOrder = {
        "service"
})
public class ServicesType {

    @XmlElement(name = "Service", namespace = "http://ws.dranovia.de/conn/ServiceInformation/v2.0", required = true)
    protected List<ServiceType> service;

    // There is no setter, so callers change the returned list directly.
    public List<ServiceType> getService() {
        if (service == null) {
            service = new ArrayList<ServiceType>();
        }
        return this.service;
    }

    // A null array is ignored, but null elements inside it are added as they are.
    public ServicesType withService(ServiceType... values) {
        if (values != null) {
            for (ServiceType value : values) {
                getService().add(value);
            }
        }
        return this;
    }

    // This appends rather than replaces, so passing the same collection twice adds its entries
    // twice.
    public ServicesType withService(Collection<ServiceType> values) {
        if (values != null) {
            getService().addAll(values);
        }
        return this;
    }

}
