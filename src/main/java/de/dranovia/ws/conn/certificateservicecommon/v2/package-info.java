/**
 * Qualifies this package's elements with the CertificateServiceCommon v2.0 namespace by default,
 * for example X509DataInfo.
 */
@XmlSchema(namespace = "http://ws.dranovia.de/conn/CertificateServiceCommon/v2.0", elementFormDefault = XmlNsForm.QUALIFIED)
package de.dranovia.ws.conn.certificateservicecommon.v2;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
