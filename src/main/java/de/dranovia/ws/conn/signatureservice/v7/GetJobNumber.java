/*
 * Request body of GetJobNumber, which carries only the call context; the response supplies the job
 * number that SignDocument later sends.
 */
package de.dranovia.ws.conn.signatureservice.v7;

import de.dranovia.ws.conn.connectorcontext.v2.ContextType;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "context"
})
@XmlRootElement(name = "GetJobNumber")
public class GetJobNumber {

    @XmlElement(name = "Context", namespace = "http://ws.dranovia.de/conn/ConnectorContext/v2.0", required = true)
    protected ContextType context;

    // There is no getter, so application code can only write the context; JAXB reads the field
    // directly because of FIELD access.
    public void setContext(ContextType value) {
        this.context = value;
    }

}
