package de.dranovia.ws.conn.certificateservicecommon.v2;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Certificate references on a card; the wire value uses a dot, e.g. C_ENC is "C.ENC".
 */
@XmlType(name = "CertRefEnum")
@XmlEnum
public enum CertRefEnum {

    @XmlEnumValue("C.AUT")
    C_AUT("C.AUT"),
    @XmlEnumValue("C.ENC")
    C_ENC("C.ENC"),
    @XmlEnumValue("C.SIG")
    C_SIG("C.SIG"),
    @XmlEnumValue("C.QES")
    C_QES("C.QES");
    private final String value;

    CertRefEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

}
