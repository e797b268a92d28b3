/*
 * JAXB bean holding the list of Version entries in the ServiceInformation v2.0 namespace. The list
 * is created lazily on first access, and both withVersion overloads append through getVersion to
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
@XmlType(name = "Versions", namespace = "http://ws.dranovia.de/conn/ServiceInformation/v2.0", propOrder = {
        "version"
})
public class VersionsType {

    @XmlElement(name = "Version", namespace = "http://ws.dranovia.de/conn/ServiceInformation/v2.0", required = true)
    protected List<VersionType> version;

    // There is no setter, so callers change the returned list directly.
    public List<VersionType> getVersion() {
        if (version == null) {
            version = new ArrayList<VersionType>();
        }
        return this.version;
    }

    // A null array is ignored, but null elements inside it are added as they are.
    public VersionsType withVersion(VersionType... values) {
        if (values != null) {
            for (VersionType value : values) {
                getVersion().add(value);
            }
        }
        return this;
    }

    // This appends rather than replaces, so passing the same collection twice adds its entries
    // twice.
    public VersionsType withVersion(Collection<VersionType> values) {
        if (values != null) {
            getVersion().addAll(values);
        }
        return this;
    }

}
