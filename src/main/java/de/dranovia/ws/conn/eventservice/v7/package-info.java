/**
 * Qualifies GetCards and its plain elements with the EventService v7.2 namespace.
 */
@XmlSchema(namespace = "http://ws.dranovia.de/conn/EventService/v7.2", elementFormDefault = XmlNsForm.QUALIFIED)
package de.dranovia.ws.conn.eventservice.v7;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
