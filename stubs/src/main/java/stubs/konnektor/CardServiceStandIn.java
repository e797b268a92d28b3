// CardService of the Konnektor stand-in (GetPinStatus, VerifyPin): keeps the PIN state of each test
// card. VerifyPin stands for the PIN entry at the card terminal and succeeds unless the PIN is
// blocked or still a transport PIN.
package stubs.konnektor;

import de.dranovia.ws.conn.cardservice.v8.GetPinStatus;
import de.dranovia.ws.conn.cardservice.v8.GetPinStatusResponse;
import de.dranovia.ws.conn.cardservice.v8.PinStatusEnum;
import de.dranovia.ws.conn.cardservice.v8.VerifyPin;
import de.dranovia.ws.conn.cardservice.wsdl.v8_1.CardServicePortType;
import de.dranovia.ws.conn.cardservice.wsdl.v8_1.FaultMessage;
import de.dranovia.ws.conn.cardservicecommon.v2.PinResponseType;
import de.dranovia.ws.conn.cardservicecommon.v2.PinResultEnum;

import jakarta.jws.WebService;

import java.math.BigInteger;

@WebService(endpointInterface = "de.dranovia.ws.conn.cardservice.wsdl.v8_1.CardServicePortType",
        serviceName = "CardService", targetNamespace = "http://ws.dranovia.de/conn/CardService/WSDL/v8.1")
public class CardServiceStandIn implements CardServicePortType {

    private final StandInCards cards;

    CardServiceStandIn(StandInCards cards) {
        this.cards = cards;
    }

    @Override
    public GetPinStatusResponse getPinStatus(GetPinStatus parameter) throws FaultMessage {
        StandInCards.Card card = card(parameter.getCardHandle());
        GetPinStatusResponse response = new GetPinStatusResponse();
        response.setStatus(KonnektorSoap.ok());
        synchronized (card) {
            response.setPinStatus(PinStatusEnum.valueOf(card.pinStatus));
            response.setLeftTries(BigInteger.valueOf(card.leftTries));
        }
        return response;
    }

    @Override
    public PinResponseType verifyPin(VerifyPin parameter) throws FaultMessage {
        StandInCards.Card card = card(parameter.getCardHandle());
        PinResponseType response = new PinResponseType();
        response.setStatus(KonnektorSoap.ok());
        synchronized (card) {
            switch (card.pinStatus) {
                case "BLOCKED" -> response.setPinResult(PinResultEnum.WASBLOCKED);
                case "TRANSPORT_PIN", "EMPTY_PIN" -> response.setPinResult(PinResultEnum.TRANSPORT_PIN);
                default -> {
                    card.pinStatus = "VERIFIED";
                    card.leftTries = 3;
                    response.setPinResult(PinResultEnum.OK);
                }
            }
            response.setLeftTries(BigInteger.valueOf(card.leftTries));
        }
        return response;
    }

    private StandInCards.Card card(String cardHandle) throws FaultMessage {
        return cards.byHandle(cardHandle).orElseThrow(() -> new FaultMessage("Ungültiges Kartenhandle",
                KonnektorSoap.errorInfo(4101, "Kartenhandle ungültig: " + cardHandle)));
    }
}
