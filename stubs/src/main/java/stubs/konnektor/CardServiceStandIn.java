// CardService of the Konnektor stand-in (GetPinStatus, VerifyPin): keeps the PIN state of each test
// card. VerifyPin stands for the PIN entry at the card terminal and verifies the PIN.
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

    /** No PIN entry fails here, so all tries are left. */
    private static final BigInteger LEFT_TRIES = BigInteger.valueOf(3);

    private final StandInCards cards;

    CardServiceStandIn(StandInCards cards) {
        this.cards = cards;
    }

    @Override
    public GetPinStatusResponse getPinStatus(GetPinStatus parameter) throws FaultMessage {
        StandInCards.Card card = cards.card(parameter.getCardHandle(), FaultMessage::new);
        GetPinStatusResponse response = new GetPinStatusResponse();
        response.setStatus(KonnektorSoap.ok());
        // Only VERIFIED or VERIFIABLE is ever reported here. A real Konnektor can also report a
        // blocked PIN, a transport PIN or an empty PIN.
        response.setPinStatus(card.pinVerified ? PinStatusEnum.VERIFIED : PinStatusEnum.VERIFIABLE);
        response.setLeftTries(LEFT_TRIES);
        return response;
    }

    @Override
    public PinResponseType verifyPin(VerifyPin parameter) throws FaultMessage {
        StandInCards.Card card = cards.card(parameter.getCardHandle(), FaultMessage::new);
        card.pinVerified = true;
        PinResponseType response = new PinResponseType();
        response.setStatus(KonnektorSoap.ok());
        response.setPinResult(PinResultEnum.OK);
        response.setLeftTries(LEFT_TRIES);
        return response;
    }
}
