package de.garvatia.dranovia.clientmodul.util.be.tls;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

public class TlsUtils {

  private static final String KEY_ALIAS = "key";

  /**
   * A common name is at most 64 characters long (X.520 ub-common-name). It may be a host name, an
   * IP address or an e-mail address, so only letters, digits and the characters . - _ @ : and the
   * blank are allowed; characters with a meaning in a distinguished name (such as , = + ") are not.
   * It must begin and end with a letter or a digit.
   */
  private static final Pattern CN_PATTERN =
      Pattern.compile("[A-Za-z0-9]([A-Za-z0-9 ._@:-]{0,62}[A-Za-z0-9])?");

  private TlsUtils() {
  }

  /**
   * Erzeugt KeyManager, die genau den übergebenen Schlüssel mit seiner Zertifikatskette anbieten.
   *
   * @param privateKeyEntry Schlüssel und Zertifikatskette
   * @return KeyManager
   */
  public static KeyManager[] getKeyManagers(KeyStore.PrivateKeyEntry privateKeyEntry) {
    try {
      // The entry lives only in this in-memory store; the password never leaves this method.
      char[] password = UUID.randomUUID().toString().toCharArray();
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      keyStore.load(null, null);
      keyStore.setEntry(KEY_ALIAS, privateKeyEntry, new KeyStore.PasswordProtection(password));

      KeyManagerFactory keyManagerFactory =
          KeyManagerFactory.getInstance("PKIX", "BCJSSE");
      keyManagerFactory.init(keyStore, password);
      return keyManagerFactory.getKeyManagers();
    } catch (GeneralSecurityException | IOException e) {
      throw new IllegalStateException("KeyManager konnten nicht erzeugt werden", e);
    }
  }

  /**
   * Prüft, ob der Text als Common Name (CN) eines Serverzertifikats verwendet werden kann.
   *
   * @param cn Common Name
   * @return true, wenn der CN gültig ist
   */
  public static boolean isCnValid(String cn) {
    return cn != null && CN_PATTERN.matcher(cn).matches();
  }
}
