package de.dranovia.ws.conn.certificateservice.v6;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Key algorithm of the card certificate to read. The constant names match Crypt.
 */
@XmlType(name = "CryptType")
@XmlEnum
public enum CryptType {

    RSA,
    ECC

}
