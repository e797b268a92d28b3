/*
 * Declares two Konnektor operations: signing message bytes with a card, and checking a document,
 * which yields a verification report.
 */
package de.garvatia.dranovia.clientmodul.core.crypto.konnektor.clientservice;

import de.garvatia.dranovia.clientmodul.core.dto.CardDto;
import de.garvatia.dranovia.clientmodul.core.dto.KonnektorContext;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;

import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.VerificationReportType;

public interface KonnektorSignatureService {

    byte [] signDocument (final byte[] message, final byte[] recipientEmails, final ContextType contextType, final CardDto card, KonnektorContext konnektorContext);

    /**
     * Unlike signDocument, it takes no card.
     */
    VerificationReportType verifyDocument(final byte[] document, final ContextType contextType, final KonnektorContext konnektorContext);

}
