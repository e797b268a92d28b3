/**
 * Binds this package's elements to the SignatureService v7.4 namespace, with local elements
 * qualified by default.
 */
@XmlSchema(namespace = "http://ws.dranovia.de/conn/SignatureService/v7.4", elementFormDefault = XmlNsForm.QUALIFIED)
package de.dranovia.ws.conn.signatureservice.v7;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
