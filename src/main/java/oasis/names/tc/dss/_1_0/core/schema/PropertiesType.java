/*
 * Holds an ordered list of Property entries, each an identifier with an optional value.
 */
package oasis.names.tc.dss._1_0.core.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PropertiesType", propOrder = {
        "property"
})
public class PropertiesType {

    @XmlElement(name = "Property", required = true)
    protected List<Property> property;

    // Creates the list lazily and returns the live list; there is no setter, so callers add
    // entries through it.
    public List<Property> getProperty() {
        if (property == null) {
            property = new ArrayList<Property>();
        }
        return this.property;
    }

}
