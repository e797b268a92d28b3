/*
 * Declares one operation: asking a Konnektor to sign data for authentication with a card handle,
 * context and algorithm URI.
 */
package de.garvatia.dranovia.clientmodul.core.crypto.konnektor.clientservice;

import de.dranovia.ws.conn.connectorcontext.v2.ContextType;

import oasis.names.tc.dss._1_0.core.schema.Base64Signature;

public interface KonnektorAuthSignatureService {

    Base64Signature externalAuthenticate(ContextType context, String cardHandle, byte[] dataToSign, String algorithmUri, String konnektorId);
}
