package de.garvatia.dranovia.clientmodul.util.be.tls;

import java.net.IDN;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.isismtt.x509.AdmissionSyntax;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility-Klasse für die Validierung von Zertifikaten im Rahmen der dranovia-TI. Enthält
 * Methoden für die FQDN- und ProfessionOID-Prüfung sowie für die Extraktion von ProfessionOIDs
 * aus X.509-Zertifikaten.
 */
public class CertificateValidationUtil {

  /**
   * Öffentliche Konstante für die erlaubte ProfessionOID.
   */
  public static final String PROFESSION_OID = "1.2.276.0.76.4.172";

  /**
   * OID zum Extrahieren von ProfessionOIDs aus Zertifikaten
   */
  public static final String ADMISSIONS_OID = "1.3.36.8.3.3";

  private static final Logger LOG = LoggerFactory.getLogger(CertificateValidationUtil.class);

  /**
   * Prüft, ob das Zertifikat einen FQDN im SAN oder CN enthält, der zum erwarteten Wert passt, und
   * dass die ProfessionOID im Zertifikat dem erwarteten Wert entspricht.
   *
   * @param cert        Zertifikat, das geprüft wird
   * @param expectedFqdn Erwarteter FQDN aus der Konfiguration
   * @throws SecurityException falls FQDN oder ProfessionOID nicht übereinstimmen
   */
  public static void validateFqdnAndProfessionOid(X509Certificate cert, String expectedFqdn)
      throws SecurityException {
    // The ProfessionOID is checked before the FQDN, so a certificate failing both checks reports
    // the ProfessionOID error.
    final String professionOidFromCert = extractProfessionOidFromCertificate(cert);
    if (!PROFESSION_OID.equals(professionOidFromCert)) {
      throw new SecurityException(
          "ProfessionOID im Zertifikat stimmt nicht mit erwartetem Wert überein"
              + "oder ist nicht vorhanden! Erwartet: " + PROFESSION_OID);
    } else {
      LOG.debug("Gefundene ProfessionOID im Zertifikat: {} erfolgreich geprüft",
          professionOidFromCert);
    }

    // A null or blank expectedFqdn always fails here, because matchesFqdn returns false for it.
    if (!matchesFqdn(cert, expectedFqdn)) {
      throw new SecurityException(
          "FQDN im Zertifikat stimmt nicht mit erwartetem Wert überein! Erwartet: " + expectedFqdn);
    } else {
      LOG.debug("FQDN im Zertifikat erfolgreich geprüft: {}", expectedFqdn);
    }
  }

  /**
   * Prüft, ob der erwartete FQDN im SubjectAlternativeName oder im SubjectDN (als CN) vorkommt.
   * Unterstützt Wildcards im SAN/CN (z.B. *.example.com).
   *
   * @param cert        Zertifikat
   * @param expectedFqdn Erwarteter FQDN
   * @return true, wenn FQDN im Zertifikat gefunden wird
   */
  public static boolean matchesFqdn(X509Certificate cert, String expectedFqdn) {
    // Null- und Empty-Check für expectedFqdn
    if (expectedFqdn == null || expectedFqdn.isBlank()) {
      // A blank expected value never matches, whatever the certificate holds.
      return false;
    }

    // Lowercased here and normalized again in hostnameMatches, so the casing of either side does
    // not matter.
    final String host = expectedFqdn.toLowerCase(Locale.ROOT);
    // Stays false when the certificate has no SAN extension; only then is the CN fallback below
    // used.
    boolean hasSan = false;

    try {
      // 1. SubjectAlternativeName prüfen (bevorzugt)
      final Collection<List<?>> sanEntries = cert.getSubjectAlternativeNames();
      if (sanEntries != null) {
        // Once a SAN block exists, the CN is not consulted, even if no SAN entry matches.
        hasSan = true; // SAN-Block vorhanden
        for (final List<?> sanEntry : sanEntries) {
          // Each SAN entry is a two-element list: the general-name type tag, then its value.
          final int type = (Integer) sanEntry.get(0);
          final Object value = sanEntry.get(1);
          // DNS (2) oder URI (6)
          if (type == 2 || type == 6) {
            // A URI value matches only if its whole text equals the host or fits a wildcard; no
            // scheme or path is stripped.
            final String san = value.toString().toLowerCase(Locale.ROOT);
            if (hostnameMatches(host, san)) {
              return true;
            }
          }
        }
      }
    } catch (final Exception e) {
      // An exception thrown while reading the SAN block leaves hasSan false, so the CN is checked.
      // An exception thrown while looping over entries leaves it true, so the result is false.
      LOG.error(e.getMessage(), e);
    }

    // 2. Fallback: SubjectDN (CN) prüfen
    // Wenn SAN fehlt => CN zulassen
    // Wenn SAN vorhanden => CN darf host nicht allein bestätigen
    if (!hasSan) {
      // Kein SAN → CN darf matchen (Legacy-Zertifikate)
      final String cn = extractCn(cert);
      // A certificate without a CN yields false.
      return cn != null && hostnameMatches(host, cn);
    } else {
      // SAN vorhanden → CN darf NICHT matchen
      return false;
    }
  }

  /**
   * Prüft ob ein FQDN auf ein Wildcard-Pattern passt.
   *
   * <p>Erlaubt sind nur Wildcards der Form {@code *.domain.com}.
   * Mehrfache oder mittlere Wildcards werden abgelehnt.
   *
   * @param host       FQDN der Zielsession
   * @param pattern    Wert aus dem Zertifikat (SAN oder CN)
   * @return true wenn der Host auf das Pattern passt
   */
  private static boolean hostnameMatches(String host, String pattern) {
    // Normalisiere beide Hostnamen mittels IDN für korrektes Punycode-Handling
    final String normalizedHost = normalizeHostname(host);
    // Both sides are normalized the same way, so the Unicode and Punycode forms of one name
    // compare equal.
    final String normalizedPattern = normalizeHostname(pattern);

    // Exakter Vergleich (case-insensitive)
    if (normalizedHost.equals(normalizedPattern)) {
      return true;
    }

    // Wildcard-Logik: Nur am linken Ende, nur einfach
    if (normalizedPattern.startsWith("*.")) {
      // Mehrfache Wildcards prüfen
      if (normalizedPattern.indexOf('*', 1) != -1) {
        // Searching from index 1 skips the leading star; any second star rejects the pattern.
        LOG.warn("Mehrfache Wildcards im Zertifikat nicht erlaubt: {}", normalizedPattern);
        return false;
      }

      // For "*.example.com" the suffix is "example.com".
      final String suffix = normalizedPattern.substring(2); // z.B. "example.com"
      // Suffix darf nicht leer sein
      if (suffix.isEmpty()) {
        // The bare pattern "*." leaves an empty suffix and matches nothing.
        return false;
      }

      // Keine Wildcards im Suffix
      if (suffix.contains("*")) {
        return false;
      }

      // Host muss auf das Suffix enden (an einer Label-Grenze)
      if (!normalizedHost.endsWith("." + suffix)) {
        // The leading dot enforces a label boundary: "badexample.com" does not end with
        // ".example.com", and neither does "example.com" itself.
        return false;
      }

      // Genau EINE zusätzliche linke Subdomain-Label erlaubt
      final long hostDots = normalizedHost.chars().filter(ch -> ch == '.').count();
      final long suffixDots = suffix.chars().filter(ch -> ch == '.').count();

      // For example, "a.example.com" has 2 dots and the suffix "example.com" has 1, so it matches.
      // "a.b.example.com" has 3 dots and is rejected.
      return hostDots == suffixDots + 1;
    }

    // Wildcard irgendwo anders → ungültig
    if (normalizedPattern.contains("*")) {
      LOG.warn("Wildcard in ungültiger Position: {}", normalizedPattern);
      return false;
    }

    return false;
  }

  /**
   * Normalisiert einen Hostnamen mittels IDN für korrektes Unicode/Punycode-Handling.
   *
   * @param hostname der zu normalisierende Hostname
   * @return der normalisierte Hostname (ASCII, lowercase)
   */
  private static String normalizeHostname(String hostname) {
    if (hostname == null) {
      // A null name normalizes to empty, so it cannot equal a non-empty host.
      return "";
    }
    try {
      // IDN.toASCII konvertiert Unicode zu Punycode
      return IDN.toASCII(hostname).toLowerCase(Locale.ROOT);
    } catch (Exception e) {
      // IDN.toASCII throws IllegalArgumentException for names it rejects, such as labels over 63
      // characters; the plain lowercase form is compared instead.
      LOG.warn("Fehler bei IDN-Normalisierung für: {}", hostname, e);
      // Fallback: einfache lowercase-Konvertierung
      return hostname.toLowerCase(Locale.ROOT);
    }
  }

  /**
   * Extrahiert den CN (Common Name) aus dem Subject DN eines Zertifikats.
   *
   * @param cert X.509-Zertifikat
   * @return CN als String oder null
   */
  private static String extractCn(X509Certificate cert) {
    // getName returns RFC 2253 form with the most specific RDN first; the first CN found in that
    // order is returned.
    final String dn = cert.getSubjectX500Principal().getName();
    final String[] parts = dn.split(",");
    for (final String part : parts) {
      final String trimmed = part.trim();
      if (trimmed.startsWith("CN=")) {
        // Lowercased so it compares with the lowercased host.
        return trimmed.substring(3).toLowerCase(Locale.ROOT);
      }
    }
    return null;
  }

  /**
   * Extrahiert die ProfessionOID aus einem X.509-Zertifikat. Prüft kritische und nicht-kritische
   * Extensions auf die ProfessionOID.
   *
   * @param cert X.509-Zertifikat
   * @return ProfessionOID als String oder null, falls nicht gefunden
   */
  public static String extractProfessionOidFromCertificate(X509Certificate cert) {
    // Only PROFESSION_OID or null is ever returned. Any parse error in any step is logged and
    // yields null, which validateFqdnAndProfessionOid treats as a mismatch.
    try {
      // 1. Suche in kritischen und nicht-kritischen Extensions mit bekanntem OID
      var allExts = new HashSet<String>();
      if (cert.getCriticalExtensionOIDs() != null) {
        allExts.addAll(cert.getCriticalExtensionOIDs());
      }
      if (cert.getNonCriticalExtensionOIDs() != null) {
        allExts.addAll(cert.getNonCriticalExtensionOIDs());
      }
      // This matches only when an extension's own OID equals PROFESSION_OID; extension contents
      // are not inspected here.
      for (String oid : allExts) {
        if (PROFESSION_OID.equals(oid)) {
          return oid;
        }
      }

      // 2. QCStatements (RFC 3739)
      byte[] qcStatements = cert.getExtensionValue(Extension.qCStatements.getId());
      if (qcStatements != null) {
        var seq = (ASN1Sequence) ASN1Primitive.fromByteArray(
            ASN1OctetString.getInstance(qcStatements).getOctets());
        for (int i = 0; i < seq.size(); i++) {
          var qc = QCStatement.getInstance(seq.getObjectAt(i));
          // Only the statement identifier is compared, not the statement info.
          if (qc.getStatementId().getId().equals(PROFESSION_OID)) {
            return qc.getStatementId().getId();
          }
        }
      }

      // 3. SubjectDirectoryAttributes (RFC 3739, z.B. 2.5.29.9)
      var sda = cert.getExtensionValue("2.5.29.9");
      if (sda != null) {
        var seq = (ASN1Sequence) ASN1Primitive.fromByteArray(
            ASN1OctetString.getInstance(sda).getOctets());
        for (int i = 0; i < seq.size(); i++) {
          // Each attribute is a SEQUENCE whose first element is the type OID; only that type is
          // compared, not the attribute values.
          var attr = (ASN1Sequence) seq.getObjectAt(i);
          var oid = (ASN1ObjectIdentifier) attr.getObjectAt(0);
          if (oid.getId().equals(PROFESSION_OID)) {
            return oid.getId();
          }
        }
      }

      // 4. ISIS-MTT Admissions (klassisch, OID 1.3.36.8.3.3)
      byte[] extValue = cert.getExtensionValue(ADMISSIONS_OID);
      if (extValue != null) {
        var octetString = ASN1OctetString.getInstance(extValue);
        // Reads a single ASN.1 object from the unwrapped extension octets.
        var ais = new ASN1InputStream(octetString.getOctets());
        var derObj = ais.readObject();
        var admissionSyntax = AdmissionSyntax.getInstance(derObj);
        for (var admission : admissionSyntax.getContentsOfAdmissions()) {
          for (var professionInfo : admission.getProfessionInfos()) {
            for (var professionOid : professionInfo.getProfessionOIDs()) {
              // The first match across all admissions and profession infos wins.
              if (PROFESSION_OID.equals(professionOid.getId())) {
                return professionOid.getId();
              }
            }
          }
        }
      }
      // Keine ProfessionOID gefunden
    } catch (Exception e) {
      LOG.error("Fehler beim Extrahieren der ProfessionOID aus dem Zertifikat", e);
    }
    // Also reached when none of the four sources contains the OID.
    return null;
  }

  /**
   * Prüft, ob der übergebene String eine gültige IP-Adresse ist (IPv4 oder IPv6).
   * <p>Verwendet InetAddress.getByName, um das Format zu validieren.</p>
   *
   * @param address die zu prüfende Adresse
   * @return true, wenn es sich um eine gültige IP-Adresse handelt, sonst false
   */
  public static boolean isIpAddress(String address) {
    // Null or blank input is rejected before any lookup.
    if (address == null || address.trim().isEmpty()) {
      return false;
    }
    try {
      // getByName may resolve a host name through DNS; a resolved name fails the textual
      // comparison below unless it contains a colon.
      var inetAddress = InetAddress.getByName(address.trim());
      // Prüfe, ob die Adresse exakt der Eingabe entspricht (keine DNS-Namen)
      return inetAddress.getHostAddress().equals(address.trim()) || address.trim().contains(":");
    } catch (UnknownHostException e) {
      return false;
    }
  }
}
