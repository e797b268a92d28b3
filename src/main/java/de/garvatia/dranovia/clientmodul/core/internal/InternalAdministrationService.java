package de.garvatia.dranovia.clientmodul.core.internal;

import de.garvatia.dranovia.clientmodul.core.dto.Credentials;
import de.garvatia.dranovia.clientmodul.core.dto.TlsServerCertCrypt;

import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Interne API für das Managen der Credential und Zertifikate
 */
public interface InternalAdministrationService {

  /**
   * Returns API user credentials
   *
   * @return API user credentials
   */
  Credentials getApiUserCredentials();

  /**
   * Sets API user credentials
   *
   * @param credentials API user credentials
   */
  void setApiUserCredentials(Credentials credentials);

  /**
   * Get certificate of fachdienst
   * @return fachdienst cert
   */
  Certificate getFachdienstCertificate();

  /**
   * Removes the fachdienst certificate
   */
  void removeFachdienstCertificate();

  /**
   * Retrieves certificate of https server
   * @return https server cert
   */
  Certificate getHttpsServerCertificate();

  /**
   * Imports a https server certificate
   * @param key private Key
   * @param cert certificate
   */
  void addHttpsServerCertificate(PrivateKey key, X509Certificate cert);

  /**
   * Holt das Proxy/TLS Zertifikat
   * @return proxy tls zertifikat
   */
  Certificate getProxyTlsCertificate();

  /**
   * Import Zertifikat für den Proxy/TLS
   *
   * @param cert certificate
   */
  void addProxyTlsCertificate(Certificate cert);

  /**
   * Returns all AV server certificates
   * @return all AV server certificates
   */
  List<Certificate> getAVServerCertificates();

  /**
   * Import Zertifikat für den AV Server
   *
   * @param cert certificate
   */
  void addAVServerCertificate(Certificate cert);

  /**
   * Lädt die Server Zertifikate der der URL herunter
   * @param url Adresse des Servers
   * @param port Port
   * @return Liste zertifikate
   */
  List<Certificate> downloadServerCertificates(String url, int port);

  /**
   * Erzeuge das Https_Server Zertifikat
   * @param cn Common Name
   * @param until Gültigkeit
   * @param crypt Verschlüsselungsverfahren
   * @return Paar aus privatem Schlüssel und Zertifikat
   */
  Pair<PrivateKey, X509Certificate> generateHttpsServerCertificate(String cn, Date until, TlsServerCertCrypt crypt);

  /**
   * Liest privaten Schlüssel und Zertifikat aus einem passwortgeschützten Zertifikat
   * @param cert passwordCert
   * @param password password
   * @return Paar aus privatem Schlüssel und Zertifikat
   * @throws CertificateException Zertifikatsfehler
   * @throws NoSuchAlgorithmException Algorithmus nicht verfügbar
   * @throws InvalidKeySpecException key fehler
   */
  Pair<PrivateKey, X509Certificate> parseCertificates(String cert, String password) throws CertificateException, NoSuchAlgorithmException, InvalidKeySpecException;

}
