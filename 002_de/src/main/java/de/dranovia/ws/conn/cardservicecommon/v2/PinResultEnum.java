package de.dranovia.ws.conn.cardservicecommon.v2;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Outcome of a PIN operation at the card terminal. Only OK and REJECTED allow another try; the
 * others end the PIN dialogue.
 */
@XmlType(name = "PinResultEnum")
@XmlEnum
public enum PinResultEnum {

    OK,
    ERROR,
    WASBLOCKED,
    NOWBLOCKED,
    TRANSPORT_PIN,
    REJECTED;

    public String value() {
        return name();
    }

    public static PinResultEnum fromValue(String v) {
        return valueOf(v);
    }

}
