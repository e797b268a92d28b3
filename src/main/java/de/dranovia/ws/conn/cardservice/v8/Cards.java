/*
 * Root element listing cards as repeated Card children. Each entry unmarshals into one
 * CardInfoType, in document order.
 */
package de.dranovia.ws.conn.cardservice.v8;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "card"
})
@XmlRootElement(name = "Cards")
public class Cards {

    @XmlElement(name = "Card")
    protected List<CardInfoType> card;

    // Never returns null; an answer without cards gives an empty list.
    public List<CardInfoType> getCard() {
        // The list is created on first access. Repeated calls therefore return the same live list,
        // and changes made to it are what gets marshalled.
        if (card == null) {
            card = new ArrayList<CardInfoType>();
        }
        return this.card;
    }

}
