// Shared pieces of the Konnektor stand-in's SOAP answers: the OK status, the Konnektor error element
// that its SOAP faults carry, XML date values, and the recipient-emails attribute that the program
// hands over as a property (EncryptDocument's UnprotectedProperties, SignDocument's SignedProperties).
package stubs.konnektor;

import de.dranovia.ws.conn.connectorcommon.v5.Status;
import de.dranovia.ws.tel.error.v2.Error;

import java.math.BigInteger;
import java.util.Base64;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import oasis.names.tc.dss._1_0.core.schema.PropertiesType;
import oasis.names.tc.dss._1_0.core.schema.Property;

import org.bouncycastle.asn1.cms.Attribute;
import org.w3c.dom.Element;

final class KonnektorSoap {

    static final String RECIPIENT_EMAILS_PROPERTY = "RecipientEmailsAttribute";
    static final String CMS_TYPE = "urn:ietf:rfc:5652";

    private static final DatatypeFactory DATATYPES;

    static {
        try {
            DATATYPES = DatatypeFactory.newInstance();
        } catch (DatatypeConfigurationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private KonnektorSoap() {
    }

    static Status ok() {
        Status status = new Status();
        status.setResult("OK");
        return status;
    }

    /** Status "Error" carrying the error element. */
    static Status error(int code, String text) {
        Status status = new Status();
        status.setResult("Error");
        status.setError(errorInfo(code, text));
        return status;
    }

    /** Konnektor error element (gematik error structure) with one trace. */
    static Error errorInfo(int code, String text) {
        Error.Trace trace = new Error.Trace();
        trace.setEventID(UUID.randomUUID().toString());
        trace.setInstance("Konnektor-Stand-in");
        trace.setLogReference(UUID.randomUUID().toString());
        trace.setCompType("KON");
        trace.setCode(BigInteger.valueOf(code));
        trace.setSeverity("Error");
        trace.setErrorType("Technical");
        trace.setErrorText(text);
        Error error = new Error();
        error.setMessageID(UUID.randomUUID().toString());
        error.setTimestamp(xmlTime(new Date()));
        error.getTrace().add(trace);
        return error;
    }

    static XMLGregorianCalendar xmlTime(Date date) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        return DATATYPES.newXMLGregorianCalendar(calendar);
    }

    static XMLGregorianCalendar xmlDate(Date date) {
        XMLGregorianCalendar value = xmlTime(date);
        return DATATYPES.newXMLGregorianCalendarDate(value.getYear(), value.getMonth(), value.getDay(),
                javax.xml.datatype.DatatypeConstants.FIELD_UNDEFINED);
    }

    /**
     * The recipient-emails attribute (1.2.276.0.76.4.173) from the property "RecipientEmailsAttribute":
     * its value holds a CMSAttribute element with the DER of the whole attribute in base64. Null if
     * there is no such property.
     */
    static Attribute recipientEmails(PropertiesType properties) {
        if (properties == null) {
            return null;
        }
        for (Property property : properties.getProperty()) {
            if (RECIPIENT_EMAILS_PROPERTY.equals(property.getIdentifier()) && property.getValue() != null) {
                for (Object any : property.getValue().getAny()) {
                    if (any instanceof Element element) {
                        return Attribute.getInstance(Base64.getMimeDecoder().decode(element.getTextContent().trim()));
                    }
                }
            }
        }
        return null;
    }
}
