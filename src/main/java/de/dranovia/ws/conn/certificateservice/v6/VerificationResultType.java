/*
 * Outcome of a certificate check; the constant names are the wire values, VALID or INVALID.
 */
package de.dranovia.ws.conn.certificateservice.v6;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "VerificationResultType")
@XmlEnum
public enum VerificationResultType {

    VALID,
    INVALID

}
