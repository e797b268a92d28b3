/*
 * Describes one card: its handle, type, terminal and slot, insert time, and optional holder data
 * and certificate expiry. The elements come from three namespaces. CardHandle is in the common
 * one; CardType, Iccsn, CtId and SlotId are in the card-service-common one; the rest are in this
 * package's namespace. Field access means JAXB fills the fields directly, so the setters are for
 * building instances in Java.
 */
package de.dranovia.ws.conn.cardservice.v8;

import de.dranovia.ws.conn.cardservicecommon.v2.CardTypeType;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.math.BigInteger;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * One inserted card as listed by the EventService.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CardInfoType", propOrder = {
        "cardHandle",
        "cardType",
        "iccsn",
        "ctId",
        "slotId",
        "insertTime",
        "cardHolderName",
        "kvnr",
        "certificateExpirationDate"
})
public class CardInfoType {

    // The same element, in the same namespace, appears in GetPinStatus, VerifyPin and
    // ReadCardCertificate, so a value read here can be copied into those requests.
    @XmlElement(name = "CardHandle", namespace = "http://ws.dranovia.de/conn/ConnectorCommon/v5.0", required = true)
    protected String cardHandle;
    // Bound through CardTypeType, so the wire text SMC-B becomes the constant SMC_B.
    @XmlElement(name = "CardType", namespace = "http://ws.dranovia.de/conn/CardServiceCommon/v2.0", required = true)
    @XmlSchemaType(name = "string")
    protected CardTypeType cardType;
    // Optional, unlike the elements around it, so getIccsn() can return null.
    @XmlElement(name = "Iccsn", namespace = "http://ws.dranovia.de/conn/CardServiceCommon/v2.0")
    protected String iccsn;
    @XmlElement(name = "CtId", namespace = "http://ws.dranovia.de/conn/CardServiceCommon/v2.0", required = true)
    protected String ctId;
    // Held as a BigInteger because positiveInteger has no upper bound. The type hint does not make
    // JAXB check that the value is at least 1.
    @XmlElement(name = "SlotId", namespace = "http://ws.dranovia.de/conn/CardServiceCommon/v2.0", required = true)
    @XmlSchemaType(name = "positiveInteger")
    protected BigInteger slotId;
    // Required dateTime. XMLGregorianCalendar keeps the fields as written, including a missing
    // timezone, instead of converting them to an instant.
    @XmlElement(name = "InsertTime", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar insertTime;
    // Optional; null when the answer omits it.
    @XmlElement(name = "CardHolderName")
    protected String cardHolderName;
    // Optional; null when the answer omits it.
    @XmlElement(name = "Kvnr")
    protected String kvnr;
    // An xs:date, so the calendar holds year, month and day while its time fields stay undefined.
    @XmlElement(name = "CertificateExpirationDate")
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar certificateExpirationDate;

    public String getCardHandle() {
        return cardHandle;
    }

    public void setCardHandle(String value) {
        this.cardHandle = value;
    }

    public CardTypeType getCardType() {
        return cardType;
    }

    public void setCardType(CardTypeType value) {
        this.cardType = value;
    }

    public String getIccsn() {
        return iccsn;
    }

    public void setIccsn(String value) {
        this.iccsn = value;
    }

    public void setCtId(String value) {
        this.ctId = value;
    }

    public BigInteger getSlotId() {
        return slotId;
    }

    public void setSlotId(BigInteger value) {
        this.slotId = value;
    }

    public XMLGregorianCalendar getInsertTime() {
        return insertTime;
    }

    public void setInsertTime(XMLGregorianCalendar value) {
        this.insertTime = value;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String value) {
        this.cardHolderName = value;
    }

    public String getKvnr() {
        return kvnr;
    }

    public XMLGregorianCalendar getCertificateExpirationDate() {
        return certificateExpirationDate;
    }

    public void setCertificateExpirationDate(XMLGregorianCalendar value) {
        this.certificateExpirationDate = value;
    }

}
