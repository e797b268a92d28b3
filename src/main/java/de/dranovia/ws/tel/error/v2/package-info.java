/**
 * Places this package's elements in the tel error v2.0 namespace, with local elements qualified.
 */
@XmlSchema(namespace = "http://ws.dranovia.de/tel/error/v2.0", elementFormDefault = XmlNsForm.QUALIFIED)
package de.dranovia.ws.tel.error.v2;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
