/*
 * Response body of GetCards: the call's Status followed by the Cards element.
 */
package de.dranovia.ws.conn.eventservice.v7;

import de.dranovia.ws.conn.cardservice.v8.Cards;
import de.dranovia.ws.conn.connectorcommon.v5.Status;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "status",
        "cards"
})
@XmlRootElement(name = "GetCardsResponse")
public class GetCardsResponse {

    @XmlElement(name = "Status", namespace = "http://ws.dranovia.de/conn/ConnectorCommon/v5.0", required = true)
    protected Status status;
    // Cards belongs to the CardService v8.1 namespace. This response therefore mixes three
    // namespaces: EventService for the root, ConnectorCommon for Status, and CardService for
    // Cards.
    @XmlElement(name = "Cards", namespace = "http://ws.dranovia.de/conn/CardService/v8.1", required = true)
    protected Cards cards;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status value) {
        this.status = value;
    }

    // Null when the reply lacked Cards, because unmarshalling does not enforce required without a
    // schema.
    public Cards getCards() {
        return cards;
    }

    public void setCards(Cards value) {
        this.cards = value;
    }

}
