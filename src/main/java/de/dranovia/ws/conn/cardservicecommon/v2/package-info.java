/**
 * Namespace for the PIN types. QUALIFIED makes their child elements, such as PinResult, carry it.
 */
@XmlSchema(namespace = "http://ws.dranovia.de/conn/CardServiceCommon/v2.0", elementFormDefault = XmlNsForm.QUALIFIED)
package de.dranovia.ws.conn.cardservicecommon.v2;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
