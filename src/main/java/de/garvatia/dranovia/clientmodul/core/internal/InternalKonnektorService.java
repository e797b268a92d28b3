package de.garvatia.dranovia.clientmodul.core.internal;

import de.garvatia.dranovia.clientmodul.core.dto.AdmCardDto;
import de.garvatia.dranovia.clientmodul.core.dto.KonnektorContext;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Internes API für Zugriff auf Konnektoren und Karten.
 */
public interface InternalKonnektorService {

  /**
   * List konnektor contexts.
   * @return konnektor contexts
   */
  Map<Pair<KonnektorContext, String>, Boolean> getKonnektors();

  /**
   * Validates one specific konnektor
   * @param konnektorId konnektor to validate
   */
  void validateKonnektor(String konnektorId);

  /**
   * List cards of specific konnektor
   * @param konnektorId konnektor to list the cards
   * @return List of cards of Konnektor
   */
  List<AdmCardDto> listCards(String konnektorId);

  /**
   * Fetch card handle and PIN Status
   * @param cardHandle of SMC-B card
   * @param konnektorId of konnektor
   * @return SMCB card with pin status
   */
  AdmCardDto getCardPinStatus(String konnektorId, String cardHandle);
}
