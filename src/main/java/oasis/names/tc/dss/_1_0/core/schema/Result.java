/*
 * Binds the DSS Result element, which reports an operation's outcome as a required major result
 * URI, followed by an optional minor URI that refines it.
 */
package oasis.names.tc.dss._1_0.core.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "resultMajor",
        "resultMinor"
})
@XmlRootElement(name = "Result")
public class Result {

    // Both are URIs, e.g. urn:oasis:names:tc:dss:1.0:resultmajor:Success.
    @XmlElement(name = "ResultMajor", required = true)
    @XmlSchemaType(name = "anyURI")
    protected String resultMajor;
    // Optional; when null, the ResultMinor element is omitted, so a reader must handle its
    // absence.
    @XmlElement(name = "ResultMinor")
    @XmlSchemaType(name = "anyURI")
    protected String resultMinor;

    // Returned as the raw URI string; no check against known values happens in this class.
    public String getResultMajor() {
        return resultMajor;
    }

    public void setResultMajor(String value) {
        this.resultMajor = value;
    }

    public String getResultMinor() {
        return resultMinor;
    }

    public void setResultMinor(String value) {
        this.resultMinor = value;
    }

}
