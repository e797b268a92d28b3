// EventService of the Konnektor stand-in (GetCards): lists the inserted test SMC-B cards.
package stubs.konnektor;

import de.dranovia.ws.conn.cardservice.v8.CardInfoType;
import de.dranovia.ws.conn.cardservice.v8.Cards;
import de.dranovia.ws.conn.cardservicecommon.v2.CardTypeType;
import de.dranovia.ws.conn.eventservice.v7.GetCards;
import de.dranovia.ws.conn.eventservice.v7.GetCardsResponse;
import de.dranovia.ws.conn.eventservice.wsdl.v7_2.EventServicePortType;

import jakarta.jws.WebService;

import java.math.BigInteger;

/**
 * Builds the GetCards answer from the shared StandInCards: when no card type or SMC-B is asked, it
 * lists every card as an SMC-B; for any other type it returns an empty list with status OK.
 */
@WebService(endpointInterface = "de.dranovia.ws.conn.eventservice.wsdl.v7_2.EventServicePortType",
        serviceName = "EventService", targetNamespace = "http://ws.dranovia.de/conn/EventService/WSDL/v7.2")
public class EventServiceStandIn implements EventServicePortType {

    private final StandInCards cards;

    EventServiceStandIn(StandInCards cards) {
        this.cards = cards;
    }

    /** All inserted cards, or those of the requested card type (the stand-in holds SMC-B cards only). */
    @Override
    public GetCardsResponse getCards(GetCards parameter) {
        Cards list = new Cards();
        if (parameter.getCardType() == null || parameter.getCardType() == CardTypeType.SMC_B) {
            for (StandInCards.Card card : cards.all()) {
                CardInfoType info = new CardInfoType();
                info.setCardHandle(card.cardHandle);
                info.setCardType(CardTypeType.SMC_B);
                info.setIccsn(card.iccsn);
                info.setCtId("CT-STANDIN-1");
                info.setSlotId(BigInteger.valueOf(card.slot));
                info.setInsertTime(KonnektorSoap.xmlTime(card.insertTime));
                info.setCardHolderName(card.holderName);
                info.setCertificateExpirationDate(KonnektorSoap.xmlDate(card.key("C.AUT", "ECC").certificate().getNotAfter()));
                list.getCard().add(info);
            }
        }
        GetCardsResponse response = new GetCardsResponse();
        response.setStatus(KonnektorSoap.ok());
        response.setCards(list);
        return response;
    }
}
