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

/**
 * Every call names its Konnektor through a KonnektorContext. encrypt reports missing recipient
 * certificates through the EncryptionResult value.
 */
public interface KonnektorService {

    /**
     * get available smc-b card for signing out message
     */
    CardDto getSignatureSmcbCard(KonnektorContext context);

    /**
     * Encrypts data with S/MIME
     *
     * @param data                  the data to process
     * @param unprotectedHeaderInfo the outgoing header fields for the encrypted attachment
     * @return the message with encrypted attachment
     */
    EncryptionResult encrypt(KonnektorContext context, byte[] data, byte[] unprotectedHeaderInfo, List<byte[]> recipientsCertificatesList);

    /**
     * decrypt the encrypted s/mime message with one of the provided smc-b cards
     *
     * @param encryptedMessage       the incoming s/mime message
     * @param decryptionCertificates encryption certificates
     * @return the decrypted message
     */
    byte[] decrypt(KonnektorContext context, byte[] encryptedMessage, List<IssuerAndSerial> decryptionCertificates, String telematikId);

    /**
     * signs data with a Konnektor e.g. used for plain texts and binary attachments
     *
     * @param message the data
     */
    byte[] sign(KonnektorContext context, byte[] message, byte[] recipientEmails);

    /**
     * checks if the given signed data is valid
     */
    VerificationResult verify(KonnektorContext context, byte[] referencedData, VerificationResult previousVerifyRes);

    /**
     * check, if a certificate is valid at a given point in time
     */
    boolean certificateIsValid(KonnektorContext context, X509Certificate certificate, Instant validateTime);

    List<CardDto> listCards(KonnektorContext context, CardType cardType);

    /**
     * An empty Optional means no card was found for the handle.
     */
    Optional<CardDto> getCard(KonnektorContext konnektorContext, String acceptedCardHandle);

    /**
     * Takes the card as a CardDto, unlike getCard, which takes a handle.
     */
    boolean isVerified(KonnektorContext konnektorContext, CardDto card);

    CardPinStatus retrievePinStatus(KonnektorContext konnektorContext, CardDto card);

    /**
     * Returns the signed challenge together with the card's authentication and encryption
     * certificates as raw bytes.
     */
    ExtAuthResult externalAuthenticate(KonnektorContext context, CardDto card, byte[] challenge, String signatureAlgorithmUri);
}
