/**
 * Gives the package one namespace. QUALIFIED puts child elements in it as well, not only the root
 * elements.
 */
@XmlSchema(namespace = "http://ws.dranovia.de/int/version/ProductInformation/v1.1", elementFormDefault = XmlNsForm.QUALIFIED)
package de.dranovia.ws._int.version.productinformation.v1;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
