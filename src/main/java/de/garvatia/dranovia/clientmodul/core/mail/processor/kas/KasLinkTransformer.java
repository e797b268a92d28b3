/*
 * Rewrites a KAS release link so that it points at the KAS server that service discovery returns
 * for a user and Konnektor id. transformKasLink checks the link, looks up the target, and reduces
 * that target to a host and optional port through extractAuthority. It then rebuilds the link from
 * https, that authority and the original raw path, query and fragment. Every failure comes out as
 * InvalidMessageException.
 */
package de.garvatia.dranovia.clientmodul.core.mail.processor.kas;

import de.garvatia.dranovia.clientmodul.core.dns.ServiceDiscovery;
import de.garvatia.dranovia.clientmodul.core.exception.InvalidMessageException;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class KasLinkTransformer {

  private static final Logger LOG = LoggerFactory.getLogger(KasLinkTransformer.class);

  @Inject
  private ServiceDiscovery serviceDiscovery;

  public String transformKasLink(String originalLink, String username, String connectorId)
      throws InvalidMessageException {
    if (StringUtils.isBlank(originalLink)) {
      throw new InvalidMessageException("Kein KAS Freigabelink vorhanden");
    }

    String target = serviceDiscovery.lookUpKasServer(username, connectorId);
    if (target == null) {
      throw new InvalidMessageException("Kein KAS Ziel per Service Discovery fuer Benutzer '" + username + "' und KonnektorId '" + connectorId + "' gefunden");
    }

    // Any parse error, including IllegalArgumentException from URI.create, is reported as
    // InvalidMessageException.
    try {
      String authority = extractAuthority(target);
      URI original = URI.create(originalLink.trim());
      // The result is always https: a missing scheme defaults to https, and any other scheme, such
      // as http, is replaced.
      String scheme = original.getScheme() == null ? "https" : original.getScheme();
      if (!"https".equalsIgnoreCase(scheme)) {
        scheme = "https";
      }
      String rawPath = original.getRawPath() == null ? "" : original.getRawPath();
      // Only the path, query and fragment of the original link carry over, and their raw forms
      // keep the original percent-encoding; the original host and port are dropped.
      URI transformed = URI.create(scheme + "://" + authority + rawPath
          + (original.getRawQuery() == null ? "" : "?" + original.getRawQuery())
          + (original.getRawFragment() == null ? "" : "#" + original.getRawFragment()));
      LOG.debug("KAS Link transformiert: '{}' -> '{}'", original, transformed);
      return transformed.toString();
    } catch (Exception e) {
      throw new InvalidMessageException("Transformation des KAS Links fehlgeschlagen", e);
    }
  }

  private String extractAuthority(String target) throws InvalidMessageException {
    String trimmed = target.trim();
    if (!trimmed.contains("://")) {
      trimmed = "https://" + trimmed;
    }
    try {
      URI uri = URI.create(trimmed);
      String host = uri.getHost();
      if (host == null) {
        // This exception is caught by the catch below and rethrown with the could-not-be-parsed
        // message.
        throw new InvalidMessageException("Ungültiges KAS Ziel: " + target);
      }
      int port = uri.getPort();
      // getPort is -1 when the target has no port, so only the host is returned then.
      return port > 0 ? host + ":" + port : host;
    } catch (Exception e) {
      throw new InvalidMessageException("KAS Ziel konnte nicht geparst werden: " + target, e);
    }
  }

}
