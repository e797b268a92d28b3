/*
 * Holds a fixed TLS policy: one protocol version, RSA and ECC cipher-suite lists, signature
 * schemes and named groups. Getters hand these lists to the socket-factory decorators and other
 * callers. initTlsSystemProperties writes the groups, the signature schemes and, if asked,
 * revocation switches into process-wide properties, and it logs the active settings.
 */
package de.garvatia.dranovia.clientmodul.util.be.tls;

import static de.garvatia.dranovia.clientmodul.util.be.config.LogTool.LogSeverity.INFO;

import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import java.security.Security;

import javax.net.ssl.HostnameVerifier;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bundles all restrictions on transport layer security.
 */
public class TlsRestrictions {

  private static final Logger LOG = LoggerFactory.getLogger(TlsRestrictions.class);

  private static final String SUPPORTED_PROTOCOL = "TLSv1.2";

  /**
   * Ten suites for RSA-keyed servers, using ECDHE or DHE key exchange.
   */
  private static final String[] SUPPORTED_RSA_CIPHER_SUITES = {
      "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
      "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
      "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256", "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256",
      "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384", "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
      "TLS_DHE_RSA_WITH_AES_256_CCM", "TLS_DHE_RSA_WITH_AES_128_CCM"};
  /**
   * Six suites for ECDSA-keyed servers, all using ECDHE key exchange.
   */
  private static final String[] SUPPORTED_ECC_CIPHER_SUITES = {
      "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
      "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384", "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
      "TLS_ECDHE_ECDSA_WITH_AES_256_CCM", "TLS_ECDHE_ECDSA_WITH_AES_128_CCM"};

  /**
   * Signature schemes in JSSE naming: ECDSA first, then RSA-PSS, then PKCS#1. They are joined with
   * ", " for both the client and server properties.
   */
  private static final String[] ENABLED_SIGN_ALGS = {"ecdsa_secp256r1_sha256", "ecdsa_secp384r1_sha384",
      "ecdsa_secp521r1_sha512",
      "rsa_pss_rsae_sha256", "rsa_pss_rsae_sha384", "rsa_pss_rsae_sha512", "rsa_pss_pss_sha256", "rsa_pss_pss_sha384",
      "rsa_pss_pss_sha512" ,"rsa_pkcs1_sha256", "rsa_pkcs1_sha384", "rsa_pkcs1_sha512"};
  /**
   * Joined with commas into jdk.tls.namedGroups and also returned by getSupportedGroups.
   */
  private static final String[] SUPPORTED_GROUPS = {"brainpoolP256r1", "brainpoolP384r1", "secp256r1", "secp384r1"};

  private TlsRestrictions() {
  }

  public static String getSupportedProtocol() {
    return SUPPORTED_PROTOCOL;
  }

  public static String[] getSupportedProtocols() {
    return new String[] {SUPPORTED_PROTOCOL};
  }

  public static String[] getSupportedCiphersuites() {
    // Builds a new array of 16 entries: the six ECC suites followed by the ten RSA suites.
    return ArrayUtils.addAll(SUPPORTED_ECC_CIPHER_SUITES, SUPPORTED_RSA_CIPHER_SUITES);
  }

  public static String[] getSupportedRsaCipherSuites() {
    // Returns the static array itself, not a copy.
    return SUPPORTED_RSA_CIPHER_SUITES;
  }

  public static String[] getSupportedEccCipherSuites() {
    return SUPPORTED_ECC_CIPHER_SUITES;
  }

  public static String[] getSupportedGroups() {
    return SUPPORTED_GROUPS;
  }

  /**
   * The properties are process-wide, so they reach TLS connections beyond this class. When the
   * flag is false nothing is reset, and revocation settings made elsewhere stay as they were.
   */
  public static void initTlsSystemProperties(boolean enableCertificateRevocationCheck) {
    System.setProperty("jdk.tls.namedGroups", String.join(",", SUPPORTED_GROUPS));

    System.setProperty("jdk.tls.client.SignatureSchemes", String.join(", ", ENABLED_SIGN_ALGS));
    System.setProperty("jdk.tls.server.SignatureSchemes", String.join(", ", ENABLED_SIGN_ALGS));


    LogTool.logOperation(INFO, "Benutzte Cipher-Suiten bei TLS-Verbindungen: {}",
        String.join(",", TlsRestrictions.getSupportedCiphersuites()));
    LogTool.logOperation(INFO, "Benutze Kurven bei TLS-Verbindungen: {}",
        String.join(",", SUPPORTED_GROUPS));
    LogTool.logOperation(INFO, "Benutzte Signaturschemata bei TLS-Verbindungen: {}",
        String.join(", ", ENABLED_SIGN_ALGS));
    LOG.info("Certificate revocation check is: {}", (enableCertificateRevocationCheck) ? "enabled" : "disabled");

    if (enableCertificateRevocationCheck) {
      // Enables revocation checking for JSSE, CRL distribution points for BouncyCastle, and OCSP.
      // OCSP is a security property rather than a system property.
      System.setProperty("com.sun.net.ssl.checkRevocation", "true");
      System.setProperty("org.bouncycastle.x509.enableCRLDP", "true");
      Security.setProperty("ocsp.enable", "true");
    }
  }

  /**
   * Erzeugt einen HostnameVerifier, der den FQDN berücksichtigt.
   *
   * @return HostnameVerifier
   */
  public static HostnameVerifier getFqdnAwareHostnameVerifier() {
    // A new verifier instance is created on each call.
    return new FqdnAwareHostnameVerifier();
  }
}
