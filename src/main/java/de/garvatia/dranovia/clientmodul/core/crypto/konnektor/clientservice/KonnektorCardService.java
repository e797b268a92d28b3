/*
 * Declares the card PIN operations against a Konnektor: verify one card, ask whether its PIN is
 * verified, read the raw PIN status, and verify the first card of a list that succeeds.
 */
package de.garvatia.dranovia.clientmodul.core.crypto.konnektor.clientservice;

import de.garvatia.dranovia.clientmodul.core.dto.CardDto;
import de.dranovia.ws.conn.cardservice.v8.PinStatusEnum;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;

import java.util.List;

public interface KonnektorCardService {

    void verifyCard(ContextType contextType, CardDto availableCard, String konnektorId);

    boolean isVerified(ContextType contextType, CardDto availableCard, String konnektorId);

    PinStatusEnum retrievePinStatus(ContextType contextType, CardDto availableCard, String konnektorId);

    CardDto verifyCardFromList(ContextType contextType, List<CardDto> cards, String konnektorId);
}
