/*
 * Request body asking the EventService for card entries. It carries the call context, an optional
 * card type filter and an optional mandant-wide attribute.
 */
package de.dranovia.ws.conn.eventservice.v7;

import de.dranovia.ws.conn.cardservicecommon.v2.CardTypeType;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Lists the cards visible in the context. Without CardType, cards of every type are listed;
 * mandant-wide widens the search to all terminals of the Mandant.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "context",
        "cardType"
})
@XmlRootElement(name = "GetCards")
public class GetCards {

    @XmlElement(name = "Context", namespace = "http://ws.dranovia.de/conn/ConnectorContext/v2.0", required = true)
    protected ContextType context;
    // Written as the type's XML string value in the CardServiceCommon namespace.
    @XmlElement(name = "CardType", namespace = "http://ws.dranovia.de/conn/CardServiceCommon/v2.0")
    @XmlSchemaType(name = "string")
    protected CardTypeType cardType;
    // A boxed Boolean with three states: null omits the attribute, while true or false writes
    // mandant-wide="true" or "false" as an attribute of GetCards.
    @XmlAttribute(name = "mandant-wide")
    protected Boolean mandantWide;

    public void setContext(ContextType value) {
        this.context = value;
    }

    public CardTypeType getCardType() {
        return cardType;
    }

    public void setCardType(CardTypeType value) {
        this.cardType = value;
    }

    public void setMandantWide(Boolean value) {
        this.mandantWide = value;
    }

}
