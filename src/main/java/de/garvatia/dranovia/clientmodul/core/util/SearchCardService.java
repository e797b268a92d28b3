/*
 * Single-method lookup contract that returns a CardDto for a username within a given
 * KonnektorContext.
 */
package de.garvatia.dranovia.clientmodul.core.util;

import de.garvatia.dranovia.clientmodul.core.dto.CardDto;
import de.garvatia.dranovia.clientmodul.core.dto.KonnektorContext;

public interface SearchCardService {

    CardDto searchCardWithTelematikIdForUsername(String username, KonnektorContext context);
}
