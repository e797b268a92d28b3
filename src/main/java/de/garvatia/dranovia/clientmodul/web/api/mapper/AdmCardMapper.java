/*
 * Maps each AdmCardDto to a new AdmCard through the AdmCard constructor, keeping list order. A
 * null list throws NullPointerException.
 */
package de.garvatia.dranovia.clientmodul.web.api.mapper;

import de.garvatia.dranovia.clientmodul.core.dto.AdmCardDto;
import de.garvatia.dranovia.clientmodul.web.api.controller.dto.AdmCard;

import java.util.List;
import java.util.stream.Collectors;

public class AdmCardMapper {
    public static List<AdmCard> mapCardDTOToAdmCard(List<AdmCardDto> cards) {
        return cards.stream().map(AdmCard::new).collect(Collectors.toList());
    }
}
