/*
 * A DeltaSpike config source backed by cm.properties in the application directory, holding all
 * entries in an in-memory map that mirrors the file. The file is read lazily on the first
 * getProperties or getPropertyValue call and is created empty if missing. It is rewritten
 * completely after every save, delete or clear, and access to the map and the file is synchronized
 * on the map. Saves that change values fire ConfigSourceChangedEvent and ConfigChangeEvent after
 * the lock is released, while deletes fire none. Reading a Konnektor URI key also validates its
 * value and blanks it if it is invalid.
 */
package de.garvatia.dranovia.clientmodul.core.config;

import de.garvatia.dranovia.clientmodul.core.exception.ConfigException;
import de.garvatia.dranovia.clientmodul.util.be.config.ConfigurationUtils;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.event.Event;
import jakarta.inject.Inject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.deltaspike.core.api.config.ConfigResolver;
import org.apache.deltaspike.core.api.provider.BeanProvider;
import org.apache.deltaspike.core.spi.config.ConfigSource;
import org.apache.deltaspike.core.util.ProjectStageProducer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides configuration service for application properties file {@link CmConfigSource#CONFIG_FILE_NAME}
 * All properties are stored in memory and will be retrieved from and written to the properties file
 */
public class CmConfigSource implements ConfigSource {

  /**
   * This rank places the source among the other DeltaSpike sources, where a higher ordinal takes
   * precedence for the same key.
   */
  private static final int ORDINAL = 175;

  private static final String CONFIG_FILE_NAME = "cm.properties";
  private static final Logger LOG = LoggerFactory.getLogger(CmConfigSource.class);

  private File configFile;

  /**
   * These fields may still be null when DeltaSpike creates this source outside injection, which is
   * why notifyListeners injects them on demand.
   */
  @Inject
  private Event<ConfigSourceChangedEvent> configSourceChangedEventPublisher;
  @Inject
  private Event<ConfigChangeEvent> eventPublisher;

  /**
   * Set to true only after the file has been read, and guarded by the map's lock together with the
   * map.
   */
  private boolean initialized;
  private final Map<String, String> map = new HashMap<>();

  /**
   * Configure the config source.
   */
  void initialize() {
    // SystemInfoServiceImpl is created here with new rather than injected, and the file path is
    // resolved against the application directory it reports.
    SystemInfoServiceImpl systemInfoService = new SystemInfoServiceImpl();
    systemInfoService.collectInformation();

    this.configFile = Paths.get(systemInfoService.getApplicationDirectory(), CONFIG_FILE_NAME).toFile();

    readConfigFile();
    initialized = true;
  }

  @Override
  public int getOrdinal() {
    return ORDINAL;
  }

  /**
   * Return configurations.
   *
   * @return map with configurations
   */
  @Override
  public Map<String, String> getProperties() {
    // Returns a copy, so callers can iterate or modify it without holding the lock or altering the
    // stored configuration.
    synchronized (map) {
      // initialize configuration
      if (!initialized) {
        initialize();
      }
      return new HashMap<>(map);
    }
  }

  /**
   * Saves configurations by key and its current value.
   *
   * @param properties the properties
   */
  public void saveProperties(Map<String, String> properties) {

    List<PropertyChange> propertyChanges;
    synchronized (map) {
      // check what properties have changed
      propertyChanges = properties.entrySet().stream()
              .map(e -> {
                String newValue = e.getValue();
                String oldValue = map.get(e.getKey());
                if (!Objects.equals(oldValue, newValue)) {
                  return new PropertyChange(e.getKey(), oldValue, newValue);
                }
                return null;
              })
              .filter(Objects::nonNull)
              .collect(Collectors.toList());

      if (propertyChanges.isEmpty()) {
        LOG.debug("No property changes found. Skipping save.");
        return;
      }

      // save properties
      map.putAll(properties);
      saveConfigFile();
    }

    // notify config listeners
    notifyListeners(propertyChanges);
  }

  public void deleteProperties(List<String> propertyKeys) {

    // Missing keys are ignored; the file is rewritten even when nothing was removed, and no
    // listeners are notified.
    synchronized (map) {
      // delete properties
      for (String key : propertyKeys) {
        map.remove(key);
      }
      saveConfigFile();
    }
  }

  /**
   * Both events carry the same change list; callers invoke this only after leaving the
   * synchronized block.
   */
  private void notifyListeners(List<PropertyChange> propertyChanges) {
    if (configSourceChangedEventPublisher == null) {
      // injectFields fills both Event fields when the container did not inject this instance; only
      // the first field is checked.
      BeanProvider.injectFields(this);
    }

    LOG.debug("Firing ConfigSourceChangedEvent with {} changes.", propertyChanges.size());
    configSourceChangedEventPublisher.fire(new ConfigSourceChangedEvent(propertyChanges));
    LOG.debug("Firing ConfigChangeEvent with {} changes.", propertyChanges.size());
    eventPublisher.fire(new ConfigChangeEvent(propertyChanges));
  }

  /**
   * Gets property value, filtered by category.
   *
   * @param key property name
   * @return property value
   */
  @Override
  public String getPropertyValue(String key) {
    // before initialization, the keys used to determine the project stage are answered with null
    String value;
    synchronized (map) {
      if (!initialized) {
        if(isIgnoredKey(key)) {
           return null;
        }
        initialize();
      }

      value = map.get(key);
    }
    // Building the URI key with (.*) as the id gives a pattern that matches the URI key of any
    // Konnektor; empty or absent values skip validation.
    if (key.matches(KonnektorConfigParam.getKonnektorUriKey("(.*)")) && StringUtils.isNotEmpty(value)) {
      try {
        ConfigurationUtils.validateKonnektorUri(value);
      } catch (MalformedURLException | URISyntaxException | IllegalArgumentException e) {
        LogTool.logOperation(LogTool.LogSeverity.ERROR, "Es wurde unter {} eine falsche Konnektor-URL konfiguriert, welche aus der Konfiguration entfernt wird: {}", 
            key, value);
        // An invalid URI is overwritten with an empty string through saveProperties, so the file
        // is rewritten, change events fire and the caller receives an empty string.
        var properties = new HashMap<String, String>();
        properties.put(key, "");
        saveProperties(properties);
        value = "";
      }
    }
    return value;
  }

  private boolean isIgnoredKey(String key) {
    // keys DeltaSpike reads to determine the project stage
    return Arrays.asList(ProjectStageProducer.CONFIG_SETTING_KEYS).contains(key);
  }

  /**
   * Gets configuration source name.
   *
   * @return the config name
   */
  @Override
  public String getConfigName() {
    return CONFIG_FILE_NAME;
  }

  @Override
  public boolean isScannable() {
    return true;
  }

  private void readConfigFile() {

    // A missing file is not an error; an empty file is written so that later reads and saves have
    // a file to use.
    if (configFile.exists()) {
      try (FileInputStream fileInputStream = new FileInputStream(configFile)) {
        Properties properties = new Properties();
        properties.load(fileInputStream);
        // Only entries with String keys and values are copied, and loading adds to the map without
        // clearing it first.
        for (String propertyName : properties.stringPropertyNames()) {
          map.put(propertyName, properties.getProperty(propertyName));
        }
        LOG.debug("Loaded {} properties from {}", map.size(), configFile);
      } catch (IOException e) {
        throw new ConfigException("Error reading CM properties from " + configFile.getAbsolutePath(), e);
      }
    } else {
      LOG.debug("Creating new empty {}.", configFile.getAbsolutePath());
      saveConfigFile();
    }
  }

  private void saveConfigFile() {
    try (FileOutputStream fileOutputStream = new FileOutputStream(configFile)) {
      // The whole map is written every time, so the file matches memory; Properties.store escapes
      // special characters and adds a timestamp comment line.
      Properties properties = MapUtils.toProperties(map);
      properties.store(fileOutputStream, null);

    } catch (IOException e) {
      throw new ConfigException("Error saving CM properties", e);
    }

    LOG.info("Saved {} with {} properties.", configFile, map.size());
  }

  /**
   * Clears this source, then asks ConfigResolver for each old key's new value, so a key also
   * defined in another source reports that source's value instead of null.
   */
  void clearAllProperties() {
    List<PropertyChange> propertyChanges;
    synchronized (map) {
      Map<String, String> oldProperties = getProperties();
      map.clear();
      saveConfigFile();
      propertyChanges = oldProperties.entrySet().stream()
              .map(e -> {
                String newValue = ConfigResolver.getPropertyValue(e.getKey());
                String oldValue = e.getValue();
                if (!Objects.equals(oldValue, newValue)) {
                  return new PropertyChange(e.getKey(), oldValue, newValue);
                }
                return null;
              })
              .filter(Objects::nonNull)
              .collect(Collectors.toList());
    }
    // Unlike saveProperties, this rewrites the file even when nothing changes, and listeners hear
    // only of keys whose effective value differs.
    if(!propertyChanges.isEmpty()) {
      notifyListeners(propertyChanges);
    }
  }
}
