package de.garvatia.dranovia.clientmodul.core.crypto.konnektor.clientservice;

import de.garvatia.dranovia.clientmodul.core.dto.CardDto;
import de.garvatia.dranovia.clientmodul.core.dto.CardType;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;

import java.util.List;
import java.util.Optional;

/**
 * Card queries against one Konnektor, chosen by the id passed as the last argument of each method.
 * The context type identifies Mandant, workplace, user and client system for the request.
 */
public interface KonnektorEventService {
    
    /**
     * Sucht im Konnektor verfuegbare SMC-B Karten und gibt die erste verifizierte Karte zurueck
     *
     * @param contextType Mandant, Arbeitsplatz, Nutzer und ClientSystem
     *
     * @return Information zu einer verifizierten SMC-B Karte am Konnektor oder ein leerer Result, falls keine Karte gefunden wurde
     */
    Optional<CardDto> retrieveFirstVerifiedSmcbCard(final ContextType contextType, String konnektorId);

    /**
     * Sucht im Konnektor verfuegbare Karten anhand von kartetyp
     *
     * @param contextType Mandant, Arbeitsplatz, Nutzer und ClientSystem
     * @param cardType    Kartentyp, nach dem gesucht wird
     * @return Liste der im Konnektor gefundenen Karten
     */
    List<CardDto> listCards(final ContextType contextType, final CardType cardType, String konnektorId);

    /**
     * Sucht im Konnektor verfuegbare Karte auf exakten Kartenhandle-Match.
     * Liefert keine Verifikationsinformation.
     *
     * @param contextType Mandant, Arbeitsplatz, Nutzer und ClientSystem
     * @param cardHandle    Kartenhandle der Karte, nach der gesucht wird
     * @return Karteninformation oder Optional.empty bei keinem Treffer im Konnektor
     */
    Optional<CardDto> getCard(final ContextType contextType, final String cardHandle, String konnektorId);
}
