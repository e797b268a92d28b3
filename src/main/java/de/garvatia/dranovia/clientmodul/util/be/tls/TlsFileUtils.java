/*
 * Loads X.509 certificates and PKCS#12 private-key entries from files, streams or byte arrays, and
 * returns a certificate's encoded bytes. The file-based methods open a stream and delegate to the
 * stream-based ones, which do the parsing. Each failure is logged through LogTool and then passed
 * to ExceptionUtils.changeAndThrowException with a context message, so callers get an exception
 * rather than the null written after it. PKCS#12 data is tried with the default provider first and
 * then with the BC provider.
 */
package de.garvatia.dranovia.clientmodul.util.be.tls;

import static de.garvatia.dranovia.clientmodul.util.be.config.LogTool.LogSeverity.ERROR;
import static de.garvatia.dranovia.clientmodul.util.be.config.LogTool.LogSeverity.INFO;

import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.apache.deltaspike.core.util.ExceptionUtils;

public class TlsFileUtils {

  private static final String X_509 = "X.509";

  /**
   * Static-only helper; the private constructor blocks instantiation.
   */
  private TlsFileUtils() {
  }

  /**
   * The try-with-resources closes the file stream whether parsing succeeds or not. A missing file
   * arrives here as FileNotFoundException, which is an IOException.
   */
  public static X509Certificate readCertificateFromPem(File pemFile) {
    try (FileInputStream stream = new FileInputStream(pemFile)) {
      return readCertificateFromPemStream(stream);
    } catch (IOException e) {
      LogTool.logOperation(ERROR, "Die Zertifikatsdatei konnte nicht eingelesen werden ({})",
          e.getMessage());
      // The rethrown exception carries the file path, so the null return below is not expected to
      // run.
      ExceptionUtils.changeAndThrowException(e, "Error loading certificate from " + pemFile);
      return null;
    }
  }

  public static X509Certificate readCertificateFromPemStream(InputStream stream) {
    try {
      // An X.509 CertificateFactory accepts DER bytes or Base64 text between BEGIN/END CERTIFICATE
      // markers. generateCertificate reads only the first certificate in the stream.
      CertificateFactory cf = CertificateFactory.getInstance(X_509);
      return (X509Certificate) cf.generateCertificate(stream);
    } catch (CertificateException e) {
      LogTool.logOperation(ERROR,
          "Das Zertifikat konnte nicht aus dem Stream gelesen werden ({})", e.getMessage());
      ExceptionUtils.changeAndThrowException(e, "Error loading certificate from stream");
      return null;
    }
  }

  public static PrivateKeyEntry readPrivateKeyEntryFromPkcs12File(
      File pkcs12File,
      String certificatePassword) {
    try (FileInputStream stream = new FileInputStream(pkcs12File)) {
      return readPrivateKeyEntryFromStream(stream, certificatePassword);
    } catch (IOException e) {
      LogTool.logOperation(ERROR,
          "Der private Schlüssel konnte nicht aus der Datei gelesen werden ({})", e.getMessage());
      ExceptionUtils.changeAndThrowException(e, "Error reading private key from file " + pkcs12File);
      return null;
    }
  }

  public static PrivateKeyEntry readPrivateKeyEntryFromStream(InputStream stream,
      String certificatePassword) {
    try {
      // Zertifikatdaten als Byte-Array laden
      byte[] pkcs12Data = stream.readAllBytes();
      // A null password throws here. Like every failure in this block, it is caught below, logged
      // and rethrown.
      char[] password = certificatePassword.toCharArray();

      // Try to load the PKCS12 file with the default Provider first
      KeyStore ks = loadPkcs12(pkcs12Data, password);

      // Load private key and certificate chain
      String alias = ks.aliases().nextElement();
      // Only the first alias is used, and the store password also serves as the key password. An
      // empty store makes nextElement throw, and that exception is caught below.
      PrivateKey privateKey = (PrivateKey) ks.getKey(alias, password);
      Certificate[] certificateChain = ks.getCertificateChain(alias);
      // If the first alias holds no key entry, the key or chain is null and the PrivateKeyEntry
      // constructor rejects it.
      return new PrivateKeyEntry(privateKey, certificateChain);
    } catch (Exception e) {
      LogTool.logOperation(ERROR,
          "Der private Schlüssel konnte nicht vom Stream gelesen werden ({})", e.getMessage());
      ExceptionUtils.changeAndThrowException(e, "Error reading private key from stream");
    }
    // instruction will never be reached !
    throw new RuntimeException();
  }

  /**
   * Parses the bytes with the default PKCS12 keystore. On any failure, including a wrong password,
   * it retries with the BC provider on a fresh stream over the same bytes. If BC is not registered
   * or also fails, that second exception propagates and the first is only logged at INFO.
   */
  private static KeyStore loadPkcs12(byte[] pkcs12Data, char[] password) throws Exception {
    try {
      // Versuch, das PKCS12-Zertifikat mit der Standard-Provider zu laden
      KeyStore ks = KeyStore.getInstance("pkcs12");
      ks.load(new ByteArrayInputStream(pkcs12Data), password);
      return ks;
    } catch (Exception e) {
      // Bei Fehlschlag: mit BouncyCastle versuchen
      LogTool.logOperation(INFO, "Standard PKCS12-Provider fehlgeschlagen, versuche BouncyCastle-Provider: {}", e.getMessage());
      KeyStore ks = KeyStore.getInstance("pkcs12", "BC");
      ks.load(new ByteArrayInputStream(pkcs12Data), password);
      return ks;
    }
  }

  /**
   * The bytes go to CertificateFactory unchanged, so DER or PEM-armoured Base64 input are both
   * accepted.
   */
  public static Certificate readCertificateFromBase64String(byte[] certB64) {
    ByteArrayInputStream inputStream = new ByteArrayInputStream(certB64);
    Certificate connectorCertificate;
    try {
      CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
      connectorCertificate = certFactory.generateCertificate(inputStream);
    } catch (CertificateException e) {
      LogTool.logOperation(ERROR, "Das Zertifikat konnte nicht aus dem Base64 String extrahiert werden ({})",
          e.getMessage());
      ExceptionUtils.changeAndThrowException(e, "Error decoding certificate by base64 string");
      return null;
    }
    return connectorCertificate;
  }

  /**
   * Returns the certificate's standard encoding, DER for X.509, as raw bytes; no Base64 step
   * happens here.
   */
  public static byte[] encodeCertToBase64(Certificate cert) {
    try {
      return cert.getEncoded();
    } catch (CertificateEncodingException e) {
      LogTool.logOperation(ERROR, "Das Zertifikat konnte nicht in base64 umgewandelt werden ({})",
          e.getMessage());
      ExceptionUtils.changeAndThrowException(e, "Error getting base64 string from cert");
      return null;
    }
  }
}
