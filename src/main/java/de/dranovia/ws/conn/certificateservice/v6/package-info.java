/**
 * Places every element of this package's classes in the CertificateService v6.0 namespace,
 * qualified.
 */
@XmlSchema(namespace = "http://ws.dranovia.de/conn/CertificateService/v6.0", elementFormDefault = XmlNsForm.QUALIFIED)
package de.dranovia.ws.conn.certificateservice.v6;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
