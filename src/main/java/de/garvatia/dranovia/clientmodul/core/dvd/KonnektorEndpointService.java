package de.garvatia.dranovia.clientmodul.core.dvd;

import de.dranovia.ws._int.version.productinformation.v1.ProductInformation;
import de.dranovia.ws.conn.serviceinformation.v2.VersionType;

import javax.xml.namespace.QName;

/**
 * Service für Finden der Endpoints am Konnektor und der Versionsnummer der Endpoints
 */
public interface KonnektorEndpointService {

  /**
   * clears cached host information for services
   */
  void clearCache();

  /**
   * Returns {@link VersionType} of konnektor's service.
   *
   * @param serviceName Qualified name of service (consists of URI and ServiceName)
   * @param konnektorId Alias des Konnektors
   * @return version type
   */
  VersionType findVersionOfService(QName serviceName, String konnektorId);

  /**
   * Prüft ob die erforderlichen Dienstes am Konnektor verfügbar sind
   *
   * @param konnektorId Alias des Konnektors
   * @return true wenn die Dienste verfügbar sind
   */
  boolean areAllServicesAvailable(String konnektorId);

  /**
   * Returns the base service Url of konnektor's service.
   *
   * @param serviceName Qualified name of service (consists of URI and ServiceName)
   * @param konnektorId Alias des Konnektors
   * @return base service url
   */
  String determineServiceUrl(QName serviceName, String konnektorId);

  /**
   * Prüft ob der Konnektor ECC-Verschlüsselung unterstüzt
   *
   * @param konnektorId Alias des Konnektors
   * @return true wenn ECC verfügbar ist
   */
  boolean konnektorSupportsEccEncryption(String konnektorId);

  /**
   * Fragt die Produkt Informationen des Konnektors ab.
   *
   * @param konnektorId Alias des Konnektors
   * @return Produktinformationen
   */
  ProductInformation getProductInformation(String konnektorId);
}
