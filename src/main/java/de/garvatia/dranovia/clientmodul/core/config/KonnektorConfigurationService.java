/*
 * Extends the core configuration with per-Konnektor lookups by id for the URI, the TLS client
 * authentication type and the context.
 */
package de.garvatia.dranovia.clientmodul.core.config;

import de.garvatia.dranovia.clientmodul.core.dto.KonnektorContext;
import de.garvatia.dranovia.clientmodul.core.dto.TlsClientAuthType;

import java.net.URI;

public interface KonnektorConfigurationService extends CoreConfigurationService {

    URI getKonnektorUri(String konnektorId);

    TlsClientAuthType getTlsAuthKonnektor(String konnektorId);

    KonnektorContext getKonnektorContext(String konnektorId);

}
