/*
 * Wraps the DER-encoded OCSP response carried in a verification report's OCSP validity element. It
 * exposes the certificate status, the production time, and a responder location taken from the
 * first embedded certificate. The constructor parses the bytes once into a BasicOCSPResp. If the
 * input is null, has no OCSP value or fails to parse, that field stays null and each getter falls
 * back: UNKNOWN for the state, null for the time and the URI.
 */
package de.garvatia.dranovia.clientmodul.core.crypto.konnektor;

import java.io.IOException;
import java.time.Instant;
import java.util.Date;
import java.util.Optional;
import java.util.stream.Stream;

import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.OCSPValidityType;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OCSPResponseAdapter {

    private final static Logger LOG = LoggerFactory.getLogger(OCSPResponseAdapter.class);
    private BasicOCSPResp responseObject;

    public OCSPResponseAdapter(OCSPValidityType ocspValidity) {
        if (ocspValidity != null && ocspValidity.getOCSPValue() != null) {
            // Try-with-resources closes the ASN.1 stream; only the first ASN.1 object in the byte
            // array is read.
            try (var stream = new ASN1InputStream(ocspValidity.getOCSPValue())) {
                ASN1Primitive ocsp;
                ocsp = stream.readObject();
                var instance = new OCSPResp(OCSPResponse.getInstance(ocsp));
                this.responseObject = (BasicOCSPResp) instance.getResponseObject();
            } catch (IOException | OCSPException e) {
                // IOException and OCSPException are logged at warn level and swallowed, so
                // construction does not fail for them and the adapter simply reports no data.
                LOG.warn("no ocsp response available", e);
            }
        }
    }

    public OCSPState getState() {
        // Only the first single response is considered; with none present the result is UNKNOWN,
        // never null.
        Optional<SingleResp> singleResp = getRelevant();
        if (singleResp.isPresent()) {
            CertificateStatus state = singleResp.get().getCertStatus();
            return OCSPState.valueOf(state);
        }
        return OCSPState.UNKNOWN;
    }

    /**
     * The instant at which the responder produced the response (producedAt), or null without a
     * parsed response.
     */
    public Instant getCheckedTime() {
        return Optional.ofNullable(responseObject)
                .map(BasicOCSPResp::getProducedAt)
                .map(Date::toInstant)
                .orElse(null);
    }

    public String getServiceProviderURI() {
        if (responseObject == null) {
            return null;
        }
        // Chains optional mappings: first embedded certificate, its Authority Information Access
        // extension, the first non-null access description, then that description's location name
        // as a string. Any step that maps to null, or a response without certificates, yields
        // null.
        return Stream.of(responseObject.getCerts())
                .findFirst()
                .map(X509CertificateHolder::getExtensions)
                .map(AuthorityInformationAccess::fromExtensions)
                .map(AuthorityInformationAccess::getAccessDescriptions)
                .map(ObjectUtils::firstNonNull)
                .map(AccessDescription::getAccessLocation)
                .map(GeneralName::getName)
                .map(ASN1Encodable::toString)
                .orElse(null);
    }

    /**
     * ArrayUtils.isNotEmpty covers both a null and an empty response array, so index 0 is read
     * only when it exists.
     */
    private Optional<SingleResp> getRelevant() {
        if (responseObject != null && ArrayUtils.isNotEmpty(responseObject.getResponses())) {
            return Optional.ofNullable(responseObject.getResponses()[0]);
        }
        return Optional.empty();
    }
}
