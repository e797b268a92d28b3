package de.garvatia.dranovia.clientmodul.core.tls;

import de.garvatia.dranovia.clientmodul.core.config.SystemInfoService;
import de.garvatia.dranovia.clientmodul.core.dto.Credentials;
import de.garvatia.dranovia.clientmodul.core.dto.TlsPartnerType;
import de.garvatia.dranovia.clientmodul.core.dto.TlsServerCertCrypt;
import de.garvatia.dranovia.clientmodul.core.mail.util.CertificateUtils;
import de.garvatia.dranovia.clientmodul.core.security.SecurePasswordApiService;
import de.garvatia.dranovia.clientmodul.core.util.EccUtils;
import de.garvatia.dranovia.clientmodul.core.util.RsaUtils;
import de.garvatia.dranovia.clientmodul.util.be.common.KeyPairGeneratorUtil;
import de.garvatia.dranovia.clientmodul.util.be.common.SecureRandomUtil;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;
import de.garvatia.dranovia.clientmodul.util.be.tls.TlsUtils;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.xml.bind.DatatypeConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNamesBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Eine Implementierung des {@link KeyManagerService} welche einen BouncyCastle Keystore verwendet.
 */
@ApplicationScoped
public class KeyManagerServiceImpl implements KeyManagerService {

  /**
   * der Aliaze Name für das HTTPS Zertifikat.
   */
  public static final String HTTPS_KEY_ALIAS = "https-webserver-key";

  /**
   * der Logger.
   */
  private static final Logger LOG = LoggerFactory.getLogger(KeyManagerServiceImpl.class);

  /**
   * der Filename des Keystores.
   */
  private static final String KEY_STORE_FILENAME = "keyStore";

  /**
   * das Email regex für die Prüfung der CN.
   */
  private static final String EMAIL_REGEX =
          "^[A-Za-z0-9+_.-]+@(.+)$";

  /**
   * das DNS Name regex für die Prüfung der CN.
   */
  private static final String DNS_REGEX =
          "^[a-z0-9]+([.-][a-z0-9]+)*\\.[a-z]{2,63}$";
  /**
   * das IP Adresse regex für die Prüfung der CN.
   */
  private static final String IP_ADDRESS_REGEX =
          "^((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";
  /**
   * der {@link SystemInfoService}.
   */
  @Inject
  private SystemInfoService systemInfoService;

  /**
   * der {@link SecurePasswordApiService}.
   */
  @Inject
  private SecurePasswordApiService securePasswordApiService;

  /**
   * new SecureRandom.
   */
  private final SecureRandom random = SecureRandomUtil.newInstance();
  /**
   * der keystore.
   */
  private KeyStore keyStore;
  /**
   * der Pfad zur Keystore.
   */
  private Path keyStorePath;

  /**
   * das keystore passwort.
   */
  private char[] keyStorePwd;

  /**
   * NoArgCtor.
   */
  public KeyManagerServiceImpl() {

  }

  /**
   * Convenience ctor.
   *
   * @param systemInfoService        der {@link SystemInfoService} ctor-injection
   * @param securePasswordApiService der {@link SecurePasswordApiService} ctor-injection
   */
  @SuppressWarnings("ConstructorWithTooManyParameters")
  KeyManagerServiceImpl(
          SystemInfoService systemInfoService,
          SecurePasswordApiService securePasswordApiService) {
    this.systemInfoService = systemInfoService;
    this.securePasswordApiService = securePasswordApiService;
  }

  /**
   * Initialisiert den Key Manager und lädt oder erstellt einen Keystore.
   */
  @PostConstruct
  public void start() {

    // The store is loaded or created before any other method runs. Every accessor uses keyStore
    // without a null check.
    loadOrCreateKeyStore();
  }

  /**
   * Beendet den Key-Store Manager.
   */
  public void stop() {
    // nothing to do
  }

  @Override
  public Optional<KeyManager[]> getKeyManagers(TlsPartnerType tlsPartnerType, String konnektorId) {
    final String alias = StoreAliasUtil.getPrivateKeyAlias(tlsPartnerType, konnektorId);
    final Key privateKey = getKey(alias);
    if (privateKey != null) {
      // This cast assumes the alias holds a private key. A secret-key entry under this alias would
      // throw ClassCastException.
      final PrivateKey pk = (PrivateKey) privateKey;
      final Certificate[] certificateChain;
      try {
        certificateChain = keyStore.getCertificateChain(alias);
      } catch (KeyStoreException e) {
        LogTool.logOperation(LogTool.LogSeverity.ERROR, String.format(
                "Die Zertifikatskette für das Alias \"%s\" konnte nicht extrahiert werden",
                tlsPartnerType.name()));
        throw new TlsException("Cannot extract certificate chain", e);
      }
      // Only this one entry is offered to TLS, so the handshake can present nothing else from the
      // store.
      return Optional.of(TlsUtils.getKeyManagers(
              new KeyStore.PrivateKeyEntry(pk, certificateChain)));
    }
    return Optional.empty();
  }

  @Override
  public Optional<KeyManager[]> getKeyManagers(TlsPartnerType tlsPartnerType) {
    final String alias = StoreAliasUtil.getPrivateKeyAlias(tlsPartnerType);
    final Key privateKey = getKey(alias);
    if (privateKey != null) {
      // This has the same assumption as the konnektorId variant: the alias must hold a private
      // key.
      final PrivateKey pk = (PrivateKey) privateKey;
      final Certificate[] certificateChain;
      try {
        certificateChain = keyStore.getCertificateChain(alias);
      } catch (KeyStoreException e) {
        LogTool.logOperation(LogTool.LogSeverity.ERROR, String.format(
                "Die Zertifikatskette für das Alias \"%s\" konnte nicht extrahiert werden",
                tlsPartnerType.name()));
        throw new TlsException("Cannot extract certificate chain", e);
      }
      return Optional.of(TlsUtils.getKeyManagers(
              new KeyStore.PrivateKeyEntry(pk, certificateChain)));
    }
    return Optional.empty();
  }

  public Optional<Certificate[]> getClientCertificate(
          TlsPartnerType tlsPartnerType, String konnektorId) {
    final String alias = StoreAliasUtil.getPrivateKeyAlias(tlsPartnerType, konnektorId);
    final Key privateKey = getKey(alias);
    if (privateKey != null) {
      try {
        // The chain is read only after the key check succeeds, so an alias that holds only a
        // certificate returns empty.
        return Optional.of(keyStore.getCertificateChain(alias));
      } catch (KeyStoreException e) {
        LogTool.logOperation(LogTool.LogSeverity.ERROR, String.format(
                "Die Zertifikatskette für das Alias \"%s\" konnte nicht extrahiert werden",
                tlsPartnerType.name()));
        throw new TlsException("Cannot extract certificate chain", e);
      }
    }
    return Optional.empty();
  }

  public Optional<KeyStore.PrivateKeyEntry> getPrivateKeyEntry(
          TlsPartnerType tlsPartnerType, String konnektorId) {
    final String alias = StoreAliasUtil.getPrivateKeyAlias(tlsPartnerType, konnektorId);
    // The cast is made before the null check. That is fine for null, but a non-private key under
    // this alias throws here.
    final PrivateKey privateKey = (PrivateKey) getKey(alias);
    if (privateKey != null) {
      final Optional<Certificate[]> certChain;
      try {
        certChain = Optional.of((keyStore.getCertificateChain(alias)));
      } catch (KeyStoreException e) {
        LogTool.logOperation(LogTool.LogSeverity.ERROR, String.format(
                "Die Zertifikatskette für das Alias \"%s\" konnte nicht extrahiert werden",
                tlsPartnerType.name()));
        throw new TlsException("Cannot extract certificate chain", e);
      }
      return Optional.of(new KeyStore.PrivateKeyEntry(privateKey, certChain.get()));
    }
    return Optional.empty();
  }

  @Override
  public Optional<KeyStore.PrivateKeyEntry> getPrivateKeyEntry(
          TlsPartnerType tlsPartnerType) {
    final String alias = StoreAliasUtil.getPrivateKeyAlias(tlsPartnerType);
    final PrivateKey privateKey = (PrivateKey) getKey(alias);
    if (privateKey != null) {
      final Optional<Certificate[]> certChain;
      try {
        certChain = Optional.of((keyStore.getCertificateChain(alias)));
      } catch (KeyStoreException e) {
        LogTool.logOperation(LogTool.LogSeverity.ERROR, String.format(
                "Die Zertifikatskette für das Alias \"%s\" konnte nicht extrahiert werden",
                tlsPartnerType.name()));
        throw new TlsException("Cannot extract certificate chain", e);
      }
      return Optional.of(new KeyStore.PrivateKeyEntry(privateKey, certChain.get()));
    }
    return Optional.empty();
  }

  @Override
  public Optional<Certificate[]> getClientCertificate(TlsPartnerType tlsPartnerType) {
    final String alias = StoreAliasUtil.getPrivateKeyAlias(tlsPartnerType);
    final Key privateKey = getKey(alias);
    if (privateKey != null) {
      try {
        return Optional.of(keyStore.getCertificateChain(alias));
      } catch (KeyStoreException e) {
        LogTool.logOperation(LogTool.LogSeverity.ERROR, String.format(
                "Die Zertifikatskette für das Alias \"%s\" konnte nicht extrahiert werden",
                tlsPartnerType.name()));
        throw new TlsException("Cannot extract certificate chain", e);
      }
    }
    return Optional.empty();
  }

  @Override
  public void addKonClientCertificate(
          TlsPartnerType tlsPartnerType, KeyStore.PrivateKeyEntry privateKeyEntry,
          String konnektorId) {
    String alias = StoreAliasUtil.getPrivateKeyAlias(tlsPartnerType, konnektorId);
    addCertificate(alias, privateKeyEntry);
  }

  @Override
  public void addKonClientCertificate(
          TlsPartnerType tlsPartnerType, KeyStore.PrivateKeyEntry privateKeyEntry) {
    String alias = StoreAliasUtil.getPrivateKeyAlias(tlsPartnerType);
    addCertificate(alias, privateKeyEntry);
  }

  /**
   * Speichert das übergebene Zertifikat im Keystore unter dem übergebenen Aliaznamen.
   *
   * @param alias Aliasname des Zertifikats
   * @param privateKeyEntry zu speichernde Zertifikat und Private Key
   */
  public void addCertificate(
          String alias, KeyStore.PrivateKeyEntry privateKeyEntry) {
    final KeyStore.PasswordProtection password = new KeyStore.PasswordProtection(keyStorePwd);
    try {
      // setEntry replaces any existing entry under the same alias. The store is written to disk
      // right after each call.
      keyStore.setEntry(alias, privateKeyEntry, password);
    } catch (KeyStoreException e) {
      LogTool.logOperation(LogTool.LogSeverity.ERROR, String.format(
              "Der private Schlüssel für das Alias \"%s\" konnte nicht in den Keystore eingetragen "
              + "werden", alias));
      throw new TlsException("Cannot set private key entry", e);
    }
    saveKeyStoreToDisk();
  }

  @Override
  public Optional<Credentials> getCredentials(
          TlsPartnerType tlsPartnerType, String konnektorId) {
    final Key usernameKey = getKey(StoreAliasUtil.getCredentialsAliasUsername(
            tlsPartnerType, konnektorId));
    final Key passwordKey = getKey(StoreAliasUtil.getCredentialsAliasPassword(
            tlsPartnerType, konnektorId));

    // Presence is decided by the username entry alone. The password entry is expected to exist
    // with it; a null passwordKey would fail inside extractCharsFromKey.
    if (usernameKey != null) {
      return Optional.of(new Credentials(
              extractCharsFromKey(usernameKey), extractCharsFromKey(passwordKey)));
    }
    return Optional.empty();
  }

  @Override
  public Optional<Credentials> getCredentials(TlsPartnerType tlsPartnerType) {
    final Key usernameKey = getKey(StoreAliasUtil.getCredentialsAliasUsername(tlsPartnerType));
    final Key passwordKey = getKey(StoreAliasUtil.getCredentialsAliasPassword(tlsPartnerType));

    // As above, only the username entry decides whether credentials exist.
    if (usernameKey != null) {
      return Optional.of(new Credentials(
              extractCharsFromKey(usernameKey), extractCharsFromKey(passwordKey)));
    }
    return Optional.empty();
  }

  @Override
  public void addCredentials(
          TlsPartnerType tlsPartnerType, Credentials credentials, String konnektorId) {

    // Both entries are set in memory first and saved together once. If the second setEntry fails,
    // the first change remains in memory but is not yet written to disk.
    setEntry(StoreAliasUtil.getCredentialsAliasUsername(tlsPartnerType, konnektorId),
            asBytes(credentials.getUsername()));
    setEntry(StoreAliasUtil.getCredentialsAliasPassword(tlsPartnerType, konnektorId),
            asBytes(credentials.getPassword()));
    saveKeyStoreToDisk();
  }

  @Override
  public void addCredentials(TlsPartnerType tlsPartnerType, Credentials credentials) {
    // Both entries are set in memory and then persisted by a single save.
    setEntry(StoreAliasUtil.getCredentialsAliasUsername(tlsPartnerType),
            asBytes(credentials.getUsername()));
    setEntry(StoreAliasUtil.getCredentialsAliasPassword(tlsPartnerType),
            asBytes(credentials.getPassword()));
    saveKeyStoreToDisk();
  }

  /**
   * Entferne die Credentials des angegeben TlsPartnerType.
   *
   * @param tlsPartnerType für den der Zugangseintrag entfernt werden soll
   */
  public void removeCredentialsEntry(TlsPartnerType tlsPartnerType, String konnektorId) {
    removeAliases(StoreAliasUtil.getCredentialsAliasUsername(tlsPartnerType, konnektorId),
            StoreAliasUtil.getCredentialsAliasPassword(tlsPartnerType, konnektorId));
  }

  /**
   * Entferne die Credentials und Zertifikate des angegeben TlsPartnerType.
   *
   * @param tlsPartnerType für den die Einträge entfernt werden sollen
   */
  public void removeEntry(TlsPartnerType tlsPartnerType, String konnektorId) {
    // This removes the username, the password and the private-key entry in one save.
    removeAliases(StoreAliasUtil.getCredentialsAliasUsername(tlsPartnerType, konnektorId),
            StoreAliasUtil.getCredentialsAliasPassword(tlsPartnerType, konnektorId),
            StoreAliasUtil.getPrivateKeyAlias(tlsPartnerType, konnektorId));
  }

  @Override
  public void removeEntry(TlsPartnerType tlsPartnerType) {
    // This is the same three-alias removal, using the aliases without a konnektorId.
    removeAliases(StoreAliasUtil.getCredentialsAliasUsername(tlsPartnerType),
            StoreAliasUtil.getCredentialsAliasPassword(tlsPartnerType),
            StoreAliasUtil.getPrivateKeyAlias(tlsPartnerType));
  }

  /**
   * Dateiname des Keystores.
   *
   * @return Dateiname des Keystores
   */
  public String getStoreFileName() {
    return KEY_STORE_FILENAME;
  }

  /**
   * Liefert die KeyManager für den REST-Server zurück.
   * Es wird immer der erste Eintrag des Alias "https-webserver-key" genutzt.
   *
   * @return KeyManager für den HTTPS-Server
   */
  public KeyManager[] getHttpsServerKeyManagers() {
    final PrivateKey privateKey = (PrivateKey) getKey(HTTPS_KEY_ALIAS);
    Certificate certificate = null;
    if (privateKey != null) {
      certificate = receiveServerCertificate();
    }
    // A missing private key also lands here, because certificate stays null. Both cases lead to a
    // freshly generated certificate.
    if (certificate == null) {
      renewHttpsServerCertificate();
      // The recursion ends after one round, because the renewal stores a certificate that is valid
      // for four years. If renewal fails, a TlsException ends it instead.
      return getHttpsServerKeyManagers();
    }
    final X509Certificate cert = (X509Certificate) certificate;
    // Only expiry is checked here. A certificate whose notBefore lies in the future is still used.
    if (cert.getNotAfter().before(new Date())) {
      renewHttpsServerCertificate();
      return getHttpsServerKeyManagers();
    }
    return TlsUtils.getKeyManagers(new KeyStore.PrivateKeyEntry(privateKey, new Certificate[]{certificate}));
  }

  /**
   * Liefert das TLS-Server Zertifikat zurück.
   * @return Das TLS-Server Zertifikat
   */
  @Override
  public Certificate getHttpsServerCertificate() {
    return receiveServerCertificate();
  }

  /**
   * Erzegut ein neues Serverzertifikat für das Clientmodul.
   *
   * @param cn      Common Name
   * @param validTo Ablaufdatum als Date
   * @param keyType Typ des Schlüssel
   * @param keySize Schlüsselgröße
   * @return Serverzertifikat mit Schlüssel
   */
  public Pair<PrivateKey, X509Certificate> generateHttpsServerCertificate(
          String cn, Date validTo, TlsServerCertCrypt keyType, int keySize) {
    if (keyType.equals(TlsServerCertCrypt.RSA)) {
      return generateRSACertificate(cn, validTo, keySize);
    }
    // Every type other than RSA falls through to ECC.
    return generateECCCertificate(cn, validTo, keySize);
  }

  @Override
  public Pair<PrivateKey, X509Certificate> generateHttpsServerCertificate(
          String cn, Date validTo, TlsServerCertCrypt keyType) {
    if (keyType.equals(TlsServerCertCrypt.RSA)) {
      return generateRSACertificate(cn, validTo, 3072);
    }
    return generateECCCertificate(cn, validTo, 256);
  }

  /**
   * Erzegut ein neues Serverzertifikat für das Clientmodul.
   *
   * @param cn      Common Name
   * @param validTo Ablaufdatum als Date
   * @param keyType Typ des Schlüssel
   * @param keySize Schlüsselgröße
   * @return Serverzertifikat mit Schlüssel
   */
  public Pair<PrivateKey, X509Certificate> generateHttpsServerCertificate(
          String cn, Date validTo, String keyType, int keySize) {
    // valueOf is case-sensitive and throws IllegalArgumentException for names that are not
    // TlsServerCertCrypt constants.
    return generateHttpsServerCertificate(cn, validTo, TlsServerCertCrypt.valueOf(keyType), keySize);
  }

  /**
   * Speichert das Zertifikat und den privaten Schlüssel.
   *
   * @param privateKey  Schlüssel
   * @param certificate Zetifikat
   */
  @Override
  public void storeHttpsServerCertificate(PrivateKey privateKey, X509Certificate certificate) {
    storeServerCertificate(privateKey, certificate);
  }

  /**
   * Exportiert ein Zertifikat in einen String.
   *
   * @param certificate Zertifikat
   * @return Zertifikat als String
   */
  public String exportCertificate(Certificate certificate) {
    try {
      return DatatypeConverter.printBase64Binary(certificate.getEncoded());
    } catch (Exception e) {
      LOG.error("Certificate export failed.");
      LogTool.logOperation(LogTool.LogSeverity.ERROR, "Fehler beim exportieren des Serverzertifikats");
      // On failure the result is an empty string, not an exception, so callers must check for "".
      return "";
    }
  }

  /**
   * Exportiert ein Zertifikat in ein String mit Pem-Format.
   *
   * @param certificate Zertifikat
   * @return Zertifikat als String
   */
  public String exportCertificateToPem(Certificate certificate) {
    try {
      return CertificateUtils.exportToPem(certificate);
    } catch (Exception e) {
      LOG.error("Certificate export to pem failed.");
      LogTool.logOperation(LogTool.LogSeverity.ERROR, "Fehler beim exportieren des Serverzertifikats");
      // As with exportCertificate, a failed export yields "".
      return "";
    }
  }

  /**
   * Erzeugt ein Zertifikat aus einer *.p12 Datei.
   *
   * @param path     Pfad zur *.p12 Datei
   * @param password Passwort für die *.p12 Datei
   * @return Zertifikat und Schlüssel
   */
  public Pair<PrivateKey, X509Certificate> importCertificateFromPKCS12(String path, String password) {
    try {
      try (FileInputStream in = new FileInputStream(path)) {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // A null or empty password is passed as an empty char array, both for opening the file and
        // for reading the key.
        store.load(in, StringUtils.isEmpty(password) ? new char[0] : password.toCharArray());
        // Exactly one entry is accepted. An empty container fails this check too, despite the
        // message.
        if (store.size() != 1) {
          throw new RuntimeException("pcks12 Container enthält mehr als 1 Zertifikat");
        }
        // aliases() is enumerated twice. This is valid only because the size check above
        // guarantees that both calls yield the same single alias.
        PrivateKey privateKey = (PrivateKey) store.getKey(store.aliases().nextElement(),
                StringUtils.isEmpty(password) ? new char[0] : password.toCharArray());
        X509Certificate certificate = (X509Certificate) store.getCertificate(store.aliases().nextElement());
        return new ImmutablePair<>(privateKey, certificate);
      }
    } catch (Exception e) {
      LogTool.logOperation(LogTool.LogSeverity.ERROR, "Ein TLS-Zertifikat konnte nicht importiert werden: {}", e.getMessage());
      throw new TlsException(e.getMessage(), e);
    }
  }

  /**
   * Liefert alle Aliase des Keystores.
   *
   * @return alle Aliase des Keystores
   */
  public List<String> listAliases() {
    try {
      return Collections.list(keyStore.aliases());
    } catch (KeyStoreException e) {
      // A store error is reported as an empty list, which looks the same as a store with no
      // entries.
      return Collections.emptyList();
    }
  }

  /**
   * Sucht nach einem Zertifikat mit dem übergebenen Alias im Keystore.
   *
   * @param alias der gesuchte Aliasname
   * @return das gefundene Zertifikat
   */
  public Certificate findByAlias(String alias) {
    try {
      return keyStore.getCertificate(alias);
    } catch (KeyStoreException e) {
      // null means either "no certificate under this alias" or "store error".
      return null;
    }
  }

  /**
   * Liefert das Http-Server Zertifikat aus dem Keystore.
   *
   * @return das Http-Server Zertifikat
   */
  private Certificate receiveServerCertificate() {
    try {
      // The HTTPS entry written by storeServerCertificate always holds a single certificate.
      // Longer chains only appear if addCertificate was used with this alias.
      final Certificate[] certificateChain = keyStore.getCertificateChain(HTTPS_KEY_ALIAS);
      if (certificateChain == null) {
        return null;
      }
      if (certificateChain.length > 1) {
        LOG.warn("Es gibt mehrere TLS-Zertifikate. Nehme das Erste.");
      }
      // An empty chain falls through to the null result, so it is treated like a missing
      // certificate.
      if (certificateChain.length > 0) {
        return certificateChain[0];
      }
    } catch (KeyStoreException e) {
      LogTool.logOperation(LogTool.LogSeverity.ERROR, "Es konnte kein Zertifikat für den TLS-Server gefunden werden!");
      return null;
    }
    return null;
  }

  /**
   * Startet die Erzeugung eines neues HTTPS-Serverzertifikats, sollte dieses abgelaufen sein.
   */
  private void renewHttpsServerCertificate() {
    // Gültigkeit ist als 4 Jahre
    Pair<PrivateKey, X509Certificate> certificate = generateECCCertificate(
            "kimplus Clientmodul",
            Date.from(LocalDate.now().plusYears(4).atStartOfDay(ZoneId.systemDefault()).toInstant()),
            3072
    );
    // This overwrites the entry under HTTPS_KEY_ALIAS and saves the store to disk.
    storeServerCertificate(certificate.getKey(), certificate.getValue());
  }

  /**
   * Erzeugt ein Schlüsselpaar.
   *
   * @param keyType Typ des Schlüssels
   * @param keySize Größe des Schlüssels
   * @return Schlüsselpaar
   */
  private KeyPair generateKeyPair(TlsServerCertCrypt keyType, int keySize) {
    try {
      // The key type is compared by enum name. Any other constant, or a keySize the generator
      // rejects, ends up as a RuntimeException.
      if ("RSA".equals(keyType.name())) {
        return KeyPairGeneratorUtil.generateRsaKeyPair(keySize);
      } else if ("ECC".equals(keyType.name())) {
        return KeyPairGeneratorUtil.generateEcKeyPair();
      }
      throw new IllegalArgumentException("Invalid key type");
    } catch (Exception e) {
      LOG.error("Failed to generate a key pair");
      throw new RuntimeException(e);
    }
  }

  /**
   * Erzeugt ein neues Serverzertifikat für das Clientmodul.
   * Es wir RSA für die Verschlüsselung verwendet und SHA256WITHRSA für die Signatur.
   *
   * @param cn      Common Name
   * @param validTo Datum bis zu dem das Zertifikat gültig sein soll
   * @param keySize Schlüssellänge
   * @return Paar aus {@link PrivateKey} als Key und {@link X509Certificate Zertifikat} als Value
   */
  private Pair<PrivateKey, X509Certificate> generateRSACertificate(String cn, Date validTo, int keySize) {
    LogTool.logOperation(LogTool.LogSeverity.INFO, "Generiere neues HTTPS Zertifikat für den Rest-Server");
    String myCN = StringUtils.isBlank(cn) ? "kimplus Clientmodul" : cn;
    try {
      KeyPair keyPair = this.generateKeyPair(TlsServerCertCrypt.RSA, keySize);
      Instant now = Instant.now();
      Date notBefore = new Date();
      final ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256WITHRSA").build(keyPair.getPrivate());
      // The CN is placed into an X.500 string unescaped. A CN containing a comma or an equals sign
      // changes how the name is parsed or makes the parse fail.
      X500Name x500Name = new X500Name("CN=" + myCN + ",O=Beispiel Firma,L=Musterstadt,ST=Musterland");
      // The serial number is the current time in epoch milliseconds. Two certificates created in
      // the same millisecond therefore get equal serials.
      JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(x500Name, BigInteger.valueOf(now.toEpochMilli()), notBefore, validTo, x500Name, keyPair.getPublic());
      boolean setAlternativeName = true;
      GeneralNamesBuilder generalNamesBuilder = new GeneralNamesBuilder();
      if (isValidEmail(myCN)) {
        generalNamesBuilder.addName(new GeneralName(GeneralName.rfc822Name, myCN));
      } else if (isValidDnsName(myCN)) {
        generalNamesBuilder.addName(new GeneralName(GeneralName.dNSName, myCN));
      } else if (isValidIpAddress(myCN)) {
        generalNamesBuilder.addName(new GeneralName(GeneralName.iPAddress, myCN));
      } else {
        // If the CN matches none of the patterns, for example the default CN containing a space,
        // the certificate gets no subjectAlternativeName extension.
        setAlternativeName = false;
      }
      if (setAlternativeName) {
        builder.addExtension(Extension.subjectAlternativeName, false, generalNamesBuilder.build());
      }
      X509Certificate certificate = new JcaX509CertificateConverter().setProvider(new BouncyCastleProvider()).getCertificate(builder.build(contentSigner));
      return new ImmutablePair<>(keyPair.getPrivate(), certificate);
    } catch (Exception e) {
      LogTool.logOperation(LogTool.LogSeverity.ERROR, "Ein HTTPS Zertifikat konnte nicht generiert werden: {}", e.getMessage());
      throw new TlsException("Ein HTTPS Zertifikat konnte nicht generiert werden", e);
    }
  }

  /**
   * Erzeugt ein neues Serverzertifikat für das Clientmodul.
   * Es wird ECC verwendet und SHA256WITHECDSA für die Signatur.
   *
   * @param cn      Common Name
   * @param validTo Datum bis zu dem das Zertifikat gültig sein soll
   * @param keySize Schlüssellänge
   * @return Paar aus {@link PrivateKey} als Key und {@link X509Certificate Zertifikat} als Value
   */
  private Pair<PrivateKey, X509Certificate> generateECCCertificate(
          String cn, Date validTo, int keySize) {
    LogTool.logOperation(LogTool.LogSeverity.INFO, "Generiere neues HTTPS Zertifikat für den Rest-Server");
    String myCN = StringUtils.isBlank(cn) ? "kimplus Clientmodul" : cn;
    try {
      KeyPair keyPair = this.generateKeyPair(TlsServerCertCrypt.ECC, keySize);
      Instant now = Instant.now();
      Date notBefore = Date.from(now);
      final ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256WITHECDSA").build(keyPair.getPrivate());
      X500Name x500Name = new X500Name("CN=" + myCN + ",O=Beispiel Firma,L=Musterstadt,ST=Musterland");
      // This uses the same epoch-millisecond serial scheme as the RSA path.
      JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(x500Name, BigInteger.valueOf(now.toEpochMilli()), notBefore, validTo, x500Name, keyPair.getPublic());
      boolean setAlternativeName = true;
      GeneralNamesBuilder generalNamesBuilder = new GeneralNamesBuilder();
      // The same SAN selection order applies as in generateRSACertificate.
      if (isValidEmail(myCN)) {
        generalNamesBuilder.addName(new GeneralName(GeneralName.rfc822Name, myCN));
      } else if (isValidDnsName(myCN)) {
        generalNamesBuilder.addName(new GeneralName(GeneralName.dNSName, myCN));
      } else if (isValidIpAddress(myCN)) {
        generalNamesBuilder.addName(new GeneralName(GeneralName.iPAddress, myCN));
      } else {
        setAlternativeName = false;
      }
      if (setAlternativeName) {
        builder.addExtension(Extension.subjectAlternativeName, false, generalNamesBuilder.build());
      }
      X509Certificate certificate = new JcaX509CertificateConverter().setProvider(new BouncyCastleProvider()).getCertificate(builder.build(contentSigner));
      return new ImmutablePair<>(keyPair.getPrivate(), certificate);
    } catch (Exception e) {
      LogTool.logOperation(LogTool.LogSeverity.ERROR, "Ein HTTPS Zertifikat konnte nicht generiert werden: {}", e.getMessage());
      throw new TlsException("Ein HTTPS Zertifikat konnte nicht generiert werden", e);
    }
  }

  /**
   * Speichert das Serverzertifikat.
   *
   * @param key         Schlüssel
   * @param certificate Serverzertifikat
   */
  private void storeServerCertificate(PrivateKey key, X509Certificate certificate) {
    // aktuelles Serverzertifikat aktualisieren
    if (key != null && certificate != null) {
      //Prüfen, ob das übergebene Zertifikat den Vorgaben entspricht
      if (certificate.getPublicKey() instanceof ECPublicKey) {
        EccUtils.checkIfIsEccAndContainsValidEcNistCurve(certificate);
      } else if (certificate.getPublicKey() instanceof RSAPublicKey) {
        RsaUtils.checkIfIsRSAAndContainsValidKeySize(certificate);
      } else {
        throw new TlsException("Das Zertifikat konnte nicht gespeichert werden - unbekannter Zertifikatstyp: " + certificate.getPublicKey().getAlgorithm());
      }
      try {
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Speichere neues TLS-Zertifikat im Keystore");
        KeyStore.PasswordProtection password = new KeyStore.PasswordProtection(keyStorePwd);
        // The stored chain is always just this one certificate.
        KeyStore.Entry entry = new KeyStore.PrivateKeyEntry(key, new Certificate[]{certificate});
        keyStore.setEntry(KeyManagerServiceImpl.HTTPS_KEY_ALIAS, entry, password);
        saveKeyStoreToDisk();
      } catch (IllegalArgumentException ia) {
        LogTool.logOperation(LogTool.LogSeverity.ERROR, "Ein HTTPS Zertifikat konnte nicht gespeichert werden: {}", ia.getMessage());
        throw new TlsException(ia.getMessage(), ia);
      } catch (Exception e) {
        LogTool.logOperation(LogTool.LogSeverity.ERROR, "Ein TLS-Zertifikat konnte nicht gespeichert werden: {}", e.getMessage());
        throw new TlsException("Ein TLS-Zertifikat konnte nicht gespeichert werden", e);
      }
    } else {
      // A null key or null certificate is rejected before any keystore access.
      throw new IllegalArgumentException("Zertifikat konnte nicht gespeichert werden. Zertifikat oder privateKey nicht vorhanden");
    }
  }

  /**
   * Lädt den Keystore aus der Datei, oder erstellt diesen, wenn die Datei nicht vorhanden ist.
   */
  private void loadOrCreateKeyStore() {
    keyStorePath = Paths.get(
            systemInfoService.getApplicationDirectory(), KEY_STORE_FILENAME);
    // The password is kept as a char array for the whole lifetime of the bean and is used for the
    // store and for every entry.
    keyStorePwd = securePasswordApiService.getKeystorePassword().toCharArray();

    File file = keyStorePath.toFile();
    String absolutePath = file.getAbsolutePath();
    // This must be checked before exists(), because a directory also exists and would otherwise be
    // opened as a keystore file.
    if (file.isDirectory()) {
      LogTool.logOperation(LogTool.LogSeverity.ERROR, String.format(
              "Für den Keystore Pfad wurde ein Verzeichnis eingetragen "
              + "\"%s\". Es wird ein Dateipfad erwartet", keyStorePath));
      throw new IllegalArgumentException(
              "Key store path is a directory instead of a file: " + keyStorePath);
    }

    if (file.exists()) {
      // Keystore laden.
      try (InputStream in = Files.newInputStream(keyStorePath)) {
        // "BKS" is only available when a provider offering that type is registered. Otherwise
        // getInstance throws and the store is recreated; if that fails too, creation fails.
        keyStore = KeyStore.getInstance("BKS");
        keyStore.load(in, keyStorePwd);
        LOG.debug("Loaded existing key store from {}", absolutePath);
      } catch (Exception e) {
        LogTool.logOperation(LogTool.LogSeverity.ERROR, String.format(
                "Der vorhandene Keystore konnte nicht aus dem Dateipfad "
                + "\"%s\" geladen werden", absolutePath));
        LOG.error("Cannot load existing key store from {}. Moving it aside and re-creating it.", absolutePath, e);
        keyStore = null;
        // The unreadable file is kept beside the new store, so its keys are not lost.
        if (!file.renameTo(new File(absolutePath + ".unreadable-" + System.currentTimeMillis()))) {
          throw new TlsException("Cannot load key store", e);
        }
      }
    }

    if (keyStore == null) {
      // Neuen Keystore erzeugen
      try {
        keyStore = KeyStore.getInstance("BKS");
        // Loading with a null stream is what initialises an empty BKS store. Without it, setEntry
        // and store would throw KeyStoreException because the store is not initialised.
        keyStore.load(null, null);
        saveKeyStoreToDisk();
        LOG.debug("Created new initial key store in {}", absolutePath);
      } catch (Exception e) {
        LogTool.logOperation(LogTool.LogSeverity.ERROR,
                "Der Keystore konnte nicht erstellt werden");
        throw new TlsException("Cannot create key store", e);
      }
    }
  }

  /**
   * Speichert den Keystore im Dateisystem.
   */
  private void saveKeyStoreToDisk() {
    // newOutputStream truncates the file, so the whole store is rewritten on every change. If
    // store() fails midway, the file may be left partly written.
    try (OutputStream fos = Files.newOutputStream(keyStorePath)) {
      keyStore.store(fos, keyStorePwd);
      LOG.debug("Saved key store with {} entries", keyStore.size());
    } catch (IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException e) {
      LogTool.logOperation(LogTool.LogSeverity.ERROR, "Der Keystore konnte nicht abgelegt werden");
      throw new TlsException("Cannot save key store", e);
    }
  }

  /**
   * Liefert den komplette Entry aus dem Keystore.
   *
   * @param alias der zu suchende Key
   * @return das Entry aus dem Keystore
   */
  private Key getKey(String alias) {
    try {
      // KeyStore returns null for an unknown alias, which callers treat as "no entry". A wrong
      // password or an unreadable entry throws instead.
      return keyStore.getKey(alias, keyStorePwd);
    } catch (NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException e) {
      LogTool.logOperation(LogTool.LogSeverity.ERROR, String.format(
              "Der Keystore-Eintrag für das Alias \"%s\" konnte nicht gelesen werden", alias));
      throw new TlsException("Cannot read entry from key store", e);
    }
  }

  /**
   * Extrahiert das ursprüngliche /Username/Password aus dem {@link Key}.
   *
   * @param securityKey der {@link Key}
   * @return der extrahierte String
   */
  private String extractCharsFromKey(Key securityKey) {
    // Reverses setEntry: the stored key bytes are Base64 text, so they are decoded back to the
    // original UTF-8 bytes. For example, the stored bytes "YWJj" decode to 61 62 63, which is
    // "abc". The decoded array is overwritten at once, but the returned String cannot be wiped.
    byte[] decodedPwdAsByte = Base64.getDecoder().decode(securityKey.getEncoded());
    String pwd = new String(decodedPwdAsByte, StandardCharsets.UTF_8);
    erase(decodedPwdAsByte);
    return pwd;
  }

  /**
   * Liefert das Byte Array des übergebenen Strings.
   *
   * @param s der Zeichen-String
   * @return ein Byte Array
   */
  private byte[] asBytes(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Speichert den übergebenen Value Base64-kodiert als geheimen Eintrag im Keystore.
   *
   * @param alias der Alias für den Eintrag
   * @param bytes das Byte Array mit dem ursprünglichen Eintrag
   */
  private void setEntry(String alias, byte[] bytes) {
    // Credentials are kept as AES secret-key entries, so the Base64 text itself becomes the key
    // material. For example, "abc" (3 bytes) becomes "YWJj" (4 bytes). An empty username or
    // password gives zero bytes here, and SecretKeySpec rejects an empty key with
    // IllegalArgumentException, which this method does not catch.
    byte[] encodedPwd = Base64.getEncoder().encode(bytes);
    // This overwrites the caller's array. asBytes always hands over a fresh array, so no live
    // String is affected.
    erase(bytes);
    SecretKey secretKey = new SecretKeySpec(encodedPwd, 0, encodedPwd.length, "AES");
    // SecretKeySpec copies the bytes it is given, so wiping this array afterwards leaves the
    // stored key intact.
    erase(encodedPwd);
    KeyStore.SecretKeyEntry secret = new KeyStore.SecretKeyEntry(secretKey);
    KeyStore.ProtectionParameter password =
            new KeyStore.PasswordProtection(keyStorePwd);
    try {
      keyStore.setEntry(alias, secret, password);
    } catch (KeyStoreException e) {

      LogTool.logOperation(LogTool.LogSeverity.ERROR, String.format(
              "Der Keystore-Eintrag für das Alias \"%s\" konnte nicht hinzugefügt werden", alias));
      throw new TlsException("Cannot set secret entry", e);
    }
  }

  /**
   * Überschreibt das übergebene Byte Array mit Zufallswerten.
   *
   * @param password das zu löschende Byte Array
   */
  private void erase(byte[] password) {
    for (int i = 0; i < password.length; i++) {
      // nextInt() yields 32 random bits, and the cast keeps only the low 8 bits for each byte.
      password[i] = (byte) random.nextInt();
    }
  }

  /**
   * Löscht die übergebenen Aliase aus dem Keystore.
   *
   * @param aliasesWithKonnektorId die Namen der zu löschenden Einträge
   */
  private void removeAliases(String... aliasesWithKonnektorId) {
    // Absent aliases count as 0, so removing entries that do not exist causes no write. If a
    // delete throws partway, earlier deletions stay in memory unsaved.
    int deleteCount = Stream.of(aliasesWithKonnektorId).mapToInt(alias -> {
      try {
        if (!keyStore.containsAlias(alias)) {
          return 0;
        }
        keyStore.deleteEntry(alias);
      } catch (KeyStoreException e) {
        LogTool.logOperation(LogTool.LogSeverity.ERROR, String.format(
                "Der Keystore-Eintrag für das Alias \"%s\" konnte nicht entfernt werden", alias));
        throw new TlsException("Cannot remove key store entry", e);
      }
      return 1;
    }).sum();

    // The file is rewritten only when at least one entry was actually removed.
    if (deleteCount > 0) {
      saveKeyStoreToDisk();
      LOG.info("Removed {} entries from keystore", deleteCount);
    }
  }

  /**
   * Prüft ob ein String gültige E-Mail ist.
   *
   * @param email E-Mail Adresse
   * @return true, wenn die E-Mail Adresse gültig ist
   */
  private static boolean isValidEmail(String email) {
    // Only the local part is restricted. Anything after the "@" is accepted, so "a@b" matches.
    return Pattern.matches(EMAIL_REGEX, email);
  }

  /**
   * Prüft ob ein String gültige DNS Name ist.
   *
   * @param dnsName DNS Name
   * @return true, wenn der DNS Name gültig ist
   */
  private static boolean isValidDnsName(String dnsName) {
    // Only lowercase letters and digits are accepted, and the last label must be 2 to 63 letters.
    // "host.example.de" matches, "Host.example.de" does not.
    return Pattern.matches(DNS_REGEX, dnsName);
  }

  /**
   * Prüft ob ein String gültige IP-Adresse ist.
   *
   * @param ipAddress IP-Adresse
   * @return true, wenn die IP-Adresse gültig ist
   */
  private static boolean isValidIpAddress(String ipAddress) {
    return Pattern.matches(IP_ADDRESS_REGEX, ipAddress);
  }
}
