/*
 * Builds one AdmKonnektor for each map key, passing three values: the key pair's KonnektorContext,
 * the Boolean mapped to that key, and the pair's String.
 */
package de.garvatia.dranovia.clientmodul.web.api.mapper;

import de.garvatia.dranovia.clientmodul.core.dto.KonnektorContext;
import de.garvatia.dranovia.clientmodul.web.api.controller.dto.AdmKonnektor;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

public class AdmKonnektorMapper {
    public static List<AdmKonnektor> mapKonnektorContextToAdmKonnektor(Map<Pair<KonnektorContext, String>, Boolean> konnektors) {
        // The output follows the map's key iteration order. Each value is fetched again with get,
        // so a key that maps to null passes a null Boolean.
        return konnektors.keySet().stream()
                .map(x ->
                        new AdmKonnektor(x.getKey(),
                                konnektors.get(x),
                                x.getValue())
                )
                .collect(Collectors.toList());
    }
}
