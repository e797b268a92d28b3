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

    EGK("EGK"),
    HBA("HBA"),
    @XmlEnumValue("SMC-B")
    SMC_B("SMC-B");
    private final String value;

    CardTypeType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    // Unknown text throws IllegalArgumentException with the text as message.
    public static CardTypeType fromValue(String v) {
        for (CardTypeType c : CardTypeType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
