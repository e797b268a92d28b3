/*
 * Drives PIN verification of cards through a Konnektor's card service. Each public method obtains
 * a port client for the Konnektor id. Every path starts with getPinStatus, which sends the card
 * handle, context and the card type's PIN reference and rejects any status other than OK.
 * verifyCard uses the PIN status to decide whether to return at once, throw, or enter verifyPin,
 * which repeats VerifyPin calls while tries remain. verifyCardFromList applies verifyCard to each
 * card in order and returns the first that passes; errors reach callers as
 * KonnektorClientException with a CMErrorKey.
 */
package de.garvatia.dranovia.clientmodul.core.crypto.konnektor.clientservice;

import de.garvatia.dranovia.clientmodul.core.dto.CardDto;
import de.garvatia.dranovia.clientmodul.core.exception.CMErrorKey;
import de.garvatia.dranovia.clientmodul.core.exception.KonnektorClientException;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool.LogSeverity;
import de.dranovia.ws.conn.cardservice.v8.GetPinStatus;
import de.dranovia.ws.conn.cardservice.v8.GetPinStatusResponse;
import de.dranovia.ws.conn.cardservice.v8.PinStatusEnum;
import de.dranovia.ws.conn.cardservice.v8.VerifyPin;
import de.dranovia.ws.conn.cardservice.wsdl.v8_1.CardServicePortType;
import de.dranovia.ws.conn.cardservicecommon.v2.PinResponseType;
import de.dranovia.ws.conn.cardservicecommon.v2.PinResultEnum;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.math.BigInteger;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * the service for cards and hardware module
 */
@ApplicationScoped
public class KonnektorCardServiceImpl implements KonnektorCardService {

    private static final String RESPONSE_STATUS_OK = "OK";
    private static final Logger LOG = LoggerFactory.getLogger(KonnektorCardServiceImpl.class);

    @Inject
    private MultiKonnektorClientProducer multiKonnektorClientProducerService;

    @Override
    public void verifyCard(ContextType contextType, CardDto availableCard, String konnektorId) {
        CardServicePortType cardClient = multiKonnektorClientProducerService.produceCardServiceClient(konnektorId);
        GetPinStatusResponse getPinStatusResponse = getPinStatus(contextType, availableCard, cardClient);
        // VERIFIED and DISABLED both mean nothing is left to do, so no VerifyPin request is sent.
        if (getPinStatusResponse.getPinStatus() == PinStatusEnum.VERIFIED || getPinStatusResponse.getPinStatus() == PinStatusEnum.DISABLED) {
            LogTool.logOperation(LogSeverity.INFO, "Der Pin der Karte ist bereits verifiziert");
            return;
        }
        String pinType = availableCard.getCardType().getPinReference();
        // TRANSPORT_PIN gets its own error key, KONNEKTOR_CARD_CHANGE_TRANSPORT_PIN, and no
        // verification is attempted.
        if (getPinStatusResponse.getPinStatus() == PinStatusEnum.TRANSPORT_PIN) {
            LogTool.logOperation(LogSeverity.ERROR, "Der Pin {} der Karte ist noch transportgeschützt", pinType);
            throw new KonnektorClientException(CMErrorKey.KONNEKTOR_CARD_CHANGE_TRANSPORT_PIN, "Der Pin der Karte ist noch Transportgeschützt");
        }
        // A response without leftTries is treated as having 3 tries left; this value also bounds
        // the retry loop in verifyPin.
        BigInteger leftTries = getPinStatusResponse.getLeftTries() != null ? getPinStatusResponse.getLeftTries() : BigInteger.valueOf(3);
        // Any status other than VERIFIABLE, or zero or fewer tries, stops here. Example:
        // VERIFIABLE with leftTries 0 gives ZERO.compareTo(0) = 0, which is >= 0, so
        // NOT_VERIFIABLE is thrown; with leftTries 2 the comparison is -1 and verification
        // proceeds.
        if (getPinStatusResponse.getPinStatus() != PinStatusEnum.VERIFIABLE || BigInteger.ZERO.compareTo(leftTries) >= 0) {
            LogTool.logOperation(LogSeverity.INFO, "Der Pin {} der Karte kann nicht verifiziert werden", pinType);
            throw new KonnektorClientException(CMErrorKey.KONNEKTOR_CARD_NOT_VERIFIABLE, "Pin kann nicht verifiziert werden");
        }
        boolean pinSuccessfulVerified = verifyPin(contextType, availableCard, leftTries, cardClient);
        // False means either the tries ran out on rejections or the terminal gave a result other
        // than OK or REJECTED; both are reported as a blocked card.
        if (!pinSuccessfulVerified) {
            LogTool.logOperation(LogSeverity.INFO, "Der Pin {} der Karte konnte nicht erfolgreich verifiziert werden", pinType);
            throw new KonnektorClientException(CMErrorKey.KONNEKTOR_CARD_BLOCKED, "Karte ist blockiert");
        }
        LogTool.logOperation(LogSeverity.INFO, "Der Pin {} der Karte wurde erfolgreich verifiziert", pinType);
    }

    @Override
    public boolean isVerified(ContextType contextType, CardDto availableCard, String konnektorId) {
        // Only VERIFIED counts here, so a DISABLED PIN, which verifyCard accepts as already done,
        // yields false.
        PinStatusEnum pinStatusEnum = retrievePinStatus(contextType, availableCard, konnektorId);
        return pinStatusEnum == PinStatusEnum.VERIFIED;
    }

    @Override
    public PinStatusEnum retrievePinStatus(ContextType contextType, CardDto availableCard, String konnektorId) {
        CardServicePortType cardClient = multiKonnektorClientProducerService.produceCardServiceClient(konnektorId);
        return getPinStatus(contextType, availableCard, cardClient).getPinStatus();
    }

    @Override
    public CardDto verifyCardFromList(ContextType contextType, List<CardDto> cards, String konnektorId) {
        // Cards are tried in list order. An empty list goes straight to the final exception, and
        // only KonnektorClientException is caught, so any other exception ends the loop.
        for (var card : cards) {
            try {
                verifyCard(contextType, card, konnektorId);
                // Stops at the first card that verifies; later cards are not queried at all.
                return card;
            } catch (KonnektorClientException e) {
                LOG.debug("Failed to verify card {} because {}", card, e.getCmErrorKey());
                LogTool.logOperation(LogSeverity.ERROR, "Karte konnte nicht verifiziert werden: {}", e.getCmErrorKey().name());
            }
        }

        LOG.error("No card from the Konnektor could be verified");
        LogTool.logOperation(LogSeverity.ERROR, "Es konnte keine Karte am Konnektor verifiziert werden");
        // Thrown when the list is empty or every card failed with a KonnektorClientException.
        throw new KonnektorClientException(CMErrorKey.KONNEKTOR_NO_CARDS_VERIFIABLE, "Es konnte keine Karte am Konnektor verifiziert werden");
    }

    private GetPinStatusResponse getPinStatus(ContextType contextType, CardDto availableCard, CardServicePortType cardClient) {
        GetPinStatus getPinStatusRequest = new GetPinStatus();
        getPinStatusRequest.setCardHandle(availableCard.getCardHandle());
        getPinStatusRequest.setContext(contextType);
        // The PIN reference of the card's type selects which PIN on the card is queried.
        getPinStatusRequest.setPinTyp(availableCard.getCardType().getPinReference());

        GetPinStatusResponse getPinStatusResponse;
        try {
            getPinStatusResponse = cardClient.getPinStatus(getPinStatusRequest);
        } catch (Exception exception) {
            LOG.error("Konnektor call getPinStatus failed", exception);
            LogTool.logOperation(LogSeverity.ERROR, "Der Pin Status der Karte konnte am Konnektor nicht abgefragt werden: {}", exception.getMessage());
            // Any exception from the remote call becomes KONNEKTOR_OPERATION_FAILED carrying only
            // the original message.
            throw new KonnektorClientException(CMErrorKey.KONNEKTOR_OPERATION_FAILED, exception.getMessage());
        }

        LOG.debug("Konnektor call getPinStatus result: status={}, leftTries={}", getPinStatusResponse.getPinStatus(), getPinStatusResponse.getLeftTries());
        // The response is used only if its status result is exactly OK; otherwise
        // KONNEKTOR_OPERATION_FAILED is thrown with the received result in the message.
        if (!RESPONSE_STATUS_OK.equals(getPinStatusResponse.getStatus().getResult())) {
            LOG.error("Konnektor call getPinStatus returned an error");
            LogTool.logOperation(LogSeverity.ERROR, "Die Pin Status Abfrage am Konnektor war nicht erfolgreich ({})", getPinStatusResponse.getStatus().getResult());
            throw new KonnektorClientException(CMErrorKey.KONNEKTOR_OPERATION_FAILED, "Pin Status " + getPinStatusResponse.getStatus().getResult());
        }

        return getPinStatusResponse;
    }

    private boolean verifyPin(ContextType contextType, CardDto availableCard, BigInteger leftTries, CardServicePortType cardClient) {
        VerifyPin verifyPinRequest = new VerifyPin();
        verifyPinRequest.setCardHandle(availableCard.getCardHandle());
        verifyPinRequest.setContext(contextType);
        // The same request object is sent unchanged on every attempt of the loop below.
        verifyPinRequest.setPinTyp(availableCard.getCardType().getPinReference());

        // Loops while leftTries > 0 and counts down only on REJECTED. Example: leftTries 3 with
        // responses REJECTED, REJECTED, OK makes three calls and returns true; three REJECTED
        // responses make three calls, reach 0 and return false.
        while (BigInteger.ZERO.compareTo(leftTries) < 0) {
            PinResponseType verifyPinResponse = callVerifyPin(verifyPinRequest, cardClient);

            if (verifyPinResponse.getPinResult() == PinResultEnum.OK) {
                return true;
            }
            // Any result other than OK and REJECTED, including null, returns false at once without
            // using the remaining tries.
            if (verifyPinResponse.getPinResult() != PinResultEnum.REJECTED) {
                return false;
            }

            // BigInteger is immutable, so this rebinds the local parameter and the caller's value
            // stays unchanged.
            leftTries = leftTries.subtract(BigInteger.ONE);
        }
        return false;
    }

    private PinResponseType callVerifyPin(VerifyPin verifyPinRequest, CardServicePortType cardClient) {
        PinResponseType verifyPinResponse;
        try {
            verifyPinResponse = cardClient.verifyPin(verifyPinRequest);
        } catch (Exception exception) {
            LOG.error("Konnektor call verifyPin failed", exception);
            LogTool.logOperation(LogSeverity.ERROR, "Die Pin Abfrage am Kartenterminal konnte nicht angestoßen werden ({})", exception.getMessage());
            throw new KonnektorClientException(CMErrorKey.KONNEKTOR_OPERATION_FAILED, exception.getMessage());
        }

        LOG.debug("Konnektor call verifyPin result: {}", verifyPinResponse.getStatus().getResult());
        // A non-OK status throws KONNEKTOR_CARD_NOT_VERIFIED, which leaves the retry loop instead
        // of counting as a rejected attempt.
        if (!RESPONSE_STATUS_OK.equals(verifyPinResponse.getStatus().getResult())) {
            LOG.error("Konnektor call verifyPin returned an error");
            LogTool.logOperation(LogSeverity.ERROR, "Pin {} konnte nicht verifiziert werden", verifyPinRequest.getPinTyp());
            throw new KonnektorClientException(CMErrorKey.KONNEKTOR_CARD_NOT_VERIFIED, "Pin konnte nicht verifiziert werden: " + verifyPinResponse.getStatus().getResult());
        }
        return verifyPinResponse;
    }
}
