/*
 * Extends a card record with a PIN status. All card fields are either copied from an existing
 * CardDto or passed in directly. The status can be changed after construction through
 * setPinStatus.
 */
package de.garvatia.dranovia.clientmodul.core.dto;

import java.math.BigInteger;
import java.util.Date;

public class AdmCardDto extends CardDto {

    private CardPinStatus status;

    /**
     * Copies all nine CardDto fields one by one; the status starts as UNKNOWN because none is
     * given.
     */
    public AdmCardDto(CardDto card) {
        super(card.getCardHandle(), card.getDisplayName(), card.getCardType(), card.getIccsn(), card.getInsertTime(),
                card.getCertificateExpirationDate(), card.getSlotId(), card.getKvnr(), card.getCardHolderName());
        this.status = CardPinStatus.UNKNOWN;
    }

    public AdmCardDto(CardDto card, CardPinStatus status) {
        super(card.getCardHandle(), card.getDisplayName(), card.getCardType(), card.getIccsn(), card.getInsertTime(),
                card.getCertificateExpirationDate(), card.getSlotId(), card.getKvnr(), card.getCardHolderName());
        this.status = status;
    }

    public AdmCardDto(String cardHandle, String displayName, CardType type, String iccsn, Date insertTime,
            Date expirationDate, CardPinStatus status, BigInteger slotId, String kvnr, String cardHolderName) {
        super(cardHandle, displayName, type, iccsn, insertTime, expirationDate, slotId, kvnr, cardHolderName);
        this.status = status;
    }

    public CardPinStatus getStatus() {
        return status;
    }

    /**
     * The status is the only field this subclass adds, and the only one it changes after
     * construction.
     */
    public void setPinStatus(CardPinStatus status) {
        this.status = status;
    }
}
