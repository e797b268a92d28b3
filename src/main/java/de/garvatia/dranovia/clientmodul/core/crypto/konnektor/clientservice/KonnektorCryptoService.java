package de.garvatia.dranovia.clientmodul.core.crypto.konnektor.clientservice;

import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.EncryptionResult;
import de.garvatia.dranovia.clientmodul.core.dto.CardDto;
import de.garvatia.dranovia.clientmodul.core.dto.IssuerAndSerial;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Interface of the encryption/decryption service which communicates directly with the Konnektor.
 */
public interface KonnektorCryptoService {

    /**
     * Encrypts the plain text with respect to multiple certificates.
     *
     * @param message the plain text
     * @param recipientEmails the DER-encoded recipient-emails attribute
     * @param certificates list of recipient certificates
     * @param contextType the konnektor context
     * @return the encryption result
     */
    EncryptionResult encryptDocument(byte[] message, byte[] recipientEmails, List<byte[]> certificates, ContextType contextType, String konnektorId);

    /**
     * Decrypts a cipher text with respect to multiple alternative certificates.
     *
     * @param cipherText the encrypted cipher
     * @param contextType the konnektor context
     * @param cardSerials pair of cardDto and list of {@link IssuerAndSerial} for the card.
     * @return the decrypted cipher as plain text.
     */
    byte[] decryptDocument(byte[] cipherText, ContextType contextType, Pair<CardDto, List<IssuerAndSerial>> cardSerials, String konnektorId);
}
