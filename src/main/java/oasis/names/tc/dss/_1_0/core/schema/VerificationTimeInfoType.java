/*
 * Binds the time at which a verification was performed, as a required xs:dateTime value.
 */
package oasis.names.tc.dss._1_0.core.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VerificationTimeInfoType", propOrder = {
        "verificationTime"
})
public class VerificationTimeInfoType {

    // XMLGregorianCalendar keeps the time zone offset as written in the XML, and that offset may
    // be undefined, so converting to an instant needs a zone decision.
    @XmlElement(name = "VerificationTime", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar verificationTime;

    public XMLGregorianCalendar getVerificationTime() {
        return verificationTime;
    }

    public void setVerificationTime(XMLGregorianCalendar value) {
        this.verificationTime = value;
    }

}
