package de.dranovia.ws.conn.cardservicecommon.v2;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Card types as written on the wire; SMC_B travels as "SMC-B".
 */
@XmlType(name = "CardTypeType")
@XmlEnum
public enum CardTypeType {

    HBA,
    @XmlEnumValue("SMC-B")
    SMC_B

}
