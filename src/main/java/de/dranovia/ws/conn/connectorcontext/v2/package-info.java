/**
 * Sets the default qualified namespace for this package, and ContextType itself is declared under
 * it.
 */
@XmlSchema(namespace = "http://ws.dranovia.de/conn/ConnectorContext/v2.0", elementFormDefault = XmlNsForm.QUALIFIED)
package de.dranovia.ws.conn.connectorcontext.v2;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
