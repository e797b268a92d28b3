package de.garvatia.dranovia.clientmodul.core.crypto.konnektor.clientservice;

import de.garvatia.dranovia.clientmodul.core.config.KonnektorConfigurationService;
import de.garvatia.dranovia.clientmodul.core.dto.TlsClientAuthType;
import de.garvatia.dranovia.clientmodul.core.dto.TlsPartnerType;
import de.garvatia.dranovia.clientmodul.core.tls.KeyManagerService;
import de.garvatia.dranovia.clientmodul.core.tls.TrustManagerService;
import de.garvatia.dranovia.clientmodul.util.be.tls.TlsRestrictions;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.util.Arrays;

import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.configuration.security.AuthorizationPolicy;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.directory.ldap.client.api.LdapConnectionConfig;

/** Hier wird eine einheitliche TLS-Konfiguration mit optionalem Client-Auth und optionalem Basic-Auth für die
 * Verwendung mit Konnektoren erzeugt.
 */

@ApplicationScoped
public class KonnektorTransportSecurity {

  @Inject
  private KonnektorConfigurationService konnektorConfigurationService;

  @Inject
  private TrustManagerService trustManagerService;

  @Inject
  private KeyManagerService keyManagerService;

  /** Erzeugt TLS-Parameter und Basic-Auth-Konfiguration
   *
   * @param conduit Referenz auf ein CXF HTTPConduit, das die Eigenschaften fuer TLS-Verschluesselung enthaelt
   * @param konnektorId ID des Konnektors
   */
  public void setupTransportSecurity(final HTTPConduit conduit, final String konnektorId) {
    // HTTP-Security-Part
    conduit.setTlsClientParameters(setupTlsWithClientAuthIfNeeded(konnektorId));

    // HTTP-Authentifizierungs-Part
    conduit.setAuthorization(setupBasicAuthIfNeeded(konnektorId));
  }

  private TLSClientParameters setupTlsWithClientAuthIfNeeded(final String konnektorId) {
    final TLSClientParameters tlsClientParameters = new TLSClientParameters();
    tlsClientParameters.setTrustManagers(trustManagerService.getTrustManagers(TlsPartnerType.KON, konnektorId));
    // die beiden folgenden Einstellungen enthalten zwingende Eigenschaften:
    tlsClientParameters.setCipherSuites(Arrays.asList(TlsRestrictions.getSupportedCiphersuites()));
    tlsClientParameters.setSecureSocketProtocol(TlsRestrictions.getSupportedProtocol());

    // KeyManager sind optional
    tlsClientParameters.setKeyManagers(keyManagerService.getKeyManagers(TlsPartnerType.KON, konnektorId)
        .orElse(null));

    // Disable certificate CN validation
    tlsClientParameters.setDisableCNCheck(true);

    return tlsClientParameters;
  }

  private AuthorizationPolicy setupBasicAuthIfNeeded(final String konnektorId) {
    return keyManagerService.getCredentials(TlsPartnerType.KON, konnektorId)
        .map(credentials -> {
          final var authorizationPolicy = new AuthorizationPolicy();
          authorizationPolicy.setUserName(credentials.getUsername());
          authorizationPolicy.setPassword(String.valueOf(credentials.getPassword()));
          return authorizationPolicy;
        })
        .orElse(null);
  }

  /**
   *  Baut TLS-Security fuer Verbindungen zu einem LDAP-Server auf
   *
   * @param config LDAP-Verbindungskonfiguration
   * @param konnektorId ID des Konnektors
   */
  public void setupTransportSecurity(final LdapConnectionConfig config, final String konnektorId) {
    config.setUseSsl(true);
    config.setTrustManagers(trustManagerService.getTrustManagers(TlsPartnerType.KON, konnektorId));
    config.setEnabledCipherSuites(TlsRestrictions.getSupportedCiphersuites());
    config.setEnabledProtocols(TlsRestrictions.getSupportedProtocols());

    if (TlsClientAuthType.CERTIFICATE == konnektorConfigurationService.getTlsAuthKonnektor(konnektorId)) {
      config.setKeyManagers(keyManagerService.getKeyManagers(TlsPartnerType.KON, konnektorId).orElse(null));
    }
  }
}
