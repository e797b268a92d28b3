package de.dranovia.ws.conn.cardservicecommon.v2;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Outcome of a PIN operation at the card terminal.
 */
@XmlType(name = "PinResultEnum")
@XmlEnum
public enum PinResultEnum {

    OK,
    REJECTED

}
