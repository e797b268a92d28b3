/*
 * Contract for reading, saving and deleting string key-value configuration properties, covering
 * per-Konnektor property sets looked up by id and the marking of a standard Konnektor.
 */
package de.garvatia.dranovia.clientmodul.core.config;

import java.util.List;
import java.util.Map;

public interface CmConfigService {
    Map<String, String> getProperties();

    String getProperty(String key);

    void saveProperties(Map<String, String> properties);

    void saveProperty(String key, String value);

    List<String> getKonnektorIds();

    Map<String, String> getKonnektorProperties(String id);

    void deleteKonnektorProperties(String id);

    void deleteProperties(List<String> keys);

    void setCurrentStandardKonnektorFalse(String konnektorId);

    String getStandardKonnektorId();
}
