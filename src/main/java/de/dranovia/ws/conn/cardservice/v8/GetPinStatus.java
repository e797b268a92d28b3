/*
 * Request element asking for the state of one PIN on one card, answered by GetPinStatusResponse.
 * Its three children are written in the order context, card handle, PIN reference, each in the
 * namespace set on its @XmlElement. The caller fills it through the three setters before passing
 * it to CardServicePortType.getPinStatus.
 */
package de.dranovia.ws.conn.cardservice.v8;

import de.dranovia.ws.conn.connectorcontext.v2.ContextType;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "context",
        "cardHandle",
        "pinTyp"
})
@XmlRootElement(name = "GetPinStatus")
public class GetPinStatus {

    @XmlElement(name = "Context", namespace = "http://ws.dranovia.de/conn/ConnectorContext/v2.0", required = true)
    protected ContextType context;
    // Same element and namespace as the CardHandle of CardInfoType.
    @XmlElement(name = "CardHandle", namespace = "http://ws.dranovia.de/conn/ConnectorCommon/v5.0", required = true)
    protected String cardHandle;
    // PIN reference on the card, e.g. "PIN.SMC" or "PIN.CH".
    @XmlElement(name = "PinTyp", namespace = "http://ws.dranovia.de/conn/CardServiceCommon/v2.0", required = true)
    protected String pinTyp;

    public void setContext(ContextType value) {
        this.context = value;
    }

    public String getCardHandle() {
        return cardHandle;
    }

    public void setCardHandle(String value) {
        this.cardHandle = value;
    }

    public void setPinTyp(String value) {
        this.pinTyp = value;
    }

}
