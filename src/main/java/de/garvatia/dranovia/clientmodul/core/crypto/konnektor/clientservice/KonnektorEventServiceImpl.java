/*
 * Reads the cards a Konnektor reports through its event service and turns each card entry into a
 * CardDto. Both lookup methods send a GetCards request limited to the caller's mandant and let
 * invokeGetCardsOnKonnektor turn call failures and non-OK statuses into KonnektorClientException.
 * listCards asks for one card type. getCard asks for every type and keeps the first entry with the
 * exact handle. retrieveFirstVerifiedSmcbCard builds on listCards and asks the card service, card
 * by card, whether a card is verified.
 */
package de.garvatia.dranovia.clientmodul.core.crypto.konnektor.clientservice;

import de.garvatia.dranovia.clientmodul.core.dto.CardDto;
import de.garvatia.dranovia.clientmodul.core.dto.CardType;
import de.garvatia.dranovia.clientmodul.core.exception.CMErrorKey;
import de.garvatia.dranovia.clientmodul.core.exception.KonnektorClientException;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;
import de.dranovia.ws.conn.cardservicecommon.v2.CardTypeType;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;
import de.dranovia.ws.conn.eventservice.v7.GetCards;
import de.dranovia.ws.conn.eventservice.v7.GetCardsResponse;
import de.dranovia.ws.conn.eventservice.wsdl.v7_2.EventServicePortType;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class KonnektorEventServiceImpl implements KonnektorEventService {

    // Typ der Karte, nach dem gesucht wird
    private static final CardType REQUEST_CARD_TYPE = CardType.SMC_B;

    // Nach Karten in einem anderem Mandanten wird nicht gesucht
    private static final boolean REQUEST_MANDANT_WIDE = false;

    /**
     * Status result that invokeGetCardsOnKonnektor accepts; any other value throws.
     */
    private static final String RESPONSE_STATUS_OK = "OK";

    private static final Logger LOG = LoggerFactory.getLogger(KonnektorEventServiceImpl.class);

    /**
     * Gives an event port for the Konnektor named by konnektorId, fetched again on each request.
     */
    @Inject
    private MultiKonnektorClientProducer multiKonnektorClientProducerService;

    /**
     * Used only to ask, card by card, whether a card counts as verified.
     */
    @Inject
    private KonnektorCardService konnektorCardService;

    /**
     * Checks the cards in the order the Konnektor returns them and returns the first verified one.
     * Errors from listCards itself propagate, while a KonnektorClientException during one card's
     * check only skips that card; other exceptions propagate.
     */
    @Override
    public Optional<CardDto> retrieveFirstVerifiedSmcbCard(final ContextType contextType, String konnektorId) {

        final List<CardDto> cards = listCards(contextType, REQUEST_CARD_TYPE, konnektorId);

        for (final CardDto card : cards) {
            try {
                if (konnektorCardService.isVerified(contextType, card, konnektorId)) {
                    return Optional.of(card);
                }
            } catch (KonnektorClientException e) {
                LOG.debug("Failed to check verification status of card {} because {}", card, e.getCmErrorKey());
            }
        }

        // Reached when there are no cards, when no card is verified, or when every check failed.
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Es liegt keine verifizierte Karte mit dem angegebenen Kontext am Konnektor vor");

        return Optional.empty();
    }

    /**
     * Maps each returned entry to a CardDto in response order; an empty card list gives an empty
     * result.
     */
    @Override
    public List<CardDto> listCards(final ContextType contextType, final CardType cardType, String konnektorId) {

        final GetCards getCardsRequest = new GetCards();
        getCardsRequest.setContext(contextType);
        // The card type is mapped before any Konnektor call, so a type other than HBA or SMC_B
        // fails with IllegalArgumentException without contacting the Konnektor.
        getCardsRequest.setCardType(mapCardType(cardType));
        getCardsRequest.setMandantWide(REQUEST_MANDANT_WIDE);

        final EventServicePortType eventClient = multiKonnektorClientProducerService.produceEventServiceClient(konnektorId);

        final GetCardsResponse getCardsResponse = invokeGetCardsOnKonnektor(getCardsRequest, eventClient);

        // Each DTO gets the requested cardType instead of the type in the entry; absent insert
        // time or expiry date become null dates.
        return getCardsResponse.getCards().getCard().stream()
                .map(cardInfo ->
                        new CardDto(
                                cardInfo.getCardHandle(),
                                cardInfo.getCardHolderName(),
                                cardType,
                                cardInfo.getIccsn(),
                                cardInfo.getInsertTime() == null ? null : cardInfo.getInsertTime().toGregorianCalendar().getTime(),
                                cardInfo.getCertificateExpirationDate() ==
                                        null ? null : cardInfo.getCertificateExpirationDate().toGregorianCalendar().getTime(),
                                cardInfo.getSlotId() == null ? null : cardInfo.getSlotId(),
                                cardInfo.getKvnr() == null ? null : cardInfo.getKvnr(),
                                cardInfo.getCardHolderName() == null ? null : cardInfo.getCardHolderName()
                        )
                )
                .collect(Collectors.toList());
    }

    /**
     * Fetches every card in the mandant and returns the first entry whose handle equals
     * cardHandle. If handles repeat, later entries are ignored; no match gives an empty Optional.
     */
    @Override
    public Optional<CardDto> getCard(final ContextType contextType, final String cardHandle, String konnektorId) {
        LOG.debug("get card with handle {}", cardHandle);

        final GetCards getCardsRequest = new GetCards();
        getCardsRequest.setContext(contextType);
        // No card type is set, so the request is not limited to one card type.
        getCardsRequest.setMandantWide(REQUEST_MANDANT_WIDE);

        final EventServicePortType eventClient = multiKonnektorClientProducerService.produceEventServiceClient(konnektorId);

        final GetCardsResponse getCardsResponse = invokeGetCardsOnKonnektor(getCardsRequest, eventClient);

        return getCardsResponse.getCards().getCard().stream()
                .filter(cardInfo -> cardHandle.equals(cardInfo.getCardHandle()))
                .map(cardInfo ->
                        new CardDto(
                                cardInfo.getCardHandle(),
                                cardInfo.getCardHolderName(),
                                mapCardTypeType(cardInfo.getCardType()),
                                cardInfo.getIccsn(),
                                cardInfo.getInsertTime() == null ? null : cardInfo.getInsertTime().toGregorianCalendar().getTime(),
                                cardInfo.getCertificateExpirationDate() ==
                                        null ? null : cardInfo.getCertificateExpirationDate().toGregorianCalendar().getTime(),
                                cardInfo.getSlotId() == null ? null : cardInfo.getSlotId(),
                                cardInfo.getKvnr() == null ? null : cardInfo.getKvnr(),
                                cardInfo.getCardHolderName() == null ? null : cardInfo.getCardHolderName()
                        )
                )
                .findFirst();
    }

    /**
     * Returns the response only when the call succeeded and its status is OK. Both failure paths
     * write to the class log and to LogTool, then throw KONNEKTOR_OPERATION_FAILED.
     */
    private GetCardsResponse invokeGetCardsOnKonnektor(final GetCards getCardsRequest, final EventServicePortType eventClient) {
        GetCardsResponse getCardsResponse;

        try {
            getCardsResponse = eventClient.getCards(getCardsRequest);
        } catch (Exception exception) {
            LOG.error("Konnektor call getCards failed", exception);
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Abrufen der Karten am Konnektor fehlgeschlagen: {}", exception.getMessage());
            throw new KonnektorClientException(CMErrorKey.KONNEKTOR_OPERATION_FAILED, exception.getMessage());
        }

        LOG.debug("Konnektor call getCards result: {}", getCardsResponse.getStatus().getResult());

        // Example: a status result of Warning throws with the message "Konnektorfehler Warning".
        if (!RESPONSE_STATUS_OK.equals(getCardsResponse.getStatus().getResult())) {
            LOG.error("Konnektor call getCards returned an error");
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Abrufen der Karten am Konnektor ergab eine negative Antwort: {}", getCardsResponse.getStatus().getResult());
            throw new KonnektorClientException(
                    CMErrorKey.KONNEKTOR_OPERATION_FAILED, 
                    "Konnektorfehler " + getCardsResponse.getStatus().getResult()
            );
        }
        return getCardsResponse;
    }

    /**
     * Turns the module card type into the Konnektor type for the request; only HBA and SMC_B are
     * mapped.
     */
    private CardTypeType mapCardType(CardType cardType) {
        switch (cardType) {
            case HBA:
                return CardTypeType.HBA;
            case SMC_B:
                return CardTypeType.SMC_B;
            default: 
                throw new IllegalArgumentException("Invalid card type");
        }
    }

    /**
     * The reverse of mapCardType for types read from a card entry, again limited to HBA and SMC_B.
     */
    private CardType mapCardTypeType(CardTypeType cardType) { 
        switch (cardType) {
            case HBA:
                return CardType.HBA;
            case SMC_B:
                return CardType.SMC_B;
            default: 
                throw new IllegalArgumentException("Invalid card type");
        }
    }
}
