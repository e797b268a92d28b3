/*
 * Talks to a Konnektor's certificate web service for certificate checks and card certificate
 * reads. Each public method gets a port client for the given konnektorId from the injected
 * producer, builds a SOAP request, and treats a response status other than "OK" as failure.
 * certificateIsValid answers yes or no. readCardCertificate returns the first certificate's bytes
 * or throws KonnektorClientException. retrieveCertificateSerialNumbersForCard reads the card's
 * C_ENC certificates, keeps those whose telematik ID matches, and returns their issuer and serial
 * number; on failure it returns an empty list instead of throwing. The class holds no mutable
 * state of its own besides the injected producer.
 */
package de.garvatia.dranovia.clientmodul.core.crypto.konnektor.clientservice;

import de.garvatia.dranovia.clientmodul.core.dto.CardDto;
import de.garvatia.dranovia.clientmodul.core.dto.CardType;
import de.garvatia.dranovia.clientmodul.core.dto.CertificateReference;
import de.garvatia.dranovia.clientmodul.core.dto.Crypt;
import de.garvatia.dranovia.clientmodul.core.dto.IssuerAndSerial;
import de.garvatia.dranovia.clientmodul.core.exception.CMErrorKey;
import de.garvatia.dranovia.clientmodul.core.exception.KonnektorClientException;
import de.garvatia.dranovia.clientmodul.core.mail.util.CertificateUtils;
import de.garvatia.dranovia.clientmodul.core.util.JavaTimeUtils;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;
import de.dranovia.ws.conn.certificateservice.v6.CryptType;
import de.dranovia.ws.conn.certificateservice.v6.ReadCardCertificate;
import de.dranovia.ws.conn.certificateservice.v6.ReadCardCertificateResponse;
import de.dranovia.ws.conn.certificateservice.v6.VerificationResultType;
import de.dranovia.ws.conn.certificateservice.v6.VerifyCertificate;
import de.dranovia.ws.conn.certificateservice.v6.VerifyCertificateResponse;
import de.dranovia.ws.conn.certificateservice.wsdl.v6_0.CertificateServicePortType;
import de.dranovia.ws.conn.certificateservicecommon.v2.CertRefEnum;
import de.dranovia.ws.conn.certificateservicecommon.v2.X509DataInfoListType;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.bouncycastle.asn1.x500.X500Name;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the KonnektorCertificateService.
 */
@ApplicationScoped
public class KonnektorCertificateServiceImpl implements KonnektorCertificateService {

    private static final Logger LOG = LoggerFactory.getLogger(KonnektorCertificateServiceImpl.class);
    /**
     * Compared with the status result of every response. Any other value counts as failure:
     * readCardCertificate throws, and the other methods return false or an empty list.
     */
    private static final String RESPONSE_STATUS_OK = "OK";

    /**
     * Supplies a port client per konnektorId. Every call asks it again rather than keeping a
     * client in this class.
     */
    @Inject
    private MultiKonnektorClientProducer multiKonnektorClientProducerService;

    /**
     * Returns true only when both the call status is OK and the verification result is VALID. Any
     * other combination is logged as a warning and returns false, while transport or encoding
     * failures throw KonnektorClientException.
     */
    @Override
    public boolean certificateIsValid(ContextType context, X509Certificate certificate, Instant verificationTime, String konnektorId) {
        VerifyCertificateResponse resp;
        try {
            CertificateServicePortType certificateService = multiKonnektorClientProducerService.produceCertificateServiceClient(konnektorId);
            VerifyCertificate req = new VerifyCertificate();
            req.setContext(context);
            // Converted because the SOAP request carries the verification time as an
            // XMLGregorianCalendar.
            req.setVerificationTime(JavaTimeUtils.toXMLGregorianCalendar(verificationTime));
            // The certificate is sent DER-encoded. An encoding failure here lands in the catch
            // below like a transport error.
            req.setX509Certificate(certificate.getEncoded());

            resp = certificateService.verifyCertificate(req);
        } catch (Exception e) {
            LOG.error("Konnektor call verifyCertificate failed", e);
            // The full exception is logged with its stack trace just above; the thrown exception
            // keeps only the message text.
            throw new KonnektorClientException(CMErrorKey.KONNEKTOR_OPERATION_FAILED, e.getMessage());
        }

        if (RESPONSE_STATUS_OK.equals(resp.getStatus().getResult())
                && resp.getVerificationStatus().getVerificationResult() == VerificationResultType.VALID) {
            // The guard skips the costly reflective toString of the whole response when debug
            // logging is off.
            if (LOG.isDebugEnabled()) {
                LOG.debug("Konnektor call verifyCertificate returned valid result {}",
                        ReflectionToStringBuilder.reflectionToString(resp));
            }
            return true;
        }

        if (LOG.isWarnEnabled()) {
            LOG.warn("Konnektor call verifyCertificate returned invalid status {} with verificationStatus {}",
                    ToStringBuilder.reflectionToString(resp.getStatus()),
                    ToStringBuilder.reflectionToString(resp.getVerificationStatus()));
        }
        return false;
    }

    /**
     * Reads exactly one certificate reference from the card addressed by cardHandle on the given
     * Konnektor.
     */
    @Override
    public byte[] readCardCertificate(ContextType contextType,
            String cardHandle,
            CertificateReference certificateReference,
            Crypt crypt,
            String konnektorId) {
        ReadCardCertificate readCardCertificate = new ReadCardCertificate();

        readCardCertificate.setContext(contextType);
        readCardCertificate.setCardHandle(cardHandle);
        // Maps by constant name, so a null crypt leaves the element unset. A Crypt name with no
        // CryptType counterpart makes valueOf throw IllegalArgumentException.
        readCardCertificate.setCrypt(crypt == null ? null : CryptType.valueOf(crypt.name()));
        ReadCardCertificate.CertRefList certRefList = new ReadCardCertificate.CertRefList();
        // The request is built before the try block. An unmapped reference therefore throws
        // IllegalArgumentException directly instead of KonnektorClientException.
        certRefList.getCertRef().add(mapCertRef(certificateReference));
        readCardCertificate.setCertRefList(certRefList);

        ReadCardCertificateResponse readCardCertificateResponse;
        try {
            CertificateServicePortType certificateService = multiKonnektorClientProducerService.produceCertificateServiceClient(konnektorId);
            readCardCertificateResponse = certificateService.readCardCertificate(readCardCertificate);
        } catch (Exception e) {
            LOG.error("Konnektor call readCardCertificateResponse failed", e);
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "AUT Zertifikat konnte nicht von der Karte gelesen werden");
            throw new KonnektorClientException(CMErrorKey.KONNEKTOR_OPERATION_FAILED, e.getMessage());
        }

        LOG.debug("Konnektor call readCardCertificateResponse result: {}", readCardCertificateResponse.getStatus().getResult());
        // A non-OK result is reported to the operation log and thrown, with the result value
        // included in the message.
        if (!RESPONSE_STATUS_OK.equals(readCardCertificateResponse.getStatus().getResult())) {
            LOG.error("Konnektor call readCardCertificateResponse returned an error");
            LogTool.logOperation(LogTool.LogSeverity.ERROR,
                    "AUT Zertifikat konnte nicht von der Karte gelesen werden. Konnektor meldete Fehler: {}",
                    readCardCertificateResponse.getStatus().getResult());
            throw new KonnektorClientException(CMErrorKey.KONNEKTOR_OPERATION_FAILED,
                    "Kartenzertifikat konnte nicht geladen werden: " + readCardCertificateResponse.getStatus().getResult());
        }

        // Only the first returned entry is used, even if the Konnektor sends several. An empty
        // list raises KonnektorClientException instead of returning null.
        return readCardCertificateResponse.getX509DataInfoList().getX509DataInfo().stream()
                .map(x509Data -> x509Data.getX509Data().getX509Certificate())
                .findFirst().orElseThrow(() -> new KonnektorClientException(CMErrorKey.KONNEKTOR_OPERATION_FAILED,
                        "Kein Zertifikat von der Karte erhalten"));
    }

    /**
     * One-to-one mapping by constant. The default branch throws IllegalArgumentException for any
     * CertificateReference value not listed here.
     */
    private CertRefEnum mapCertRef(CertificateReference certificateReference) {
        switch (certificateReference) {
        case C_AUT:
            return CertRefEnum.C_AUT;
        case C_ENC:
            return CertRefEnum.C_ENC;
        case C_QES:
            return CertRefEnum.C_QES;
        case C_SIG:
            return CertRefEnum.C_SIG;
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * Retrieves the IssuerAndSerial data from a card.
     *
     * @param contextType ContextType of request
     * @param availableCard card DTO
     * @return IssuerAndSerial data if a certificate was matching the given telematikId
     */
    @Override
    public List<IssuerAndSerial> retrieveCertificateSerialNumbersForCard(ContextType contextType,
            CardDto availableCard,
            String konnektorId,
            String telematikId,
            CryptType cryptType) {
        // An HBA card is queried only when the context carries a non-blank user ID. Otherwise the
        // method returns an empty list without calling the Konnektor.
        if (availableCard.getCardType() == CardType.HBA && StringUtils.isBlank(contextType.getUserId())) {
            return Collections.emptyList();
        }

        List<IssuerAndSerial> result = internalRetrieveCertificateSerialNumbersForCard(contextType, availableCard,
                konnektorId, telematikId, cryptType);

        return result;
    }

    /**
     * Always requests the C_ENC reference. Every failure, whether in the call or in the status,
     * yields an empty list so that callers can go on with other cards.
     */
    private List<IssuerAndSerial> internalRetrieveCertificateSerialNumbersForCard(ContextType contextType,
            CardDto availableCard,
            String konnektorId,
            String telematikId,
            CryptType cryptType) {
        ReadCardCertificateResponse readCardCertificateResponse;

        try {
            ReadCardCertificate.CertRefList certRefList = new ReadCardCertificate.CertRefList();
            certRefList.getCertRef().add(CertRefEnum.C_ENC);

            ReadCardCertificate readCardCertificate = new ReadCardCertificate();
            readCardCertificate.setContext(contextType);
            readCardCertificate.setCardHandle(availableCard.getCardHandle());
            readCardCertificate.setCertRefList(certRefList);
            // The same cryptType is later converted by name into the Crypt stored in each
            // IssuerAndSerial.
            readCardCertificate.setCrypt(cryptType);

            CertificateServicePortType certificateService = multiKonnektorClientProducerService.produceCertificateServiceClient(konnektorId);
            readCardCertificateResponse = certificateService.readCardCertificate(readCardCertificate);
        } catch (Exception e) {
            LOG.error("Konnektor call retrieveCardCertificate failed", e);
            return Collections.emptyList();
        }

        if (!RESPONSE_STATUS_OK.equals(readCardCertificateResponse.getStatus().getResult())) {
            return Collections.emptyList();
        }

        // Entries without X509Data are dropped, and only certificates whose telematik ID matches
        // are kept. The result has one IssuerAndSerial per remaining entry, in response order.
        return readCardCertificateResponse.getX509DataInfoList().getX509DataInfo()
                .stream()
                .map(X509DataInfoListType.X509DataInfo::getX509Data)
                .filter(Objects::nonNull)
                .filter(data -> certHasTelematikId(data.getX509Certificate(), telematikId))
                .map(X509DataInfoListType.X509DataInfo.X509Data::getX509IssuerSerial)
                .map(issuerSerial -> {
                    try {
                        // normalize the issuer name to RFC 2253 form so the konnektor can find the certificate later
                        String rawDn = issuerSerial.getX509IssuerName();
                        // The DN is parsed with X500Principal and re-emitted as an RFC 2253 string
                        // before BouncyCastle's X500Name is built from it.
                        X500Principal principal = new X500Principal(rawDn);
                        X500Name bcName = new X500Name(principal.getName(X500Principal.RFC2253));
                        return new IssuerAndSerial(bcName, issuerSerial.getX509SerialNumber(), Crypt.valueOf(cryptType.name()));
                    } catch (Exception e) {
                        // Fallback for a DN that X500Principal rejects: the raw string goes
                        // straight into X500Name. If that also fails, the exception escapes the
                        // stream and the method.
                        return new IssuerAndSerial(new X500Name(issuerSerial.getX509IssuerName()), issuerSerial.getX509SerialNumber(), Crypt.valueOf(cryptType.name()));
                    }
                })
                .collect(Collectors.toList());
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private boolean certHasTelematikId(byte[] certificate, String telematikId) {
        // A null or empty certificate counts as no match and is never parsed.
        if (certificate == null || certificate.length == 0) {
            return false;
        }
        String certTid = CertificateUtils.extractTelematikID(CertificateUtils.readCertificateFromBytes(certificate));
        // The comparison ignores case, so "1-abc" matches "1-ABC". A null telematikId matches only
        // when extraction also yields null.
        return StringUtils.equalsIgnoreCase(telematikId, certTid);
    }
}
