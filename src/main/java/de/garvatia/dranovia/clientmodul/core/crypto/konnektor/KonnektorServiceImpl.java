/*
 * Acts as one entry point to the Konnektor for encryption, decryption, signing, signature
 * verification, certificate validity checks and card queries. Each public call builds a
 * ContextType from the KonnektorContext and hands it, with the konnektor id, to one of the
 * injected client services. Decryption picks a card first from an ICCSN cache, then by asking
 * every listed card for its certificates, trying ECC before RSA and filling the cache as it goes.
 * Validity results are cached by certificate fingerprint in a positive and a negative expiring
 * map. Verification turns the connector's report into a VerificationResult with an OCSP state and
 * a certificate chain. initialize must have run before any of these caches is touched.
 */
package de.garvatia.dranovia.clientmodul.core.crypto.konnektor;

import de.garvatia.dranovia.clientmodul.core.config.KonnektorConfigurationService;
import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.clientservice.KonnektorAuthSignatureService;
import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.clientservice.KonnektorCardService;
import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.clientservice.KonnektorCertificateService;
import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.clientservice.KonnektorCryptoService;
import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.clientservice.KonnektorEventService;
import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.clientservice.KonnektorSignatureService;
import de.garvatia.dranovia.clientmodul.core.dto.CardDto;
import de.garvatia.dranovia.clientmodul.core.dto.CardPinStatus;
import de.garvatia.dranovia.clientmodul.core.dto.CardType;
import de.garvatia.dranovia.clientmodul.core.dto.CertificateReference;
import de.garvatia.dranovia.clientmodul.core.dto.Crypt;
import de.garvatia.dranovia.clientmodul.core.dto.IssuerAndSerial;
import de.garvatia.dranovia.clientmodul.core.dto.KonnektorContext;
import de.garvatia.dranovia.clientmodul.core.exception.CMErrorKey;
import de.garvatia.dranovia.clientmodul.core.exception.KonnektorClientException;
import de.garvatia.dranovia.clientmodul.core.util.ShaUtils;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;
import de.dranovia.ws.conn.certificateservice.v6.CryptType;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.datatype.XMLGregorianCalendar;

import net.jodah.expiringmap.ExpirationPolicy;
import net.jodah.expiringmap.ExpiringMap;

import oasis.names.tc.dss._1_0.core.schema.AnyType;
import oasis.names.tc.dss._1_0.core.schema.Base64Signature;
import oasis.names.tc.dss._1_0.core.schema.Result;
import oasis.names.tc.dss._1_0.core.schema.VerificationTimeInfoType;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.CertificatePathValidityType;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.CertificatePathValidityVerificationDetailType;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.CertificateStatusType;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.CertificateValidityType;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.DetailedSignatureReportType;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.ObjectFactory;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.SignatureValidityType;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.SignedObjectIdentifierType;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.SignedPropertiesType;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.SignedSignaturePropertiesType;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.VerificationReportType;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.VerificationResultType;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application scoped, so one instance and its three caches are shared by every caller in the
 * application.
 */
@ApplicationScoped
public class KonnektorServiceImpl implements KonnektorService {

    private static final Logger LOG = LoggerFactory.getLogger(KonnektorServiceImpl.class);

    /**
     * Fallback of 1440 minutes, used when the configuration gives no TTL for positive validity
     * results.
     */
    private static final long DEFAULT_CACHE_POSITIVE_CHECK_MINUTES = Duration.ofDays(1).toMinutes();
    /**
     * Fallback of 5 minutes for negative validity results, so a failed check is retried far sooner
     * than a passed one is.
     */
    private static final long DEFAULT_CACHE_NEGATIVE_CHECK_MINUTES = Duration.ofMinutes(5).toMinutes();

    /**
     * Keyed by the base64url SHA-256 fingerprint from computeFingerprint. Only true is ever stored
     * here, and only by cacheEntry.
     */
    private ExpiringMap<String, Boolean> cacheCertsWithPositiveCheck;
    /**
     * Same key as the positive cache but holds only false. Keeping it separate lets a negative
     * result expire on its own shorter TTL.
     */
    private ExpiringMap<String, Boolean> cacheCertsWithNegativeCheck;

    /**
     * Supplies the card lists and the first already verified SMC-B card.
     */
    @Inject
    private KonnektorEventService konnektorEventService;
    /**
     * Verifies cards before decrypting, signing or authenticating, and reports PIN status.
     */
    @Inject
    private KonnektorCardService konnektorCardService;
    @Inject
    private KonnektorSignatureService konnektorSignatureService;
    @Inject
    private KonnektorCryptoService konnektorCryptoService;
    /**
     * Lists the certificates held on a card, reads single card certificates and runs remote
     * validity checks.
     */
    @Inject
    private KonnektorCertificateService konnektorCertificateService;
    /**
     * Signs challenge bytes for externalAuthenticate.
     */
    @Inject
    private KonnektorAuthSignatureService konnektorAuthSignatureService;
    /**
     * Source of all cache TTLs. The validation TTLs are read once in initialize and again on every
     * cacheEntry call.
     */
    @Inject
    private KonnektorConfigurationService konnektorConfigurationService;

    /**
     * Key is a certificate as IssuerAndSerial. The value holds the ICCSN of the card it was found
     * on and the certificate as the card reported it. Written only by getDecryptionCard and read
     * only by findInsertedCardForDecrypt.
     */
    private Map<IssuerAndSerial, Pair<String, IssuerAndSerial>> certificatesToIccsnMap;

    /**
     * Runs once after injection. The default TTL of each map is fixed here, while cacheEntry reads
     * the configured TTL again for its comparison. All three maps stay null until this has run.
     */
    @PostConstruct
    void initialize() {
        long ttlPositiveCheck = getPositiveCacheTtlMinutes();
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Initialisiere Cache für erfolgreiche Zertifikatsvalidierung per Konnektor mit Laufzeit {} Minuten",
                ttlPositiveCheck);
        // With ExpirationPolicy.CREATED an entry expires a fixed time after it was put, and reads
        // do not extend it. variableExpiration lets cacheEntry give one entry a shorter TTL.
        cacheCertsWithPositiveCheck = ExpiringMap.builder()
                .expiration(ttlPositiveCheck, TimeUnit.MINUTES)
                .expirationPolicy(ExpirationPolicy.CREATED)
                .variableExpiration() // Erlaubt eine eigene Laufzeit pro Eintrag
                .build();
        long ttlNegativeCheck = getNegativeCacheTtlMinutes();
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Initialisiere Cache für negative Zertifikatsvalidierung per Konnektor mit Laufzeit {} Minuten",
                ttlNegativeCheck);
        // Built like the positive cache but with the shorter negative TTL as its default.
        cacheCertsWithNegativeCheck = ExpiringMap.builder()
                .expiration(ttlNegativeCheck, TimeUnit.MINUTES)
                .expirationPolicy(ExpirationPolicy.CREATED)
                .variableExpiration() // Erlaubt eine eigene Laufzeit pro Eintrag
                .build();

        // Maps a card certificate to the ICCSN of the card it was last seen on and to the card-side
        // certificate, so decrypt can
        // skip asking every card for its certificates. It has no variableExpiration, so all
        // entries share the configured maximum TTL, given in milliseconds.
        certificatesToIccsnMap = ExpiringMap.builder()
                .expiration(konnektorConfigurationService.getCertificatesToIccsnCacheMaxTtl().toMillis(), TimeUnit.MILLISECONDS)
                .expirationPolicy(ExpirationPolicy.CREATED)
                .build();
    }

    /**
     * Only a delegation. No card is chosen here; the crypto service gets the recipients'
     * certificates and the konnektor id that selects the connector.
     */
    @Override
    public EncryptionResult encrypt(KonnektorContext ctx, byte[] message, byte[] recipientEmails, List<byte[]> certificates) {
        ContextType contextType = createContextType(ctx);
        return this.konnektorCryptoService.encryptDocument(message, recipientEmails, certificates,
                contextType, ctx.getKonnektorId());
    }

    /**
     * Entschlüsselt das mitgelieferte Dokument mit einer gesteckten Karte, auf der eines der
     * Entschlüsselungszertifikate liegt. Die telematikId des Leistungsträgers wird bei der
     * Zertifikatsabfrage mitgegeben.
     */
    @Override
    public byte[] decrypt(KonnektorContext ctx, byte[] cryptedMessage, List<IssuerAndSerial> decryptionCertificates, String telematikId) {
        ContextType contextType = createContextType(ctx);
        // The card is found first and then verified before decryptDocument is called. The right
        // side of the pair holds the matching certificates that the crypto service decrypts with.
        Pair<CardDto, List<IssuerAndSerial>> decryptingCard = findInsertedCardForDecrypt(decryptionCertificates,
                contextType, ctx.getKonnektorId(), telematikId);
        // Verification runs even when the card came from the ICCSN cache, because that cache says
        // nothing about the card's verification state.
        konnektorCardService.verifyCard(contextType, decryptingCard.getLeft(), ctx.getKonnektorId());
        return konnektorCryptoService.decryptDocument(cryptedMessage, contextType, decryptingCard, ctx.getKonnektorId());
    }

    private Pair<CardDto, List<IssuerAndSerial>> findInsertedCardForDecrypt(List<IssuerAndSerial> decryptionCertificates, ContextType contextType, String konnektorId, String telematikId) {
        // SMC-B cards are always listed.
        Stream<CardDto> availableCardsStream = konnektorEventService.listCards(contextType, CardType.SMC_B, konnektorId).stream();
        // HBA cards are only added when the context carries a non-blank user id.
        if (StringUtils.isNotBlank(contextType.getUserId())) {
            availableCardsStream = Stream.concat(availableCardsStream, konnektorEventService.listCards(contextType, CardType.HBA, konnektorId).stream());
        }
        // Collected into a list because the cards are read once per cached certificate and again
        // by each getDecryptionCard call, and a stream can be consumed only once.
        List<CardDto> availableCards = availableCardsStream.collect(Collectors.toList());

        // Iteriere über alle Entschlüsselungszertifikate und probiere per Iccsn Cacheeintrag die verfügbare Karte zu finden
        // Dabei wird dann direkt das gesuchte Verschlüsselungszertifikat zurückgegeben, da bei einem Treffer die Karte bereits bekannt ist
        Optional<ImmutablePair<CardDto, IssuerAndSerial>> cachedDecryptingPair = decryptionCertificates.stream()
                .flatMap(cert -> {
                    // A cached ICCSN only counts if a card with that ICCSN is in the current card
                    // list. A card that has since been removed falls through to the full search.
                    // The card-side certificate is kept beside the ICCSN, since it carries the crypt
                    // type that the card holds.
                    Pair<String, IssuerAndSerial> cached = certificatesToIccsnMap.get(cert);
                    // Null means the certificate was never seen on a card or its entry has
                    // expired.
                    String iccsn = cached == null ? null : cached.getLeft();
                    if (iccsn == null) {
                        // Kein Treffer im Cache für dieses Zertifikat
                        return Stream.empty();
                    }
                    // Versuche die zur ICCSN passende Karte zu finden und gib dann ein Ergebnispaar pro Zertifikat zurück
                    return availableCards.stream()
                            .filter(card -> iccsn.equals(card.getIccsn()))
                            .map(card -> new ImmutablePair<>(card, cached.getRight()));
                })
                .findFirst();
        // findFirst is lazy, so the order of decryptionCertificates decides which cached
        // certificate wins. Later certificates are not looked up once one matches an inserted
        // card.
        if (cachedDecryptingPair.isPresent()) {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Karte für Entschlüsselung wurde im ICCSN Cache gefunden");
            // A cache hit yields exactly one certificate, the card-side one kept in the cache
            // entry.
            return new ImmutablePair<>(cachedDecryptingPair.get().getLeft(), List.of(cachedDecryptingPair.get().getRight()));
        }

        // Prüfe zuerst alle verfügbaren Karten, ob auf ihnen ein passendes ECC-Zertifikat liegt
        Map<CardDto, List<IssuerAndSerial>> availableCardsWithApplicableCertificates = getDecryptionCard(availableCards, decryptionCertificates, contextType, konnektorId,
                telematikId, CryptType.ECC);

        // RSA is tried only when no card matched with ECC at all. If any card has an ECC match,
        // RSA matches on other cards are not looked at.
        if (availableCardsWithApplicableCertificates.isEmpty()) {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Keine ECC-Zertifikat für Entschlüsselung gefunden, versuche es mit RSA");
            availableCardsWithApplicableCertificates = getDecryptionCard(availableCards, decryptionCertificates, contextType, konnektorId,
                    telematikId, CryptType.RSA);
            if (availableCardsWithApplicableCertificates.isEmpty()) {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Karte für Entschlüsselung wurde nicht gefunden");
                // Lists every expected certificate as serial and issuer, joined by spaces, so the
                // mismatch can be traced in the log.
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Eines der folgenden Zertifikate wurde erwartet: {}",
                        decryptionCertificates.stream().map(ias -> String.format("(Serial number: %s; Issuer: %s)", ias.getSerial(), ias.getIssuer().toString()))
                                .collect(Collectors.joining(" ")));
                // Reached only when both the ECC and the RSA search came back empty.
                throw new KonnektorClientException(CMErrorKey.KONNEKTOR_DECRYPT_CARD_NOT_AVAILABLE, "Karte für Entschlüsselung wurde nicht gefunden");
            }
        }

        // With more than one matching card, which one is taken follows the HashMap iteration
        // order, not the order of availableCards. All matching certificates of that card are
        // returned.
        Map.Entry<CardDto, List<IssuerAndSerial>> firstEntry = availableCardsWithApplicableCertificates.entrySet().iterator().next();
        return new ImmutablePair<>(firstEntry.getKey(), firstEntry.getValue());
    }

    /**
     *
     * @param availableCards Liste mit Verfügbaren Karten auf die (SMC-B oder HBA) auf die geprüft werden soll, ob ein zum {@code decryptionCertificates} passendes Zertifikat dort liegt
     * @param decryptionCertificates Liste von (potentiellen) Entschlüsselungszertifikaten
     * @param contextType KonnektorContext
     * @param konnektorId KonnektorId für die Auswahl des Konnektors
     * @param telematikId TelematikId des Leistungsträgers
     * @param cryptType RSA oder ECC
     * @return Ein Map, welches einer Verfügbaren Karte ein oder mehrere passende Zertifikate zuordnet, welche auf dem Chip gefunden worden sind.
     */
    private Map<CardDto, List<IssuerAndSerial>> getDecryptionCard(List<CardDto> availableCards, List<IssuerAndSerial> decryptionCertificates, ContextType contextType,
                                                                  String konnektorId, String telematikId, CryptType cryptType) {
        // Card to matching certificates. A card with no match never gets an entry, so an empty map
        // means no card holds a requested certificate of this crypt type.
        Map<CardDto, List<IssuerAndSerial>> decryptCards = new HashMap<>();
        // Every card is asked even after a match, so the ICCSN cache is filled for all queried
        // cards.
        for (CardDto card : availableCards) {
            // A KonnektorClientException for one card is caught per card, so one failing card does
            // not stop the search over the rest.
            try {
                // Only certificates of the requested crypt type are returned, which is why the
                // caller runs a second pass for RSA.
                List<IssuerAndSerial> availableCertificatesOnCard = konnektorCertificateService.retrieveCertificateSerialNumbersForCard(contextType, card, konnektorId,
                        telematikId, cryptType);
                for (IssuerAndSerial availableCert : availableCertificatesOnCard) {
                    // Matching uses List.contains, that is IssuerAndSerial.equals against each
                    // requested certificate.
                    if (decryptionCertificates.contains(availableCert)) {
                        // The list is created on a card's first match. A card holding two
                        // requested certificates ends up with a list of two.
                        decryptCards.computeIfAbsent(card, k -> new ArrayList<>());
                        decryptCards.get(card).add(availableCert);

                        LogTool.logOperation(LogTool.LogSeverity.INFO, "Karte für Entschlüsselung wurde via getCards gefunden");
                        // The size is 1 only while the first matching card is the only entry, so
                        // the certificate listing is logged for that card's matches and for none
                        // on later cards.
                        if (decryptCards.size() == 1) {
                            // nur auf die erste gefundene Karte reagieren
                            LogTool.logOperation(LogTool.LogSeverity.INFO,
                                    "Zur Entschlüsselung auf der Karte gefundenes Zertifikat: {}",
                                    availableCertificatesOnCard.stream()
                                            .map(cert -> ReflectionToStringBuilder.toString(cert, ToStringStyle.NO_CLASS_NAME_STYLE))
                                            .collect(Collectors.joining(", ")));
                        }
                    }
                    // Every certificate of a queried card is cached, matched or not, so a later
                    // decrypt for a different certificate can find its card without a full search.
                    // The key and the stored certificate are the same object.
                    certificatesToIccsnMap.put(availableCert, ImmutablePair.of(card.getIccsn(), availableCert));
                }
            } catch (KonnektorClientException e) {
                // card does not suit our needs
                LOG.debug("Card {} not suitable for decryption", card, e);
            }
        }
        // The same card list is searched again by the RSA pass, and each card is queried once
        // more.
        return decryptCards;
    }

    /**
     * An SMC-B card that is already verified is preferred. Only when there is none is the card
     * list fetched and a card verified from it.
     */
    @Override
    public CardDto getSignatureSmcbCard(KonnektorContext ctx) {
        ContextType contextType = createContextType(ctx);
        Optional<CardDto> verifiedCard = konnektorEventService.retrieveFirstVerifiedSmcbCard(contextType, ctx.getKonnektorId());
        if (verifiedCard.isPresent()) {
            return verifiedCard.get();
        }
        List<CardDto> availableCards = konnektorEventService.listCards(contextType, CardType.SMC_B, ctx.getKonnektorId());
        return konnektorCardService.verifyCardFromList(contextType, availableCards, ctx.getKonnektorId());
    }

    /**
     * Chooses the signing card the same way as getSignatureSmcbCard, then signs with it.
     */
    @Override
    public byte[] sign(KonnektorContext ctx, byte[] message, byte[] recipientEmails) {
        ContextType contextType = createContextType(ctx);

        Optional<CardDto> verifiedCard = konnektorEventService.retrieveFirstVerifiedSmcbCard(contextType, ctx.getKonnektorId());
        CardDto card;
        if(verifiedCard.isPresent()) {
            card = verifiedCard.get();
        } else {
            List<CardDto> availableCards = konnektorEventService.listCards(contextType, CardType.SMC_B, ctx.getKonnektorId());
            card = konnektorCardService.verifyCardFromList(contextType, availableCards, ctx.getKonnektorId());
        }
        return konnektorSignatureService.signDocument(message, recipientEmails, contextType, card, ctx);
    }

    /**
     * The connector's report is folded into the passed-in result, and that same object is
     * returned. The raw CMS bytes are passed on so the signer can be read from the container.
     */
    @Override
    public VerificationResult verify(KonnektorContext ctx, byte[] cmsSignedData, VerificationResult initialized) {
        ContextType contextType = createContextType(ctx);
        return createVerificationResult(initialized,
                konnektorSignatureService.verifyDocument(cmsSignedData, contextType, ctx), cmsSignedData);
    }

    /**
     * The positive cache is checked first, then the negative one, and only on a miss in both is
     * the connector asked. A remote result is cached with a TTL capped at the certificate's
     * notAfter.
     */
    @Override
    public boolean certificateIsValid(KonnektorContext ctx, X509Certificate certificate, Instant verificationTime) {
        // Computed from the DER encoding, so the key depends on the certificate bytes and not on
        // its subject.
        String fingerprint = computeFingerprint(certificate);
        boolean result;
        Boolean cachedPositive = cacheCertsWithPositiveCheck.get(fingerprint);
        // The negative cache is read only when the positive one misses, so if both held an entry
        // the positive one would win.
        Boolean cachedNegative = cachedPositive == null ? cacheCertsWithNegativeCheck.get(fingerprint) : null;
        if (cachedPositive != null) {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Hole Zertifikatsvalidierungsergebnis aus dem Cache");
            LOG.debug("Hole Validierungsprüfungsergebnis aus dem Cache für Zertifikat mit Subject {}", certificate.getSubjectX500Principal().toString());
            result = cachedPositive;
        } else if (cachedNegative != null) {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Hole negatives Zertifikatsvalidierungsergebnis aus dem Cache");
            LOG.debug("Hole negatives Validierungsprüfungsergebnis aus dem Cache für Zertifikat mit Subject {}", certificate.getSubjectX500Principal());
            result = cachedNegative;
        } else {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Prüfe Validität eines Zertifikats über den Konnektor");

            LOG.debug("Prüfe Validität von zertifikat mit Subject {}", certificate.getSubjectX500Principal().toString());
            // This is the only path that makes a remote call.
            result = this.konnektorCertificateService.certificateIsValid(createContextType(ctx), certificate, verificationTime, ctx.getKonnektorId());
            LOG.debug("Zertifikatsprüfergebnis wird in den Cache geschrieben {}", result);
            cacheEntry(certificate, fingerprint, result);
        }
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Ergebnis der Zertifikatsprüfung: {}", result);
        return result;
    }

    @Override
    public List<CardDto> listCards(KonnektorContext ctx, CardType cardType) {
        return this.konnektorEventService.listCards(createContextType(ctx), cardType, ctx.getKonnektorId());
    }

    @Override
    public Optional<CardDto> getCard(KonnektorContext ctx, String cardHandle) {
        return this.konnektorEventService.getCard(createContextType(ctx), cardHandle, ctx.getKonnektorId());
    }

    public boolean isVerified(KonnektorContext ctx, CardDto card) {
        return this.konnektorCardService.isVerified(createContextType(ctx), card, ctx.getKonnektorId());
    }

    /**
     * The connector's status value is mapped by constant name. Any exception, whether from the
     * call or from valueOf finding no constant of that name, gives UNKNOWN.
     */
    @Override
    public CardPinStatus retrievePinStatus(KonnektorContext ctx, CardDto card) {
        try {
            return CardPinStatus.valueOf(
                this.konnektorCardService.retrievePinStatus(createContextType(ctx), card, ctx.getKonnektorId()).value()
            );
        } catch (Exception e) {
            return CardPinStatus.UNKNOWN;
        }
    }

    /**
     * The card is verified first, then its C_AUT certificate is read, the challenge is signed and
     * its C_ENC certificate is read, all as RSA. A fresh ContextType with the same values is built
     * for each call.
     */
    public ExtAuthResult externalAuthenticate(KonnektorContext ctx, CardDto card, byte[] challengeBytes, String signatureAlgorithmUri) {
        this.konnektorCardService.verifyCard(createContextType(ctx), card, ctx.getKonnektorId());

        byte[] authCertificateBytes = this.konnektorCertificateService.readCardCertificate(createContextType(ctx),
                card.getCardHandle(),
                CertificateReference.C_AUT,
                Crypt.RSA,
                ctx.getKonnektorId());
        Base64Signature base64Signature = this.konnektorAuthSignatureService.externalAuthenticate(createContextType(ctx),
                card.getCardHandle(),
                challengeBytes,
                signatureAlgorithmUri,
                ctx.getKonnektorId());
        // The raw signature bytes from the Base64Signature.
        byte[] signedBytes = base64Signature.getValue();

        byte[] encCertificateBytes = this.konnektorCertificateService.readCardCertificate(createContextType(ctx),
                card.getCardHandle(),
                CertificateReference.C_ENC,
                Crypt.RSA,
                ctx.getKonnektorId());
        // Bundles the signature with both certificates so the caller can check the signature
        // against C_AUT.
        return new ExtAuthResult(signedBytes, authCertificateBytes, encCertificateBytes);
    }

    /**
     * Sets the verification time, signing time, overall validity and report XML on the result.
     * Mathematical validity, OCSP data and the certificate chain are filled only when the report
     * has a detailed signature report.
     */
    private VerificationResult createVerificationResult(VerificationResult result, VerificationReportType verificationReportType, byte[] cmsContainer) {
        // Null when the report has no verification time info or any step of the chain is absent.
        final Instant verificationTime = Optional.ofNullable(verificationReportType.getVerificationTimeInfo())
                .map(VerificationTimeInfoType::getVerificationTime)
                .map(XMLGregorianCalendar::toGregorianCalendar)
                .map(Calendar::toInstant).orElse(null);
        result.setVerificationTime(verificationTime);
        result.setSignatureTime(getSignatureTime(verificationReportType));
        // True only when both the major and minor result of the first individual report are
        // accepted values.
        result.setValid(isValid(verificationReportType));

        // Das komplette VerificationReport als XML anhängen
        result.setVerificationReportXml(serializeVerificationReport(verificationReportType));

        // Empty when the report has no individual report, no details, or no detailed signature
        // report among them.
        final Optional<DetailedSignatureReportType> signatureReport = getDetailedSignatureReport(verificationReportType);
        if (signatureReport.isPresent()) {
            // The signer name is the subject of the first signer's certificate in the container's
            // certificate store. It is empty if the bytes cannot be parsed as CMS or hold no
            // matching certificate.
            Optional<X500Name> signer = extractSigner(cmsContainer);
            DetailedSignatureReportType detailedSignatureReportType = signatureReport.get();
            // True when ResultMajor ends with ":valid", ignoring case. A value such as
            // "...:invalid" also ends with "valid" but not with ":valid", so it gives false.
            result.setValidMath(StringUtils.endsWithIgnoreCase(detailedSignatureReportType.getSignatureOK().getSigMathOK().getResultMajor(),
                    RESPONSE_VERIFY_VALID_HIGH_LEVEL_RESULT));

            // Empty when the detailed report has no path validity or no path validity detail.
            Optional<List<CertificateValidityType>> pathValidity =
                    Optional.of(detailedSignatureReportType)
                            .map(DetailedSignatureReportType::getCertificatePathValidity)
                            .map(CertificatePathValidityType::getPathValidityDetail)
                            .map(CertificatePathValidityVerificationDetailType::getCertificateValidity);
            // Both are needed to find the signer in the path. Without them, OCSP fields and the
            // chain stay unset on the result.
            if (pathValidity.isPresent() && signer.isPresent()) {
                // OCSP data comes from the path element whose subject equals the signer. When
                // there is none, an adapter built on null supplies the state, time and service
                // values.
                OCSPResponseAdapter ocsp = findFirstElementInPath(pathValidity.get(), signer.get())
                        .map(CertificateValidityType::getCertificateStatus)
                        .map(CertificateStatusType::getRevocationEvidence)
                        .map(CertificateStatusType.RevocationEvidence::getOCSPValidity)
                        .map(OCSPResponseAdapter::new)
                        .orElse(new OCSPResponseAdapter(null));
                result.setOcspState(ocsp.getState());
                result.setOcspVerificationTime(ocsp.getCheckedTime());
                result.setOcspService(ocsp.getServiceProviderURI());

                // Reuses the verification time from the report for every certificate in the chain.
                buildCertPath(result, pathValidity.get(), signer.get(), verificationTime);
            }
        }
        return result;
    }

    /**
     * Serialisiert den {@link VerificationReportType}-Bean als formatiertes XML.
     *
     * @param report der Verifikationsreport des Konnektors
     * @return XML-Bytes; {@code null} wenn der Report {@code null} ist oder die Serialisierung scheitert
     */
    private byte[] serializeVerificationReport(VerificationReportType report) {
        if (report == null) {
            return null;
        }
        try {
            // A new JAXBContext is built on each call.
            JAXBContext ctx = JAXBContext.newInstance(VerificationReportType.class);
            Marshaller marshaller = ctx.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Wrapped in the VerificationReport element from the ObjectFactory so the marshaller
            // has a root element name to write.
            marshaller.marshal(new ObjectFactory().createVerificationReport(report), baos);
            return baos.toByteArray();
        } catch (JAXBException e) {
            LOG.warn("VerificationReport konnte nicht als XML serialisiert werden – kein Anhang wird erzeugt", e);
            return null;
        }
    }

    /**
     * Both URIs must match. For example, Success with OnAllDocuments or with
     * NotAllDocumentsReferenced gives true, while Success with any other minor or a missing report
     * gives false.
     */
    private boolean isValid(VerificationReportType report) {
        final boolean majorResult = getReportResult(report)
                .map(Result::getResultMajor)
                .map(resultMajor -> StringUtils.equalsIgnoreCase(resultMajor, OASIS_SUCCESS)).orElse(false);
        final boolean minorResult = getReportResult(report)
                .map(Result::getResultMinor)
                .map(resultMinor -> StringUtils.equalsAnyIgnoreCase(resultMinor, MINOR_ON_ALL, MINOR_NOT_ALL_BUT_OK)).orElse(false);
        return majorResult && minorResult;
    }

    /**
     * The first signer info is taken, and its certificate is looked up in the container's
     * certificate store by signer id. Any exception while parsing or looking up gives an empty
     * result.
     */
    private Optional<X500Name> extractSigner(byte[] cmsContainer) {
        try {
            CMSSignedData cmsSignedData = new CMSSignedData(new ByteArrayInputStream(cmsContainer));
            SignerInformation signerInfo = IterableUtils.first(cmsSignedData.getSignerInfos().getSigners());
            // Only the first matching certificate is used. Null when the store has no match, which
            // also yields an empty Optional.
            X509CertificateHolder signer = (X509CertificateHolder) IterableUtils.first(cmsSignedData.getCertificates().getMatches(signerInfo.getSID()));
            return Optional.ofNullable(signer).map(X509CertificateHolder::getSubject);
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Walks the chain upward from the signer. The first detail goes to result.setSigner, and each
     * following one goes to setIssuer of the detail before it, building a linked chain. The walk
     * goes on while an element's subject equals the issuer of the last parsed certificate. It
     * stops when none matches, at a self-signed certificate, or when the certificate bytes could
     * not be parsed.
     */
    private void buildCertPath(VerificationResult result, List<CertificateValidityType> path, X500Name signer, Instant verificationTime) {
        // The first detail found goes to the result as signer. After that, setTo points at the
        // previous detail's setIssuer.
        Consumer<CertificateDetail> setTo = result::setSigner;
        Optional<CertificateValidityType> pathElement = findFirstElementInPath(path, signer);
        while (pathElement.isPresent()) {
            final CertificateValidityType certificate = pathElement.get();
            final CertificateDetail certDetail = createCertDetails(verificationTime, certificate);
            setTo.accept(certDetail);
            // Rebinding here links the next found issuer to the detail just built.
            setTo = certDetail::setIssuer;
            // A self-signed certificate is its own issuer and ends the path.
            if (certDetail.getCertificate() != null
                    && !certDetail.getCertificate().getIssuerX500Principal().equals(certDetail.getCertificate().getSubjectX500Principal())) {
                // The issuer is rendered in RFC 2253 form and wrapped in X500Name, the same form
                // findFirstElementInPath compares subjects in.
                pathElement = findFirstElementInPath(path, new X500Name(certDetail.getCertificate().getIssuerX500Principal().getName("RFC2253")));
            } else {
                pathElement = Optional.empty();
            }
        }
    }

    /**
     * Fields stay unset when the element lacks them. The certificate stays null when its bytes are
     * missing or cannot be parsed, which also ends the chain walk.
     */
    private CertificateDetail createCertDetails(Instant verificationTime, CertificateValidityType certificate) {
        CertificateDetail certDetail = new CertificateDetail();
        if (certificate.getCertificateValue() != null) {
            try {
                certDetail.setCertificate((X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(certificate.getCertificateValue())));
            } catch (CertificateException e) {
                LOG.warn("certificate could not be read", e);
            }
        }
        // periodValid is set only when a major result is present, by the same ":valid" suffix rule
        // as the signature check.
        final VerificationResultType validityPeriodOK = certificate.getValidityPeriodOK();
        if (validityPeriodOK != null && validityPeriodOK.getResultMajor() != null) {
            certDetail.setPeriodValid(StringUtils.endsWithIgnoreCase(validityPeriodOK.getResultMajor(), RESPONSE_VERIFY_VALID_HIGH_LEVEL_RESULT));
        }
        final SignatureValidityType signatureOK = certificate.getSignatureOK();
        if (signatureOK != null && signatureOK.getSigMathOK() != null) {
            // Valid means the certificate's signature math result ends with ":valid", ignoring
            // case.
            certDetail.setValid(StringUtils.endsWithIgnoreCase(signatureOK.getSigMathOK().getResultMajor(), RESPONSE_VERIFY_VALID_HIGH_LEVEL_RESULT));
        }
        // Every detail in a chain gets the same report verification time.
        certDetail.setVerificationTime(verificationTime);
        return certDetail;
    }

    /**
     * Parses each element and compares its subject as an X500Name built from the RFC 2253 name.
     * The first match wins. Elements that fail to parse are logged and skipped.
     */
    private Optional<CertificateValidityType> findFirstElementInPath(List<CertificateValidityType> path, X500Name subject) {
        for (CertificateValidityType element : path) {
            try {
                X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(element.getCertificateValue()));
                if (Objects.equals(subject, new X500Name(cert.getSubjectX500Principal().getName("RFC2253")))) {
                    return Optional.of(element);
                }
            } catch (CertificateException e) {
                LOG.warn("certificate could not be read", e);
            }
        }
        return Optional.empty();
    }

    /**
     * Only the first individual report is read. Empty when the report is null or has no individual
     * reports.
     */
    private Optional<Result> getReportResult(VerificationReportType verificationReportType) {
        if (verificationReportType != null && CollectionUtils.isNotEmpty(verificationReportType.getIndividualReport())) {
            return Optional.of(verificationReportType.getIndividualReport().get(0).getResult());
        }
        return Optional.empty();
    }

    /**
     * Suffix rule used for the math, period and signature checks, matched ignoring case.
     */
    private static final String RESPONSE_VERIFY_VALID_HIGH_LEVEL_RESULT = ":valid";
    /**
     * Major result that isValid requires.
     */
    private static final String OASIS_SUCCESS = "urn:oasis:names:tc:dss:1.0:resultmajor:Success";
    /**
     * One of the two minor results that isValid accepts alongside a successful major result.
     */
    private static final String MINOR_ON_ALL = "urn:oasis:names:tc:dss:1.0:resultminor:valid:signature:OnAllDocuments";
    private static final String MINOR_NOT_ALL_BUT_OK = "urn:oasis:names:tc:dss:1.0:resultminor:valid:signature:NotAllDocumentsReferenced";

    /**
     * Signing time from the signed signature properties of the first individual report. Null when
     * the report or any part of that chain is missing.
     */
    private Instant getSignatureTime(VerificationReportType verificationReportType) {
        if (verificationReportType != null && CollectionUtils.isNotEmpty(verificationReportType.getIndividualReport())) {
            return Optional.ofNullable(verificationReportType.getIndividualReport().get(0).getSignedObjectIdentifier())
                    .map(SignedObjectIdentifierType::getSignedProperties)
                    .map(SignedPropertiesType::getSignedSignatureProperties)
                    .map(SignedSignaturePropertiesType::getSigningTime)
                    .map(XMLGregorianCalendar::toGregorianCalendar)
                    .map(Calendar::toInstant).orElse(null);
        }
        return null;
    }

    /**
     * Only JAXBElement entries among the details are unwrapped, and the first whose value is a
     * DetailedSignatureReportType is taken.
     */
    private Optional<DetailedSignatureReportType> getDetailedSignatureReport(VerificationReportType verificationReportType) {
        if (verificationReportType != null && CollectionUtils.isNotEmpty(verificationReportType.getIndividualReport())) {
            final AnyType reportDetails = verificationReportType.getIndividualReport().get(0).getDetails();
            if (reportDetails == null) {
                return Optional.empty();
            }
            return reportDetails.getAny().stream()
                    .filter(JAXBElement.class::isInstance).map(JAXBElement.class::cast)
                    .map(JAXBElement::getValue)
                    .filter(DetailedSignatureReportType.class::isInstance)
                    .map(DetailedSignatureReportType.class::cast)
                    .findFirst();
        }
        return Optional.empty();
    }

    /**
     * Copies the four context ids. The konnektor id is not part of ContextType and is passed to
     * the services separately.
     */
    private ContextType createContextType(KonnektorContext ctx) {
        ContextType contextType = new ContextType();
        contextType.setClientSystemId(ctx.getClientSystemId());
        contextType.setMandantId(ctx.getMandantId());
        contextType.setWorkplaceId(ctx.getWorkplaceId());
        contextType.setUserId(ctx.getUserId());
        return contextType;
    }

    /**
     * SHA-256 over the DER encoding, base64url-encoded with padding, so a 32-byte hash becomes a
     * 44-character key. Returns null when the certificate cannot be encoded.
     */
    private String computeFingerprint(X509Certificate cert) {
        try {
            byte[] derEncodedCert = cert.getEncoded();
            byte[] hash = ShaUtils.createSha256Hash(derEncodedCert);
            // Base64 output is ASCII, so decoding it with the default charset keeps the
            // characters.
            return new String(Base64.getUrlEncoder().encode(hash));
        } catch (CertificateEncodingException e) {
            return null;
        }
    }

    /**
     * Example: with a 1440-minute TTL and a notAfter 90 minutes away, the entry gets a 90-minute
     * TTL. With a notAfter three days away, the map's default TTL applies. notAfter is converted
     * to the system zone so it can be compared with LocalDateTime.now().
     */
    private void cacheEntry(X509Certificate certificate, String fingerprint, boolean result) {
        LocalDateTime notAfter = certificate.getNotAfter().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
        LocalDateTime now = LocalDateTime.now();
        if (result) {
            // Check, ob das Zertifikat vor Ablauf der regulären Cache-Zeit abläuft
            LocalDateTime expirationTime = now.plusMinutes(getPositiveCacheTtlMinutes());
            if (expirationTime.isAfter(notAfter)) {
                // Laufzeit des Eintrags verkürzen, so dass der Cache nicht *nach* dem Zertifikat abläuft
                long computedTtl = Duration.between(now, notAfter).toMinutes();
                LOG.debug("Ablauf des Zertifikats wäre vor der Cache TTL. Nutze daher eine TTL von {} Minuten", computedTtl);
                cacheCertsWithPositiveCheck.put(fingerprint, true, computedTtl, TimeUnit.MINUTES);
            } else {
                // Das Zertifikat läuft erst nach der regulären Cache-TTL ab: Übernehme die reguläre Cache-TTL
                cacheCertsWithPositiveCheck.put(fingerprint, true);
            }
        } else {
            // Check, ob das Zertifikat vor Ablauf der regulären Cache-Zeit abläuft
            LocalDateTime expirationTime = now.plusMinutes(getNegativeCacheTtlMinutes());
            if (expirationTime.isAfter(notAfter)) {
                // Laufzeit des Eintrags verkürzen, so dass der Cache nicht *nach* dem Zertifikat abläuft
                long computedTtl = Duration.between(now, notAfter).toMinutes();
                LOG.debug("Ablauf des Zertifikats wäre vor der negativen Cache TTL. Nutze daher eine TTL von {} Minuten", computedTtl);
                cacheCertsWithNegativeCheck.put(fingerprint, false, computedTtl, TimeUnit.MINUTES);
            } else {
                // Das Zertifikat läuft erst nach der regulären Cache-TTL ab: Übernehme die reguläre Cache-TTL
                cacheCertsWithNegativeCheck.put(fingerprint, false);
            }
        }
    }

    /**
     * A null Duration from the configuration falls back to 1440 minutes.
     */
    private long getPositiveCacheTtlMinutes() {
        Duration ttl = konnektorConfigurationService.getKonnektorCertificateValidationCacheTtl();
        return ttl != null ? ttl.toMinutes() : DEFAULT_CACHE_POSITIVE_CHECK_MINUTES;
    }

    /**
     * A null Duration falls back to 5 minutes.
     */
    private long getNegativeCacheTtlMinutes() {
        Duration ttl = konnektorConfigurationService.getKonnektorCertificateValidationErrorCacheTtl();
        return ttl != null ? ttl.toMinutes() : DEFAULT_CACHE_NEGATIVE_CHECK_MINUTES;
    }

}
