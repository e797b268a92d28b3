/*
 * Answers validity checks and typed lookups for Konnektor settings and passes every other key to
 * CoreConfigurationServiceImpl. Keys are recognised by regex patterns built from the
 * KonnektorConfigParam key builders with (.*) in place of the id, so one pattern covers every
 * Konnektor. Lookups read raw strings from CmConfigService and fall back to getStandardKonnektorId
 * when the given id is blank.
 */
package de.garvatia.dranovia.clientmodul.core.config;

import de.garvatia.dranovia.clientmodul.core.dto.KonnektorContext;
import de.garvatia.dranovia.clientmodul.core.dto.TlsClientAuthType;
import de.garvatia.dranovia.clientmodul.core.exception.ConfigException;
import de.garvatia.dranovia.clientmodul.util.be.config.ConfigurationUtils;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class KonnektorConfigurationServiceImpl extends CoreConfigurationServiceImpl implements KonnektorConfigurationService {

    private static final Logger LOG = LoggerFactory.getLogger(KonnektorConfigurationServiceImpl.class);
    /**
     * A regex group standing for any Konnektor id; unescaped dots in the built keys also act as
     * regex wildcards, so the patterns are slightly looser than the literal keys.
     */
    private static final String WILDCARD = "(.*)";
    private final List<String> CONFIG_KEY_PATTERN = Arrays.asList(
            KonnektorConfigParam.getIsStandardKonnektorKey(WILDCARD),
            KonnektorConfigParam.getKonnektorWorkplaceId(WILDCARD),
            KonnektorConfigParam.getKonnektorMandantId(WILDCARD),
            KonnektorConfigParam.getKonnektorUserId(WILDCARD),
            KonnektorConfigParam.getKonnektorUriKey(WILDCARD),
            KonnektorConfigParam.getKonnektorClientSystemId(WILDCARD),
            KonnektorConfigParam.getKonnektorTlsAuthKey(WILDCARD)
    );
    @Inject
    private CmConfigService cmConfigService;

    @Override
    public boolean isKnownProperty(String propertyKey) {
        // A null key matches none of these patterns and is handed to the superclass unchanged.
        for (String pattern : CONFIG_KEY_PATTERN) {
            if (propertyKey != null && propertyKey.matches(pattern)) {
                return true;
            }
        }
        return super.isKnownProperty(propertyKey);
    }

    @Override
    public boolean isValidProperty(String propertyKey, String propertyValue) {
        if (propertyKey != null && propertyKey.matches(KonnektorConfigParam.getKonnektorUriKey(WILDCARD))) {
            String val = StringUtils.lowerCase(propertyValue);
            return propertyValue == null || StringUtils.contains(val, "http") && StringUtils.contains(val, "/connector.sds");
        }
        // Every other Konnektor setting is accepted with any value.
        for (String pattern : CONFIG_KEY_PATTERN) {
            if (propertyKey != null && propertyKey.matches(pattern)) {
                return true;
            }
        }
        return super.isValidProperty(propertyKey, propertyValue);
    }

    @Override
    public URI getKonnektorUri(String konnektorId) {
        if (StringUtils.isBlank(konnektorId)) konnektorId = getStandardKonnektorId();
        // The stored string is read and parsed on each call; nothing is cached.
        return ConfigurationUtils.parseWebUri(cmConfigService.getProperty(KonnektorConfigParam.getKonnektorUriKey(konnektorId)));
    }

    @Override
    public TlsClientAuthType getTlsAuthKonnektor(String konnektorId) {
        if (StringUtils.isBlank(konnektorId)) konnektorId = getStandardKonnektorId();
        // valueOf needs the stored string to equal an enum constant name exactly; a null or
        // unknown value throws.
        return TlsClientAuthType.valueOf(cmConfigService.getProperty(KonnektorConfigParam.getKonnektorTlsAuthKey(konnektorId)));
    }

    @Override
    public KonnektorContext getKonnektorContext(String konnektorId) {

        if (StringUtils.isBlank(konnektorId)) konnektorId = getStandardKonnektorId();

        // A context needs mandant, client system and workplace ids; the user id may be blank and
        // is passed on as stored.
        KonnektorContext ctx = loadKonnektorContext(konnektorId);
        if (ctx == null) {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Für den Konnektor mit der Id {} ist kein Aufrufkontext konfiguriert", konnektorId);
            // An incomplete context is logged and thrown as ConfigException, so callers never
            // receive null.
            throw new ConfigException("KonnektorContext is not configured yet");
        }
        return ctx;
    }

    private KonnektorContext loadKonnektorContext(String konnektorId) {
        String mandantId = cmConfigService.getProperty(KonnektorConfigParam.getKonnektorMandantId(konnektorId));
        String clientSystemId = cmConfigService.getProperty(KonnektorConfigParam.getKonnektorClientSystemId(konnektorId));
        String workplaceId = cmConfigService.getProperty(KonnektorConfigParam.getKonnektorWorkplaceId(konnektorId));
        String userId = cmConfigService.getProperty(KonnektorConfigParam.getKonnektorUserId(konnektorId));
        if (StringUtils.isBlank(mandantId) || StringUtils.isBlank(clientSystemId) || StringUtils.isBlank(workplaceId)) {
            return null;
        }

        return new KonnektorContext(mandantId, clientSystemId, workplaceId, userId, konnektorId);
    }
}
