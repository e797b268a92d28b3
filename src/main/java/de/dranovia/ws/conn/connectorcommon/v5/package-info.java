/**
 * Makes ConnectorCommon v5.0 the qualified default namespace here, for example for Status's Result
 * element.
 */
@XmlSchema(namespace = "http://ws.dranovia.de/conn/ConnectorCommon/v5.0", elementFormDefault = XmlNsForm.QUALIFIED)
package de.dranovia.ws.conn.connectorcommon.v5;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
