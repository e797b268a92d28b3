/**
 * Puts this package's types in the verification report namespace, including its trailing hash,
 * with qualified elements.
 */
@XmlSchema(namespace = "urn:oasis:names:tc:dss-x:1.0:profiles:verificationreport:schema#", elementFormDefault = XmlNsForm.QUALIFIED)
package oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
