/*
 * Declares the contract for card and cryptographic operations, each taking a KonnektorContext: CMS
 * encryption and decryption, signing and verification, certificate validity at a given instant,
 * and card listing, lookup, PIN status and external authentication.
 */
package de.garvatia.dranovia.clientmodul.core.crypto.konnektor;

import de.garvatia.dranovia.clientmodul.core.dto.CardDto;
import de.garvatia.dranovia.clientmodul.core.dto.CardPinStatus;
import de.garvatia.dranovia.clientmodul.core.dto.CardType;
import de.garvatia.dranovia.clientmodul.core.dto.IssuerAndSerial;
import de.garvatia.dranovia.clientmodul.core.dto.KonnektorContext;

import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

public interface KonnektorService {
    /**
     * Takes the plaintext, a caller-supplied symmetric key, and the recipient certificates as raw
     * encoded bytes, one array per certificate.
     */
    EncryptionResult encrypt(KonnektorContext context, byte[] original, byte[] symmetricKey,
                             List<byte[]> publicCertificates);

    /**
     * Recipients are identified by issuer and serial number, alongside a card handle.
     */
    byte[] decrypt(KonnektorContext context, byte[] cmsEnvelopedData,
                   List<IssuerAndSerial> recipientIds, String cardHandle);

    byte[] sign(KonnektorContext context, byte[] unsignedMessage, byte[] certificate);

    /**
     * An earlier VerificationResult is passed in as input, so a prior outcome feeds into the
     * returned one.
     */
    VerificationResult verify(KonnektorContext context, byte[] unsignedMessage, VerificationResult decryptionResult);

    boolean certificateIsValid(KonnektorContext context, X509Certificate cert, Instant provenAt);

    List<CardDto> listCards(KonnektorContext context, CardType cardType);

    Optional<CardDto> getCard(KonnektorContext context, String useHandle);

    boolean isVerified(KonnektorContext context, CardDto card);

    CardPinStatus retrievePinStatus(KonnektorContext context, CardDto card);

    ExtAuthResult externalAuthenticate(KonnektorContext context, CardDto card, byte[] msg, String identifier);
}
