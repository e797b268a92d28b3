/*
 * Empty marker event; observing it opens the settings window.
 */
package de.garvatia.dranovia.clientmodul.proxy.ui;

import jakarta.enterprise.inject.Default;

@Default
public class OpenSettingsMenuEvent {
}
