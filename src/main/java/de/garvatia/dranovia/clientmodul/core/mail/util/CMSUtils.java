package de.garvatia.dranovia.clientmodul.core.mail.util;

import de.garvatia.dranovia.clientmodul.core.dto.IssuerAndSerial;
import de.garvatia.dranovia.clientmodul.core.mail.model.RecipientInfo;

import jakarta.activation.DataSource;
import jakarta.mail.BodyPart;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimePart;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.MultiMapUtils;
import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;
import org.apache.commons.lang3.ArrayUtils;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.AuthEnvelopedData;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.util.Store;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CMSUtils {

    private static final Logger LOG = LoggerFactory.getLogger(CMSUtils.class);

    private static final String MSG_PARSE_ERROR = "MimePart could not be evaluated as cryptographic message syntax (CMS)";
    private static final String MSG_NO_CMS = "MimePart did not contain cryptographic message syntax (CMS)";

    /**
     * Utility classes have no public constructor.
     */
    private CMSUtils() {
        // NOP
    }

    /**
     * Parse the signed CMS inside the given {@link DataSource}.
     *
     * @param datasource a datasource holding signed CMS DER data
     * @return the parsed object, or an empty Optional
     */
    public static Optional<CMSSignedData> extractSignedCMS(final DataSource datasource) {
        // Parse failures are only logged and turned into an empty Optional. Callers cannot tell a
        // missing datasource from malformed data.
        try {
            if (datasource != null) {
                try (ASN1InputStream cmsInputStream = new ASN1InputStream(datasource.getInputStream())) {
                    return Optional.of(new CMSSignedData(cmsInputStream));
                }
            }
            LOG.warn(MSG_NO_CMS);
        } catch (CMSException | IOException e) {
            LOG.warn(MSG_PARSE_ERROR);
        }
        return Optional.empty();
    }

    /**
     * Parse the enveloped CMS inside the given byte array.
     *
     * @param datasource a byte array holding enveloped CMS DER data
     * @return the parsed object, or an empty Optional
     */
    public static Optional<AuthEnvelopedData> extractEnvelopedCMS(final byte[] datasource) {
        try {
            // A null or zero-length array is treated as "no CMS" without attempting to parse.
            if (ArrayUtils.isNotEmpty(datasource)) {
                try (ASN1InputStream cmsInputStream = new ASN1InputStream(datasource)) {
                    final ContentInfo info = ContentInfo.getInstance(cmsInputStream.readObject());
                    return Optional.of(AuthEnvelopedData.getInstance(info.getContent()));
                }
            }
            LOG.warn(MSG_NO_CMS);
        } catch (IllegalArgumentException | IOException e) {
            LOG.warn(MSG_PARSE_ERROR);
        }
        return Optional.empty();
    }

    /**
     * Verify that the recipients in the inner and outer signature match.
     *
     * @param signedCMS    CmsSignedData
     * @param encryptedCMS AuthEnvelopedData
     * @return true if the recipients in the inner and outer signature match, else false
     */
    public static boolean matchingRecipientMails(final CMSSignedData signedCMS, final AuthEnvelopedData encryptedCMS) {
        // Both sides are reduced to lower-cased identifier → IssuerAndSerialNumber maps. A missing
        // attribute on either side gives an empty map, so two messages that both lack it count as
        // matching.
        final MultiValuedMap<String, IssuerAndSerialNumber> signRecEmails = extractIssuerAndSerials(getSignedAttributes(signedCMS, RecipientInfo.ASN1_RECIPIENT_INFOS_OID));
        final MultiValuedMap<String, IssuerAndSerialNumber> encRecEmails = extractIssuerAndSerials(IterableUtils.find(encryptedCMS.getUnauthAttrs(), RecipientInfo::isRecipientEmailsAttribute));
        // MultiValuedMap.size() counts every identifier/serial pair, not keys. With equal totals
        // and every signed key matched below, the two maps hold exactly the same pairs.
        if (signRecEmails.size() != encRecEmails.size()) {
            return false;
        }
        for (final String identifier : signRecEmails.keySet()) {
            if (encRecEmails.containsKey(identifier)) {
                final Collection<IssuerAndSerialNumber> signedSerials = signRecEmails.get(identifier);
                final Collection<IssuerAndSerialNumber> encSerials = encRecEmails.get(identifier);
                // isEqualCollection ignores order but respects cardinality. A serial listed twice
                // on one side and once on the other makes the check fail.
                if (!CollectionUtils.isEqualCollection(signedSerials, encSerials)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Retrieve the {@code recipient_emails} {@link Attribute} instance from the signed attributes.
     *
     * @param cmsSignedData CmsSignedData
     * @param oid           OID of the recipient_emails attribute
     * @return the recipient_emails {@link Attribute} instance, or null
     */
    private static Attribute getSignedAttributes(final CMSSignedData cmsSignedData, final ASN1ObjectIdentifier oid) {
        // Only the first signer's signed attributes are read. Attributes of further signers never
        // take part in the comparison.
        final SignerInformationStore signerInfos = cmsSignedData.getSignerInfos();
        final SignerInformation first = IterableUtils.first(signerInfos.getSigners());
        final AttributeTable signedAttributes = first.getSignedAttributes();
        return signedAttributes.get(oid);
    }

    /**
     * Get the serial numbers and issuers for the given {@code identifier} from the EncryptedCMS.
     *
     * @param encryptedCMS AuthEnvelopedData
     * @param identifier   Recipient identifier
     * @return the serialnumbers and issuers for the given {@code identifier}, or an empty list
     */
    public static List<IssuerAndSerial> getSerialNumbers(final AuthEnvelopedData encryptedCMS, final String identifier) {
        final MultiValuedMap<String, IssuerAndSerialNumber> extracted = extractIssuerAndSerials(IterableUtils.find(encryptedCMS.getUnauthAttrs(), RecipientInfo::isRecipientEmailsAttribute));
        // Keys were stored lower-cased with Locale.GERMAN, so the lookup must fold case the same
        // way. An unknown identifier yields an empty list.
        final String identifierLc = identifier.toLowerCase(Locale.GERMAN);
        return extracted.get(identifierLc).stream().map(CMSUtils::toIssuerAndSerial).collect(Collectors.toList());
    }

    /**
     * Values conversion.
     *
     * @param issuerAndSerial info from the CMS
     * @return a convenience object
     */
    private static IssuerAndSerial toIssuerAndSerial(final IssuerAndSerialNumber issuerAndSerial) {
        // The serial number is rendered as a decimal string of its integer value.
        return new IssuerAndSerial(issuerAndSerial.getName(), issuerAndSerial.getCertificateSerialNumber().getValue().toString());
    }

    /**
     * Extract the issuer identifiers and serial numbers from the {@code attribute} instance
     *
     * @param attribute recipient_emails Attribute
     * @return a map consisting of 'identifier' => [issuer DN, serial]
     */
    private static MultiValuedMap<String, IssuerAndSerialNumber> extractIssuerAndSerials(final Attribute attribute) {
        if (attribute != null) {
            // An Attribute is a SEQUENCE of type and value SET. Its primitive form is handed on so
            // the value SET can be read at index 1.
            return extractIssuerAndSerials(attribute.toASN1Primitive());
        }
        return MultiMapUtils.emptyMultiValuedMap();
    }

    /**
     * Extracts a multivalued map of issuer and serial numbers from an ASN.1-encoded sequence.
     *
     * @param sequence the ASN.1-encoded sequence containing the issuer and serial numbers
     * @return a multivalued map of issuers and serial numbers, or an empty map if the sequence
     * is null or not a recipient emails attribute
     */
    private static MultiValuedMap<String, IssuerAndSerialNumber> extractIssuerAndSerials(final ASN1Encodable sequence) {
        // The attribute type is checked before the casts below. Any other attribute, or null,
        // yields an empty map rather than a ClassCastException.
        if (sequence != null && RecipientInfo.isRecipientEmailsAttribute(sequence)) {
            final MultiValuedMap<String, IssuerAndSerialNumber> map = new ArrayListValuedHashMap<>();
            // Each element of the value SET is expected to be a two-element SEQUENCE: an
            // identifier followed by an IssuerAndSerialNumber.
            final ASN1Set recipientEmails = (ASN1Set) ((ASN1Sequence) sequence).getObjectAt(1);
            for (final ASN1Encodable encodable : recipientEmails) {
                final String identifier = extractIdentifier(encodable);
                final IssuerAndSerialNumber serial = extractSerial(encodable);
                // Elements that are not two-element sequences are skipped silently. Several
                // serials for one identifier are kept side by side because ArrayListValuedHashMap
                // allows duplicates.
                if (identifier != null && serial != null) {
                    map.put(identifier.toLowerCase(Locale.GERMAN), serial);
                }
            }
            return map;
        }
        return MultiMapUtils.emptyMultiValuedMap();
    }

    /**
     * Extract the identifier from an {@link ASN1Encodable}.
     *
     * @param encodable ASN.1 sequence containing an identifier
     * @return an identifier string, or null if the encodable did not contain an identifier
     */
    private static String extractIdentifier(final ASN1Encodable encodable) {
        if (encodable instanceof ASN1Sequence && ((ASN1Sequence) encodable).size() == 2) {
            // The identifier is whatever toString() of the first element gives. It is lower-cased
            // by the caller.
            return ((ASN1Sequence) encodable).getObjectAt(0).toString();
        }
        return null;
    }

    /**
     * Extract the issuer and serial number from {@link ASN1Encodable}.
     *
     * @param encodable ASN.1 sequence containing an issuer and serial number
     * @return the issuer and serial number, or null if the encodable did not contain one
     */
    private static IssuerAndSerialNumber extractSerial(final ASN1Encodable encodable) {
        if (encodable instanceof ASN1Sequence && ((ASN1Sequence) encodable).size() == 2) {
            return IssuerAndSerialNumber.getInstance(((ASN1Sequence) encodable).getObjectAt(1));
        }
        return null;
    }

    /**
     * Get the message (i.e. content) out of a signed CMS (cryptographic message syntax) wrapped mail body part.
     *
     * @param part a MimePart
     * @return the content of the MimePart, i.e. a MimeMessage, or null if the part is no CMS
     * @throws MessagingException if the content is not accessible, e.g. the underlying InputStream is closed.
     * @throws IOException        if a stream for the signed content cannot be obtained
     * @throws CMSException       if a stream for the signed content cannot be obtained
     */
    public static MimeMessage extractSignedContent(final MimePart part) throws MessagingException, IOException, CMSException {
        // Only application/pkcs7-mime parts are parsed. Null or any other type is logged and
        // yields null instead of an exception.
        if (part != null && part.isMimeType("application/pkcs7-mime")) {
            try (ASN1InputStream cmsInputStream = new ASN1InputStream(part.getDataHandler().getInputStream())) {
                final CMSSignedData signedData = new CMSSignedData(cmsInputStream);
                // The signed content must be encapsulated and held as a byte array. It is
                // re-parsed as a MIME message without a mail session.
                final CMSProcessableByteArray signedContent = (CMSProcessableByteArray) signedData.getSignedContent();
                return MimeUtils.createSessionlessMessage(signedContent.getInputStream());
            }
        }
        LOG.warn(MSG_NO_CMS);
        return null;
    }

    /**
     * Extract the signer X509 certificate from a MimeMessage containing S/MIME signatures.
     *
     * @param message the MimeMessage containing S/MIME signatures
     * @return the signer's X509 certificate, or null if none was found
     */
    public static X509Certificate extractSignerCertificate(MimeMessage message)
            throws MessagingException, CertificateException, IOException, CMSException {
        return extractFromPart(message);
    }

    private static X509Certificate extractFromPart(final Part part) throws MessagingException, IOException, CMSException, CertificateException {
        if (part.isMimeType("application/pkcs7-mime")) {
            try (InputStream is = part.getInputStream()) {
                final CMSSignedData signedData = new CMSSignedData(is);
                return extractCertFromSignedData(signedData);
            }
        } else if (part.isMimeType("multipart/signed")) {
            final MimeMultipart multipart = (MimeMultipart) part.getContent();
            // In multipart/signed the signature is the second body part; the first holds the
            // signed content.
            final BodyPart signaturePart = multipart.getBodyPart(1);
            try (InputStream is = signaturePart.getInputStream()) {
                final CMSSignedData signedData = new CMSSignedData(is);
                return extractCertFromSignedData(signedData);
            }
        } else if (part.isMimeType("multipart/*")) {
            final Multipart multipart = (Multipart) part.getContent();
            // Searches depth-first through nested parts; the first certificate found wins.
            for (int i = 0; i < multipart.getCount(); i++) {
                final X509Certificate cert = extractFromPart(multipart.getBodyPart(i));
                if (cert != null) return cert;
            }
        }
        return null;
    }

    private static X509Certificate extractCertFromSignedData(CMSSignedData signedData)
            throws CertificateException, IOException {
        final SignerInformationStore signers = signedData.getSignerInfos();
        final Store<X509CertificateHolder> certStore = signedData.getCertificates();

        for (final SignerInformation signer : signers.getSigners()) {
            // The first signer whose certificate is embedded in the message decides the result.
            // Returns null if no signer's certificate is included.
            final Collection<X509CertificateHolder> matches = certStore.getMatches(signer.getSID());
            if (!matches.isEmpty()) {
                final X509CertificateHolder holder = matches.iterator().next();
                final CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                // The holder is re-encoded so a JCA X509Certificate is returned instead of the
                // Bouncy Castle holder.
                try (InputStream certStream = new ByteArrayInputStream(holder.getEncoded())) {
                    return (X509Certificate) certFactory.generateCertificate(certStream);
                }
            }
        }
        return null;
    }
}
