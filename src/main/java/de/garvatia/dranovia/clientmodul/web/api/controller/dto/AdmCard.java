/*
 * Holds card data for the admin API and cannot change after construction, since every field is
 * final and has no setter. It is built either from eight explicit values or from the core
 * AdmCardDto. The two Date fields keep the references they were given, so the Date objects are
 * shared with whoever passed them in.
 */
package de.garvatia.dranovia.clientmodul.web.api.controller.dto;

import de.garvatia.dranovia.clientmodul.core.dto.AdmCardDto;
import de.garvatia.dranovia.clientmodul.core.dto.CardPinStatus;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

/**
 * POJO that represents a Card.
 */
@Schema(name = "AdmCard", description = "POJO that represents a Card.")
public class AdmCard {

    private final String cardHandle;
    private final String displayName;
    /**
     * Stored as text; the copy constructor fills it with name() of the core card type.
     */
    private final String cardType;
    private final String iccsn;
    private final CardPinStatus status;
    private final Date insertTime;
    private final Date certificateExpirationDate;
    /**
     * Stored as text; the copy constructor converts the core slot id with toString().
     */
    private final String slotId;

    /**
     * Parameter order differs from field order: status comes after the two dates and before
     * slotId, so positional callers must follow this order.
     */
    public AdmCard(String cardHandle, String displayName, String cardType, String iccsn, Date insertTime, Date certificateExpirationDate, CardPinStatus status, String slotId) {
        this.cardHandle = cardHandle;
        this.displayName = displayName;
        this.cardType = cardType;
        this.iccsn = iccsn;
        this.insertTime = insertTime;
        this.certificateExpirationDate = certificateExpirationDate;
        this.status = status;
        this.slotId = slotId;
    }

    public AdmCard(AdmCardDto cardDto) {
        // getCardType() and getSlotId() are dereferenced, so a null in either throws
        // NullPointerException; all other values, including null, pass through unchanged.
        this(cardDto.getCardHandle(),
                cardDto.getDisplayName(),
                cardDto.getCardType().name(),
                cardDto.getIccsn(),
                cardDto.getInsertTime(),
                cardDto.getCertificateExpirationDate(),
                cardDto.getStatus(),
                cardDto.getSlotId().toString());
    }

    public CardPinStatus getStatus() {
        return status;
    }

    public String getIccsn() {
        return iccsn;
    }

    public String getCardType() {
        return cardType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getCardHandle() {
        return cardHandle;
    }

    public Date getCertificateExpirationDate() {
        return certificateExpirationDate;
    }

    public Date getInsertTime() {
        return insertTime;
    }

    public String getSlotId() {
        return slotId;
    }

}
