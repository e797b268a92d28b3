/*
 * Holds the identifiers sent with a Konnektor call. Callers fill it through setters and hand it to
 * request classes such as DecryptDocument, whose Context field takes it.
 */
package de.dranovia.ws.conn.connectorcontext.v2;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Call context of every Konnektor request. The four ids are elements of the ConnectorCommon
 * namespace; UserId is optional and only needed for HBA access.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ContextType", propOrder = {
        "mandantId",
        "clientSystemId",
        "workplaceId",
        "userId"
})
public class ContextType {

    // The class lives in the ConnectorContext package, but each field names the ConnectorCommon
    // namespace. As a result, MandantId is written as a ConnectorCommon element inside Context.
    @XmlElement(name = "MandantId", namespace = "http://ws.dranovia.de/conn/ConnectorCommon/v5.0", required = true)
    protected String mandantId;
    @XmlElement(name = "ClientSystemId", namespace = "http://ws.dranovia.de/conn/ConnectorCommon/v5.0", required = true)
    protected String clientSystemId;
    @XmlElement(name = "WorkplaceId", namespace = "http://ws.dranovia.de/conn/ConnectorCommon/v5.0", required = true)
    protected String workplaceId;
    // When left null, the UserId element is omitted from the request.
    @XmlElement(name = "UserId", namespace = "http://ws.dranovia.de/conn/ConnectorCommon/v5.0")
    protected String userId;

    // The three required ids have no getters here, so set all three before the context is sent.
    public void setMandantId(String value) {
        this.mandantId = value;
    }

    public void setClientSystemId(String value) {
        this.clientSystemId = value;
    }

    public void setWorkplaceId(String value) {
        this.workplaceId = value;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String value) {
        this.userId = value;
    }

}
