package de.dranovia.ws.conn.cardservice.v8;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

/**
 * PIN state of a card. The constant names equal the wire values and the names of CardPinStatus.
 */
@XmlType(name = "PinStatusEnum")
@XmlEnum
public enum PinStatusEnum {

    VERIFIED,
    TRANSPORT_PIN,
    EMPTY_PIN,
    BLOCKED,
    VERIFIABLE,
    DISABLED;

    public String value() {
        return name();
    }

}
