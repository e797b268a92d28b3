/*
 * Exposes the CmConfigSource registered with DeltaSpike as an injectable service and derives
 * Konnektor-specific views from its keys. initialize locates that source once after injection and
 * then hands this service to the name service, so all reads and writes go through the single
 * source. Konnektor settings are keys of the form clientmodul.core.konnektor.<id>.<setting>. The
 * id is the fourth dot-separated part, and the standard Konnektor is the one whose
 * isStandardKonnektor value is true.
 */
package de.garvatia.dranovia.clientmodul.core.config;

import de.garvatia.dranovia.clientmodul.core.dns.ClientmoduleNameService;
import de.garvatia.dranovia.clientmodul.core.exception.ConfigException;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.deltaspike.core.api.config.ConfigResolver;

/**
 * Provides configuration service for application properties file {@link CmConfigSource#CONFIG_FILE_NAME} and for
 * example configuration for a Konnektor
 */
@ApplicationScoped
public class CmConfigServiceImpl implements CmConfigService {
  private static final String KONNEKTOR_PROPERTIES_PREFIX = "clientmodul.core.konnektor";
  private static final String IS_STANDARD_KONNEKTOR_SUFFIX = "isStandardKonnektor";
  private static final String KONNEKTOR_PROPERTIES_SEPARATOR = ".";
  /**
   * This is the position of the id in a key split at dots:
   * clientmodul.core.konnektor.k1.isStandardKonnektor splits into clientmodul, core, konnektor,
   * k1, isStandardKonnektor, so index 3 yields k1.
   */
  private static final int KONNEKTOR_ID_INDEX = 3;

  private CmConfigSource cmConfigSource;
  @Inject
  private ClientmoduleNameService clientmoduleNameService;

  /**
   * Runs after injection; if setConfig fails, the error is logged and rethrown, so creating this
   * bean fails.
   */
  @PostConstruct
  void initialize() {
    this.cmConfigSource = findCmConfigSource();
    try {
      clientmoduleNameService.setConfig(this);
    } catch(Exception e){
      LogTool.logOperation(LogTool.LogSeverity.ERROR, "DNS-Setup ist fehlgeschlagen: {}", e.getMessage());
      throw new RuntimeException(e);
    }
  }

  /**
   * Takes the first CmConfigSource among DeltaSpike's registered sources; with none registered, a
   * ConfigException is thrown and initialize fails.
   */
  static CmConfigSource findCmConfigSource() {
    return Stream.of(ConfigResolver.getConfigSources())
        .filter(CmConfigSource.class::isInstance)
        .map(CmConfigSource.class::cast)
        .findFirst()
        .orElseThrow(() -> new ConfigException("Cannot find CmConfigSource"));
  }

  @Override
  public Map<String, String> getProperties() {
    return cmConfigSource.getProperties();
  }

  @Override
  public String getProperty(String key) {
    return cmConfigSource.getPropertyValue(key);
  }

  @Override
  public void saveProperties(Map<String, String> properties) {
    cmConfigSource.saveProperties(properties);
  }

  /**
   * Goes through the same change detection as saveProperties, so saving a value equal to the
   * stored one neither writes the file nor fires events.
   */
  public void saveProperty(String key, String value) {
    Map<String,String> properties = new HashMap<>();
    properties.put(key, value);

    this.cmConfigSource.saveProperties(properties);
  }

  @Override
  public List<String> getKonnektorIds() {
    List<String> konnektorIds = new ArrayList<>();

    cmConfigSource
            .getProperties()
            .keySet()
            .stream()
            .filter((key) -> key.startsWith(KONNEKTOR_PROPERTIES_PREFIX))
            .forEach(key -> {
              // The separator is wrapped in a character class because split takes a regex and a
              // bare dot would match every character.
              String[] parts = key.split("[" + KONNEKTOR_PROPERTIES_SEPARATOR + "]");
              konnektorIds.add(parts[KONNEKTOR_ID_INDEX]);
            });

    // Each Konnektor has several keys, so duplicate ids are removed; the order follows the map's
    // key iteration and is not sorted.
    return konnektorIds.stream().distinct().collect(Collectors.toList());
  }

  @Override
  public Map<String, String> getKonnektorProperties(String konnektorId) {
    Map<String, String> props = new HashMap<>();
    // The result always holds seven entries, one per known setting, each with whatever getProperty
    // returns, which is null for keys not present.
    props.put(KonnektorConfigParam.getIsStandardKonnektorKey(konnektorId), this.getProperty(KonnektorConfigParam.getIsStandardKonnektorKey(konnektorId)));
    props.put(KonnektorConfigParam.getKonnektorUriKey(konnektorId), this.getProperty(KonnektorConfigParam.getKonnektorUriKey(konnektorId)));
    props.put(KonnektorConfigParam.getKonnektorTlsAuthKey(konnektorId), this.getProperty(KonnektorConfigParam.getKonnektorTlsAuthKey(konnektorId)));
    props.put(KonnektorConfigParam.getKonnektorUserId(konnektorId), this.getProperty(KonnektorConfigParam.getKonnektorUserId(konnektorId)));
    props.put(KonnektorConfigParam.getKonnektorWorkplaceId(konnektorId), this.getProperty(KonnektorConfigParam.getKonnektorWorkplaceId(konnektorId)));
    props.put(KonnektorConfigParam.getKonnektorMandantId(konnektorId), this.getProperty(KonnektorConfigParam.getKonnektorMandantId(konnektorId)));
    props.put(KonnektorConfigParam.getKonnektorClientSystemId(konnektorId), this.getProperty(KonnektorConfigParam.getKonnektorClientSystemId(konnektorId)));

    return props;
  }

  public void deleteKonnektorProperties(String konnektorId) {
    // Deletes exactly these seven key names for the id, whether present or not, so other keys with
    // the same id stay; no change events are fired.
    this.cmConfigSource.deleteProperties(new ArrayList<>(this.getKonnektorProperties(konnektorId).keySet()));
  }

  @Override
  public void deleteProperties(List<String> propertyKeys) {
    this.cmConfigSource.deleteProperties(propertyKeys);
  }

  /**
   * Sets every existing isStandardKonnektor key to false in one save, so afterwards no Konnektor
   * counts as standard; the file is written only if some value was not already false.
   */
  public void setCurrentStandardKonnektorFalse(String konnektorId) {
    List<String> standardKonnektorKeys = this.cmConfigSource
            .getProperties()
            .keySet()
            .stream()
            .filter((key) -> key.startsWith(KONNEKTOR_PROPERTIES_PREFIX) && key.endsWith(IS_STANDARD_KONNEKTOR_SUFFIX))
            .collect(Collectors.toList());

    Map<String, String> standardKonnektorProps = new HashMap<>();
    standardKonnektorKeys.forEach(key -> standardKonnektorProps.put(key, "false"));

    this.cmConfigSource.saveProperties(standardKonnektorProps);
  }

  @Override
  public String getStandardKonnektorId() {
    // Here the suffix must follow a dot, while setCurrentStandardKonnektorFalse accepts any key
    // merely ending in the suffix.
    List<String> standardKonnektorKeys = this.cmConfigSource
            .getProperties()
            .keySet()
            .stream()
            .filter((key) -> key.startsWith(KONNEKTOR_PROPERTIES_PREFIX) && key.endsWith(KONNEKTOR_PROPERTIES_SEPARATOR + IS_STANDARD_KONNEKTOR_SUFFIX))
            .collect(Collectors.toList());

    // If several keys are true, the first in the map's iteration order wins; stripping prefix and
    // suffix turns clientmodul.core.konnektor.k1.isStandardKonnektor into k1.
    for(String key : standardKonnektorKeys) {
      if ("true".equals(this.cmConfigSource.getPropertyValue(key))) {
        return key.replace(KONNEKTOR_PROPERTIES_PREFIX + ".", "").replace(KONNEKTOR_PROPERTIES_SEPARATOR + IS_STANDARD_KONNEKTOR_SUFFIX, "");
      }
    }

    // Returned when no such key exists or none holds exactly the lower-case string true.
    return null;
  }
}
