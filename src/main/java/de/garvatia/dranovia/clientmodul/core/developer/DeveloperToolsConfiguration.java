package de.garvatia.dranovia.clientmodul.core.developer;

/**
 * Configuration for developer/pre-production specific features/behavior.
 * Default: All false
 */
public interface DeveloperToolsConfiguration {

    /**
     * Implementations override only the switches they enable; anything left alone stays false.
     */
    default boolean isQaLoggingEnabled() {
        return false;
    }

    default boolean showMenu() {
        return false;
    }

    default boolean loadConfigUI() {
        return false;
    }
}
