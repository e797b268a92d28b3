/**
 * Qualifies this package's elements with the EncryptionService v6.1 namespace, for example
 * RecipientKeys and KeyReference.
 */
@XmlSchema(namespace = "http://ws.dranovia.de/conn/EncryptionService/v6.1", elementFormDefault = XmlNsForm.QUALIFIED)
package de.dranovia.ws.conn.encryptionservice.v6;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
