/*
 * Answers administrative queries about the configured Konnektors by combining configuration
 * lookups with live Konnektor calls. getKonnektors builds an ordered overview from configuration
 * alone. validateKonnektor asks KonnektorStatusService whether a Konnektor is accessible and
 * compatible, and turns every negative outcome into a KonnektorClientException. listCards and
 * getCardPinStatus first resolve the KonnektorContext for an id, then ask KonnektorService for
 * SMC-B cards or a single card and pair each with its PIN status.
 */
package de.garvatia.dranovia.clientmodul.core.internal;

import de.garvatia.dranovia.clientmodul.core.config.CmConfigService;
import de.garvatia.dranovia.clientmodul.core.config.KonnektorConfigurationService;
import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.KonnektorService;
import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.KonnektorStatusService;
import de.garvatia.dranovia.clientmodul.core.dto.AdmCardDto;
import de.garvatia.dranovia.clientmodul.core.dto.CardDto;
import de.garvatia.dranovia.clientmodul.core.dto.CardType;
import de.garvatia.dranovia.clientmodul.core.dto.KonnektorContext;
import de.garvatia.dranovia.clientmodul.core.exception.CMErrorKey;
import de.garvatia.dranovia.clientmodul.core.exception.KonnektorClientException;
import de.garvatia.dranovia.clientmodul.core.exception.KonnektorConnectionException;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Internal access to the configured Konnektors and their SMC-B cards, by Konnektor id.
 */
@ApplicationScoped
public class InternalKonnektorServiceImpl implements InternalKonnektorService {

    @Inject
    private CmConfigService cmConfigService;
    @Inject
    private KonnektorConfigurationService konnektorConfigurationService;
    @Inject
    private KonnektorStatusService konnektorStatusService;
    @Inject
    private KonnektorService konnektorService;

    @Override
    public Map<Pair<KonnektorContext, String>, Boolean> getKonnektors() {
        String standardKonnektorId = cmConfigService.getStandardKonnektorId();
        Map<Pair<KonnektorContext, String>, Boolean> konnektors = new LinkedHashMap<>();
        // The ids are sorted so that the LinkedHashMap keeps alphabetical order. Each key pairs
        // the context with the host, and each value marks the standard Konnektor. For example, ids
        // "b" and "a" with standard "a" give the entries a→true, then b→false.
        for (String konnektorId : cmConfigService.getKonnektorIds().stream().sorted().toList()) {
            URI uri = konnektorConfigurationService.getKonnektorUri(konnektorId);
            // A Konnektor without a configured URI gets a null host instead of causing a failure.
            konnektors.put(Pair.of(konnektorConfigurationService.getKonnektorContext(konnektorId), uri == null ? null : uri.getHost()),
                    konnektorId.equals(standardKonnektorId));
        }
        return konnektors;
    }

    @Override
    public void validateKonnektor(String konnektorId) {
        try {
            // Because of &&, isCompatible is only asked once isAccessible has returned true.
            if (konnektorStatusService.isAccessible(konnektorId) && konnektorStatusService.isCompatible(konnektorId)) {
                return;
            }
        } catch (KonnektorConnectionException e) {
            // A connection failure keeps its own message. Both failure paths share the error key
            // KONNEKTOR_INACCESSIBLE.
            throw new KonnektorClientException(CMErrorKey.KONNEKTOR_INACCESSIBLE, e.getMessage());
        }
        throw new KonnektorClientException(CMErrorKey.KONNEKTOR_INACCESSIBLE, "Der Konnektor " + konnektorId + " kann nicht benutzt werden");
    }

    @Override
    public List<AdmCardDto> listCards(String konnektorId) {
        KonnektorContext context = konnektorConfigurationService.getKonnektorContext(konnektorId);
        // The PIN status is requested once per card, so the number of Konnektor calls grows with
        // the number of SMC-B cards.
        return konnektorService.listCards(context, CardType.SMC_B).stream()
                .map(card -> new AdmCardDto(card, konnektorService.retrievePinStatus(context, card)))
                .collect(Collectors.toList());
    }

    @Override
    public AdmCardDto getCardPinStatus(String konnektorId, String cardHandle) {
        KonnektorContext context = konnektorConfigurationService.getKonnektorContext(konnektorId);
        // An unknown handle raises KONNEKTOR_NO_CARD_FOUND rather than returning an empty result.
        CardDto card = konnektorService.getCard(context, cardHandle)
                .orElseThrow(() -> new KonnektorClientException(CMErrorKey.KONNEKTOR_NO_CARD_FOUND, "Karte " + cardHandle + " nicht gefunden"));
        return new AdmCardDto(card, konnektorService.retrievePinStatus(context, card));
    }
}
