package de.garvatia.dranovia.clientmodul.core.mail.util;

import de.garvatia.dranovia.clientmodul.core.util.Base64Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.isismtt.ISISMTTObjectIdentifiers;
import org.bouncycastle.asn1.isismtt.x509.AdmissionSyntax;
import org.bouncycastle.asn1.isismtt.x509.Admissions;
import org.bouncycastle.asn1.isismtt.x509.ProfessionInfo;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility Klasse für die Handhabung von X509 Zertifikaten.
 */
public class CertificateUtils {

    private static final Logger LOG = LoggerFactory.getLogger(CertificateUtils.class);

    private static final String ADMISSION_OID = ISISMTTObjectIdentifiers.id_isismtt_at_admission.getId();

    /**
     * Utility classes have no public constructor.
     */
    private CertificateUtils() {
        // NOP
    }

    /**
     * Extract the subject common name as string from the given X509v3 certificate.
     *
     * @param certificate an X509v3 certificate
     * @return the subject common name
     */
    public static String extractSubjectCN(final X509Certificate certificate) {
        // The principal is rendered as an RFC 1779 string and parsed again to look up CN
        // attributes. Only the first CN is returned, and "" if there is none.
        final X500Name x500Name = new X500Name(certificate.getSubjectX500Principal().getName(X500Principal.RFC1779));
        final RDN[] rdNs = x500Name.getRDNs(BCStyle.CN);
        if (ArrayUtils.isNotEmpty(rdNs)) {
            return rdNs[0].getFirst().getValue().toString();
        }
        return "";
    }

    /**
     * Extract the issuer DN as string from the given X509v3 certificate.
     *
     * @param certificate an X509v3 certificate
     * @return the issuer DN
     */
    public static String extractIssuerDN(final X509Certificate certificate) {
        return certificate.getIssuerX500Principal().getName(X500Principal.RFC1779);
    }

    /**
     * Extract the telematik-id from the given X509v3 certificate.
     *
     * @param certificate an X509v3 certificate
     * @return the telematik-id
     */
    public static String extractTelematikID(final X509Certificate certificate) {
        if (certificate != null) {
            ASN1Primitive extension;
            // Any exception while reading the admission extension is logged and treated as absent,
            // so the method returns "" instead of throwing.
            try {
                extension = JcaX509ExtensionUtils.parseExtensionValue(certificate.getExtensionValue(ADMISSION_OID));
            } catch (Exception e) {
                extension = null;
                LOG.warn("admission extension in certificate {} can not be parsed", certificate.getSubjectX500Principal(), e);
            }
            // Takes the registration number of the first profession info in the first admission
            // entry. A null at any step gives "".
            return Optional.ofNullable(extension)
                    .map(AdmissionSyntax::getInstance)
                    .map(AdmissionSyntax::getContentsOfAdmissions)
                    .map(ObjectUtils::firstNonNull)
                    .map(Admissions::getProfessionInfos)
                    .map(ObjectUtils::firstNonNull)
                    .map(ProfessionInfo::getRegistrationNumber)
                    .orElse("");
        }
        return "";
    }

    /**
     * Prüfung ob alle übergebenen Zertifikate die gleiche TelematikID enthalten.
     *
     * @param certificates {@link X509Certificate}...
     * @return {@code true} wenn alle Zertifikate die gleiche TelematikID enthalten
     */
    public static boolean hasMatchingTelematikID(final X509Certificate... certificates) {
        return hasMatchingTelematikID(Arrays.asList(certificates));
    }

    /**
     * Prüfung ob alle übergebenen Zertifikate die gleiche TelematikID enthalten.
     *
     * @param certificates {@link X509Certificate} Liste
     * @return {@code true} wenn alle Zertifikate die gleiche TelematikID enthalten
     */
    public static boolean hasMatchingTelematikID(final List<X509Certificate> certificates) {
        // Null, empty and single-element lists count as matching. Certificates without an ID map
        // to "", so two such certificates also match. Example: IDs "1-2", "1-2", "" give two
        // distinct values and so false.
        if (CollectionUtils.isNotEmpty(certificates) && certificates.size() > 1) {
            return certificates.stream()
                    .map(CertificateUtils::extractTelematikID)
                    .distinct()
                    .count() == 1;
        }
        return true;
    }

    /**
     * Die Methode konvertiert eine übergebene Instanz {@link Certificate} in eine Instanz {@link X509Certificate}.
     *
     * @param certificate die zu konvertierende Instanz
     * @return die Instanz {@link X509Certificate}
     * @throws CertificateException im Falle eines Fehlers
     */
    public static X509Certificate convertToX509Certificate(final Certificate certificate) throws CertificateException {
        final CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        final InputStream in = new ByteArrayInputStream(certificate.getEncoded());
        return (X509Certificate) certFactory.generateCertificate(in);
    }

    public static X509Certificate readCertificateFromBytes(byte[] certificateBytes) {

        try {

            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certificateBytes));
        } catch (CertificateException e) {
            LOG.error(
                    "Fehler beim Parsen eines X509 Zertifikats: {}",
                    e.getMessage(),
                    e
            );

            // The byte count is reported instead of the content; the parse error itself is only in
            // the log.
            throw new RuntimeException("Error creating certificate from " + certificateBytes.length + " bytes");
        }
    }

    public static X509Certificate createCertificateFromBase64(String base64Enc) throws Exception {

        // Strips the PEM armour lines so only the Base64 body is decoded.
        base64Enc = base64Enc.replace("-----BEGIN CERTIFICATE-----", "")
                .replace("-----END CERTIFICATE-----", "");
        byte[] decoded = Base64Util.decode(base64Enc);

        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(decoded));
    }

    public static String exportToPem(Certificate certificate) throws IOException {
        StringWriter sw = new StringWriter();
        // The writer is closed before reading the buffer so the PEM output is flushed completely.
        try (JcaPEMWriter jpw = new JcaPEMWriter(sw)) {
            jpw.writeObject(certificate);
        }

        return sw.toString();
    }

  public static String getCertificateFingerprint(X509Certificate cert) throws Exception {
    // SHA-256 over the DER encoding, rendered as 64 upper-case hex characters.
    MessageDigest md = MessageDigest.getInstance("SHA-256");
      byte[] der = cert.getEncoded();
    md.update(der);
    byte[] digest = md.digest();
    return new String(Hex.encode(digest)).toUpperCase();
  }
}
