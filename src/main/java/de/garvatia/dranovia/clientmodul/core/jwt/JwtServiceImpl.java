/*
 * Builds and checks card-signed JWTs through a Konnektor, for the account manager service and for
 * outgoing SMTP mail. Both create methods fill the body, then call signTokenWithFallback, which
 * tries BP256R1 and then PS256. Each attempt writes the card's AUT certificate and algorithm into
 * the header, hashes the unsigned token, ensures the card is verified, and has the card sign the
 * hash. The header is then aligned with the signature type the Konnektor reports, and ECC
 * signatures are stored in raw r||s form. isTokenValid reverses this using the certificate
 * embedded in the header.
 */
package de.garvatia.dranovia.clientmodul.core.jwt;

import de.garvatia.dranovia.clientmodul.core.config.security.SignatureFormatUtil;
import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.clientservice.KonnektorAuthSignatureService;
import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.clientservice.KonnektorCardService;
import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.clientservice.KonnektorCertificateService;
import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.clientservice.KonnektorEventService;
import de.garvatia.dranovia.clientmodul.core.developer.DeveloperToolsConfiguration;
import de.garvatia.dranovia.clientmodul.core.dto.CardDto;
import de.garvatia.dranovia.clientmodul.core.dto.CertificateReference;
import de.garvatia.dranovia.clientmodul.core.dto.KonnektorContext;
import de.garvatia.dranovia.clientmodul.core.exception.KonnektorClientException;
import de.garvatia.dranovia.clientmodul.core.jwt.model.Jwt;
import de.garvatia.dranovia.clientmodul.core.jwt.model.JwtSignatureAlgorithm;
import de.garvatia.dranovia.clientmodul.core.util.ShaUtils;
import de.garvatia.dranovia.clientmodul.core.vzd.VzdCertificateVerificationService;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import oasis.names.tc.dss._1_0.core.schema.Base64Signature;

import org.apache.commons.lang3.builder.ToStringBuilder;

@ApplicationScoped
public class JwtServiceImpl implements JwtService {

    /**
     * Audience value for account manager tokens; it is public, so other code can match tokens
     * against it.
     */
    public static final String AUDIENCE_I_ACCOUNT_MANAGER = "I_AccountManager_Service";
    /**
     * Audience value written only into SMTP tokens.
     */
    private static final String I_MESSAGE_SERVICE = "I_Message_Service";

    @Inject
    private KonnektorAuthSignatureService authSignatureService;

    @Inject
    private KonnektorCertificateService certificateService;

    @Inject
    private KonnektorCardService cardService;

    @Inject
    private KonnektorEventService eventService;

    /**
     * Gates QA logging, which writes the complete signed token to the log.
     */
    @Inject
    private DeveloperToolsConfiguration devtoolsConfig;

    /**
     * Checks that the Telematik-ID in the card certificate matches the directory entry for a mail
     * sender.
     */
    @Inject
    private VzdCertificateVerificationService vzdCertificateVerificationService;

    @Override
    public String createAMServiceToken(KonnektorContext konnektorContext, String cardHandle) {
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Erzeuge einen neuen Token mit Konnektor " + ToStringBuilder.reflectionToString(konnektorContext) + " und Karte " + cardHandle);

        // The token carries no jti here, unlike SMTP tokens; only the validity start and the
        // audience are set before signing.
        var jwt = new Jwt();
        jwt.getBody().setBeginOfValidityAsUnixTimestamp(Instant.now().getEpochSecond());
        jwt.getBody().setAudience(List.of(AUDIENCE_I_ACCOUNT_MANAGER));

        // Must run before toString so that the header has its algorithm and certificate and the
        // signature is filled.
        signTokenWithFallback(konnektorContext, cardHandle, jwt);

        String token = jwt.toString();
        if (devtoolsConfig.isQaLoggingEnabled()) {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Generated new JWT for Konnektor " + ToStringBuilder.reflectionToString(konnektorContext) + " and Card " + cardHandle + ": " + token);
        }

        return token;
    }

    @Override
    public String createSmtpToken(KonnektorContext konnektorContext, String cardHandle, String mailFrom, String xKimCmVersion) {
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Erzeuge einen neuen Token für zu versendende Mail mit Konnektor " + ToStringBuilder.reflectionToString(konnektorContext) + " und Karte " + cardHandle);

        var jwt = new Jwt();
        jwt.getBody().setBeginOfValidityAsUnixTimestamp(Instant.now().getEpochSecond());
        // A random UUID gives each SMTP token its own jti, so two mails from the same sender still
        // get distinct tokens.
        jwt.getBody().setJti(UUID.randomUUID().toString());
        jwt.getBody().setAudience(List.of(I_MESSAGE_SERVICE));
        jwt.getBody().setMailsender(mailFrom);
        jwt.getBody().setKimCmVersion(xKimCmVersion);

        // The certificate check below reads the header certificate, so it can only run after
        // signing has placed one there.
        signTokenWithFallback(konnektorContext, cardHandle, jwt);

        // This uses the header certificate as it stands after signing, which may have been
        // replaced if the reported signature type differed from the requested one.
        var autCert = parseCertificate(jwt.getHeader().getCertificate());
        // On a mismatch no token is returned at all; the IllegalStateException reaches the caller
        // instead of a token.
        if (!vzdCertificateVerificationService.isTelematikIdMatchingCertificate(mailFrom, autCert)) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR,"SMTP-JWT kann nicht erzeugt werden: Telematik-ID des Karten-Zertifikats stimmt nicht mit VZD-Zuordnung für {} überein", mailFrom);
            throw new IllegalStateException("Telematik-ID des Karten-Zertifikats stimmt nicht mit VZD-Zuordnung für '" + mailFrom + "' überein");
        }

        String token = jwt.toString();
        if (devtoolsConfig.isQaLoggingEnabled()) {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Generated new JWT for Email from " + mailFrom + " with Konnektor " + ToStringBuilder.reflectionToString(konnektorContext) + " and Card " + cardHandle + ": " + token);
        }

        return token;
    }

    @Override
    public boolean isTokenValid(String token) {
        // Any failure in decoding, parsing, algorithm lookup or verification is caught below and
        // turned into false. For example, an unparsable certificate gives null, and getPublicKey
        // then throws.
        try {
            // First, extract data part and the signature
            var jwt = Jwt.decode(token);

            var autCert = parseCertificate(jwt.getHeader().getCertificate());

            // The JCA algorithm name comes from the header, so the token itself decides which
            // verifier is used.
            Signature sig = Signature.getInstance(jwt.getHeader().getAlgorithm().getSignatureAlgorithm());

            sig.initVerify(autCert.getPublicKey());
            // Verification covers the same unsigned header and body string that signJwt hashed
            // before signing.
            sig.update(jwt.toStringWithoutSignature().getBytes(StandardCharsets.UTF_8));

            byte[] signatureBytes = jwt.getSignature();
            // signJwt stores ECC signatures in raw r||s form, so BP256R1 signatures not already in
            // ASN.1 are converted back before verification. PS256 signatures are passed through
            // unchanged.
            if (!SignatureFormatUtil.isAsn1Format(signatureBytes) && JwtSignatureAlgorithm.BP256R1.equals(jwt.getHeader().getAlgorithm())) {
                signatureBytes = SignatureFormatUtil.convertRawECDSAToAsn1(signatureBytes);
            }

            if (!sig.verify(signatureBytes)) {
                throw new Exception("Invalid signature");
            }

            return true;
        } catch (Exception ex) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Token ist ungültig: " + ex.getMessage());
            return false;
        }
    }

    @Override
    public X509Certificate parseCertificate(byte[] certificateBytes) {
        try {
            var cf = CertificateFactory.getInstance("X.509");
            return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certificateBytes));
        } catch (CertificateException e) {
            return null;
        }
    }

    /**
     * Copies the four identity fields into a new ContextType for each Konnektor call.
     */
    private ContextType createContextType(KonnektorContext ctx) {
        var type = new ContextType();
        type.setClientSystemId(ctx.getClientSystemId());
        type.setMandantId(ctx.getMandantId());
        type.setUserId(ctx.getUserId());
        type.setWorkplaceId(ctx.getWorkplaceId());
        return type;
    }

    /**
     * Versucht die Signatur nutzt primär bp256r1 (ECC-Krypto), als Fallback ps256 (RSA-Krypto)
     *
     * @param context    KonnektorKontext
     * @param cardHandle der Karte
     * @param jwt        das jwt an dem die Aktion durchgeführt werden soll
     * @throws KonnektorClientException falls es zu Fehler bei der Signatur kommen sollte.
     */
    private void signTokenWithFallback(KonnektorContext context, String cardHandle, Jwt jwt) {
        // Only a KonnektorClientException starts the RSA attempt. Other runtime errors, such as
        // "Card not found", propagate at once, and a failure in the second attempt propagates to
        // the caller.
        try {
            // 1.Versuch: ECC (Elliptic Curve Cryptography)
            signJwt(jwt, context, cardHandle, JwtSignatureAlgorithm.BP256R1);
            LogTool.logOperation(LogTool.LogSeverity.INFO,"Neuer Token wurde erfolgreich mit ECC (BP256R1) signiert.");
        } catch (KonnektorClientException e) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR,"Signatur mit ECC fehlgeschlagen, versuche RSA (PS256): " + e.getMessage());

            // 2.Versuch: RSA (PKCS#1)
            signJwt(jwt, context, cardHandle, JwtSignatureAlgorithm.PS256);
            LogTool.logOperation(LogTool.LogSeverity.INFO,"Neuer Token wurde erfolgreich mit RSA (PS256) signiert.");
        }
    }

    private void signJwt(Jwt jwt, KonnektorContext context, String cardHandle, JwtSignatureAlgorithm algorithm) {
        LogTool.logOperation(LogTool.LogSeverity.INFO,"Signiere Token mit Algorithmus: " + algorithm.name());

        // Sets the header algorithm and certificate first, because they are part of the string
        // hashed next.
        addAutCertificate(jwt, context, cardHandle, algorithm);

        // The card is sent a SHA-256 digest of the unsigned token, not the token itself.
        byte[] dataToSign = ShaUtils.createSha256Hash(jwt.toStringWithoutSignature().getBytes());

        ContextType contextType = createContextType(context);

        // The card is verified, if needed, before the signing request, so externalAuthenticate
        // works on a verified card.
        retrieveAndVerifyCard(context, cardHandle, contextType);

        Base64Signature base64Signature = authSignatureService.externalAuthenticate(contextType, cardHandle, dataToSign, algorithm.getSignatureType(), context.getKonnektorId());

        byte[] signature = base64Signature.getValue();

        // The Konnektor may sign with a different type than requested. This call reconciles the
        // header and reports whether the signature is ECC.
        boolean isEccSignature = checkIfSignatureTypeIsEccAndHeaderIsCorrectOrAdjustHeader(jwt, context, cardHandle, base64Signature);

        if (isEccSignature) {
            // A DER-encoded ECDSA signature of about 70 to 72 bytes becomes 64 bytes of raw r||s
            // for a 256-bit curve.
            signature = convertECCASN1SignatureToRAWFormat(signature);
        }

        jwt.setSignature(signature);
    }

    /**
     * Passt anhand des <code>@Type</code> der base64Signature den Algorithmus und das Zertifikat im JWT-Header an die
     * tatsächlich verwendete Krypto an.
     *
     * @return true, falls die Signatur eine ECC-Signatur (BP256R1) ist
     */
    private boolean checkIfSignatureTypeIsEccAndHeaderIsCorrectOrAdjustHeader(Jwt jwt, KonnektorContext context, String cardHandle, Base64Signature base64Signature) {
        // Cases: a null signature or type gives false and no change. BP256R1 gives true and
        // rewrites a PS256 header. PS256 rewrites a BP256R1 header and gives false. Any other type
        // gives false.
        boolean isEccSignature = false;
        if (base64Signature != null && base64Signature.getType() != null) {
            JwtSignatureAlgorithm wantedAlgorithmBySignatureType = JwtSignatureAlgorithm.findSignatureAlgorithmBySignatureType(base64Signature.getType());
            JwtSignatureAlgorithm jwtAlgorithm = jwt.getHeader().getAlgorithm();

            if (JwtSignatureAlgorithm.BP256R1.equals(wantedAlgorithmBySignatureType)) {
                isEccSignature = true;
                if (JwtSignatureAlgorithm.PS256.equals(jwtAlgorithm)) {
                    // Header enthält RSA, signiert wurde aber mit ECC
                    fixJwtHeaderDueToAlgorithmMismatch(jwt, context, cardHandle, wantedAlgorithmBySignatureType, jwtAlgorithm);
                }
            } else if (JwtSignatureAlgorithm.PS256.equals(wantedAlgorithmBySignatureType) && JwtSignatureAlgorithm.BP256R1.equals(jwtAlgorithm)) {
                // Header enthält ECC, signiert wurde aber mit RSA
                fixJwtHeaderDueToAlgorithmMismatch(jwt, context, cardHandle, wantedAlgorithmBySignatureType, jwtAlgorithm);
            }
        }
        return isEccSignature;
    }

    private void fixJwtHeaderDueToAlgorithmMismatch(Jwt jwt, KonnektorContext context, String cardHandle, JwtSignatureAlgorithm wantedAlgorithmBySignatureType, JwtSignatureAlgorithm jwtAlgorithm) {
        LogTool.logOperation(LogTool.LogSeverity.INFO,"Der tatsächliche Signaturalgorithmus (laut @Type) ist " + wantedAlgorithmBySignatureType + " obwohl " + jwtAlgorithm + " angefordert wurde. Algorithmus und Zertifikat werden korrigiert.");
        // Reloads the AUT certificate that matches the reported algorithm and sets both header
        // fields. This issues a new Konnektor call that can throw KonnektorClientException.
        addAutCertificate(jwt, context, cardHandle, wantedAlgorithmBySignatureType);
        LogTool.logOperation(LogTool.LogSeverity.INFO,"Zertifikat und Algorithmus im JWT-Header wurden erfolgreich auf " + wantedAlgorithmBySignatureType + " angepasst.");
    }

    /**
     * Wandelt eine ASN.1-Signatur (ECC) in das RAW-Format (r || s) um
     * @return die signature in RAW format (ECC)
     */
    private byte[] convertECCASN1SignatureToRAWFormat(byte[] signature) {
        // Only ASN.1 input is converted; input that is already raw is returned unchanged, so
        // calling this twice is harmless.
        if (SignatureFormatUtil.isAsn1Format(signature)) {
            signature = SignatureFormatUtil.convertAsn1ToRaw(signature);
            LogTool.logOperation(LogTool.LogSeverity.INFO,"Signatur wurde in RAW-Format umgewandelt (ECC)");
        } else {
            LogTool.logOperation(LogTool.LogSeverity.INFO,"Keine RAW-Konvertierung notwendig");
        }
        return signature;
    }

    /**
     * Holt die Karte vom Konnektor und verifiziert sie, falls sie noch nicht verifiziert ist.
     */
    private void retrieveAndVerifyCard(KonnektorContext context, String cardHandle, ContextType contextType) {
        // A missing card raises a plain RuntimeException, which the fallback in
        // signTokenWithFallback does not catch.
        CardDto card = eventService.getCard(contextType, cardHandle, context.getKonnektorId()).orElseThrow(() -> new RuntimeException("Card not found"));
        // The verification state is queried first, so that verifyCard runs only when the card is
        // not yet verified.
        boolean cardVerified = cardService.isVerified(contextType, card, context.getKonnektorId());
        if (cardVerified) {
            LogTool.logOperation(LogTool.LogSeverity.INFO,"Karte ist bereits verifiziert");
        } else {
            cardService.verifyCard(contextType, card, context.getKonnektorId());
            LogTool.logOperation(LogTool.LogSeverity.INFO,"Karte ist noch nicht verifiziert");
        }
    }

    /**
     * Liest das AUT-Zertifikat der Karte vom Konnektor und setzt es zusammen mit dem <code>signatureAlgorithm</code>
     * im Header des JWT.
     *
     * @param jwt                das JWT an dessen Header das neue Zertifikat angehängt werden soll
     * @param context            Konnektorkontext
     * @param cardHandle         der karte
     * @param signatureAlgorithm der Algorithmus, der vom JWT verwendet werden sollte
     */
    private void addAutCertificate(Jwt jwt, KonnektorContext context, String cardHandle, JwtSignatureAlgorithm signatureAlgorithm) {
        LogTool.logOperation(LogTool.LogSeverity.INFO,"Hole Kartenzertifikat um Token zu erzeugen");

        try {
            // The certificate is read for the crypto type of the given algorithm, so ECC and RSA
            // signing use different AUT certificates.
            byte[] certificate = certificateService.readCardCertificate(
                                 createContextType(context),
                                 cardHandle,
                                 CertificateReference.C_AUT,
                                 signatureAlgorithm.getCrypt(),
                                 context.getKonnektorId());
            // The header is changed only after the certificate has been read, so a failed read
            // leaves the previous algorithm and certificate in place.
            jwt.getHeader().setAlgorithm(signatureAlgorithm);
            jwt.getHeader().setCertificate(certificate);
        } catch (KonnektorClientException ee) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR,"Es konnte kein " + signatureAlgorithm.getCrypt().name() + "-Zertifikat vom Konnektor gelesen werden.");
            // autcert konnte nicht ausgelesen werden
            throw ee;
        }
    }

}
