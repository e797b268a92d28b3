package de.garvatia.dranovia.clientmodul.core.dto;

import java.math.BigInteger;
import java.util.Date;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Mutable holder for one inserted card. Any field may be null, and nothing is validated on the way
 * in.
 */
public class CardDto {

    private String cardHandle;
    private String displayName;
    private CardType cardType;
    private String iccsn;
    private Date insertTime;
    private Date certificateExpirationDate;
    private BigInteger slotId;
    private String kvnr;
    private String cardHolderName;

    /**
     * Instantiates a new Card dto.
     */
    public CardDto() {
    }

    /**
     * Instantiates a new Card dto.
     *
     * @param cardHandle
     *            the card handle
     * @param displayName
     *            the display name
     * @param cardType
     *            the card type
     * @param iccsn
     *            the iccsn
     * @param insertTime
     *            the insert time
     * @param certificateExpirationDate
     *            the certificate expiration date
     */
    public CardDto(String cardHandle, String displayName, CardType cardType, String iccsn, Date insertTime,
            Date certificateExpirationDate) {
        this();
        this.cardHandle = cardHandle;
        this.displayName = displayName;
        this.cardType = cardType;
        this.iccsn = iccsn;
        this.insertTime = insertTime;
        this.certificateExpirationDate = certificateExpirationDate;
    }

    /**
     * Instantiates a new Card dto.
     *
     * @param cardHandle
     *            the card handle
     * @param displayName
     *            the display name
     * @param cardType
     *            the card type
     * @param iccsn
     *            the iccsn
     * @param insertTime
     *            the insert time
     * @param certificateExpirationDate
     *            the certificate expiration date
     * @param slotId
     *            the slot id
     * @param kvnr
     *            the Krankenversichertennummer
     * @param cardHolderName
     *            the card holder name
     */
    public CardDto(String cardHandle, String displayName, CardType cardType, String iccsn, Date insertTime,
            Date certificateExpirationDate, BigInteger slotId, String kvnr, String cardHolderName) {
        this();
        this.cardHandle = cardHandle;
        this.displayName = displayName;
        this.cardType = cardType;
        this.iccsn = iccsn;
        this.insertTime = insertTime;
        this.certificateExpirationDate = certificateExpirationDate;
        this.slotId = slotId;
        this.kvnr = kvnr;
        this.cardHolderName = cardHolderName;
    }

    /**
     * Gets card handle.
     *
     * @return the card handle
     */
    public String getCardHandle() {
        return cardHandle;
    }

    /**
     * Sets card handle.
     *
     * @param cardHandle
     *            the card handle
     */
    public void setCardHandle(String cardHandle) {
        this.cardHandle = cardHandle;
    }

    /**
     * Gets card type.
     *
     * @return the card type
     */
    public CardType getCardType() {
        return cardType;
    }

    /**
     * Sets card type.
     *
     * @param cardType
     *            the card type
     */
    public void setCardType(CardType cardType) {
        this.cardType = cardType;
    }

    /**
     * Gets display name.
     *
     * @return the display name
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Sets display name.
     *
     * @param displayName
     *            the display name
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Gets iccsn.
     *
     * @return the iccsn
     */
    public String getIccsn() {
        return iccsn;
    }

    /**
     * Sets iccsn.
     *
     * @param iccsn
     *            the iccsn
     */
    public void setIccsn(String iccsn) {
        this.iccsn = iccsn;
    }

    /**
     * Gets insert time.
     *
     * @return the insert time
     */
    public Date getInsertTime() {
        return insertTime;
    }

    /**
     * Sets insert time.
     *
     * @param insertTime
     *            the insert time
     */
    public void setInsertTime(Date insertTime) {
        this.insertTime = insertTime;
    }

    /**
     * Gets certificate expiration date.
     *
     * @return the certificate expiration date
     */
    public Date getCertificateExpirationDate() {
        return certificateExpirationDate;
    }

    /**
     * Sets certificate expiration date.
     *
     * @param certificateExpirationDate
     *            the certificate expiration date
     */
    public void setCertificateExpirationDate(Date certificateExpirationDate) {
        this.certificateExpirationDate = certificateExpirationDate;
    }

    /**
     * Gets slot id.
     *
     * @return the slot id
     */
    public BigInteger getSlotId() {
        return slotId;
    }

    /**
     * Sets slot id.
     *
     * @param slotId
     *            the slot id
     */
    public void setSlotId(BigInteger slotId) {
        this.slotId = slotId;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("cardHandle", cardHandle).append("displayName", displayName)
                .append("cardType", cardType).append("iccsn", iccsn).append("insertTime", insertTime)
                .append("certificateExpirationDate", certificateExpirationDate)
                .append("cardHolderName", cardHolderName).append("slotId", slotId).append("kvnr", kvnr).toString();
    }

    /**
     * Gets Krankenversichertennummer.
     *
     * @return the Krankenversichertennummer
     */
    public String getKvnr() {
        return kvnr;
    }

    public void setKvnr(String kvnr) {
        this.kvnr = kvnr;
    }

    public String getCardHolderName() {
        return this.cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }
}
