/*
 * Binds the signature's signed attributes, of which only the signing time is bound.
 */
package oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignedSignaturePropertiesType", propOrder = {
        "signingTime"
})
public class SignedSignaturePropertiesType {

    // Optional. It is reached from an individual report through getSignedObjectIdentifier(),
    // getSignedProperties() and getSignedSignatureProperties(), and any of these may return null.
    @XmlElement(name = "SigningTime")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar signingTime;

    public XMLGregorianCalendar getSigningTime() {
        return signingTime;
    }

    public void setSigningTime(XMLGregorianCalendar value) {
        this.signingTime = value;
    }

}
