/*
 * Static checks for connector configuration input: context completeness, id format, presence and
 * uniqueness, HTTPS URL syntax, the data each auth type needs, and the certificate fingerprint
 * format. The methods do not share one result convention. String methods return null when the
 * input is valid and an error message otherwise. Boolean methods mostly return true for valid
 * input, but validateKonnektorContextIsEmpty returns true when the context is incomplete, and
 * validateUniqueKonnektorId returns true when the id is already in use.
 */
package de.garvatia.dranovia.clientmodul.core.config.validation;

import de.garvatia.dranovia.clientmodul.core.config.CmConfigService;
import de.garvatia.dranovia.clientmodul.core.config.dto.KonnektorConfiguration;
import de.garvatia.dranovia.clientmodul.core.config.dto.KonnektorContext;
import de.garvatia.dranovia.clientmodul.core.config.dto.RequestServerCertificate;
import de.garvatia.dranovia.clientmodul.util.be.config.ConfigurationUtils;

import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class PropertyValidator {

    public static boolean validateKonnektorContextIsEmpty(final KonnektorContext ctx) {
        // True when the context is null or any one of client, mandant or workplace id is blank, so
        // a partly filled context also counts as empty.
        return null == ctx || StringUtils.isBlank(ctx.getContextClientId()) || StringUtils.isBlank(ctx.getContextMandantId()) || StringUtils.isBlank(ctx.getContextWorkplaceId());
    }

    public static boolean validateKonnektorIdCharacters(final String konnektorId) {
        // Pattern.matches must match the whole input, so the anchor changes nothing. Because of
        // the star, an empty id passes, which is why validateKonnektorIdNotEmpty is a separate
        // check; a null id is not accepted here.
        final String regex = "^[a-zA-Z0-9_-]*";
        return Pattern.matches(regex, konnektorId);
    }

    public static boolean validateKonnektorIdNotEmpty(final String konnektorId) {
        return StringUtils.isNotBlank(konnektorId);
    }

    public static boolean validateUniqueKonnektorId(final CmConfigService cmConfigService, final String konnektorId) {
        // Returns true when the id already exists among the configured ids, meaning it is not
        // unique.
        return cmConfigService.getKonnektorIds().contains(konnektorId);
    }

    /**
     * Returns null for a parseable HTTPS URI; otherwise returns the parser's exception message, or
     * a fixed message for blank input.
     */
    public static String validateHttpsUri(final String konnektorUrl) {
        if (StringUtils.isNotBlank(konnektorUrl)) {
            try {
                ConfigurationUtils.parseHttpsUri(konnektorUrl);
                return null;
            } catch (Exception e) {
                return e.getMessage();
            }
        } else {
            return "Die Url darf nicht leer sein";
        }
    }

    public static String validateKonnektorProperties(final KonnektorConfiguration konnektorConfiguration) {
        // Only PASSWORD and CERTIFICATE have requirements; every other auth type falls through to
        // null. The auth type must not be null, or the switch throws.
        switch (konnektorConfiguration.getAuthType()) {
            case PASSWORD:
                if (Objects.isNull(konnektorConfiguration.getCredentials())
                        || Objects.isNull(konnektorConfiguration.getCredentials().getUsername())
                        || Objects.isNull(konnektorConfiguration.getCredentials().getPassword())) {
                    return "Missing credentials data";
                }
                break;
            case CERTIFICATE:
                if (Objects.isNull(konnektorConfiguration.getClientAuthCertificate())) {
                    return "Missing clientAuthCertificate";
                }
        }
        return null;
    }

    public static boolean validateFingerprintForCertificate(RequestServerCertificate certificate) {

        if (null != certificate && !StringUtils.isBlank(certificate.getFingerprint())) {
            final String fp = certificate.getFingerprint()
                    .trim()
                    .replaceAll(" ", "")
                    .replaceAll("\r", "")
                    .replaceAll("\n", "");
            // Spaces and line breaks are removed anywhere in the value, and trim also strips other
            // whitespace at the ends. What remains must be exactly 64 hex digits, i.e. 32 bytes:
            // "AB CD …" with 32 space-separated pairs passes, while "ab:cd…" fails.
            return fp.matches("[0-9a-fA-F]{64}");
        } else {
            return false;
        }
    }

}
