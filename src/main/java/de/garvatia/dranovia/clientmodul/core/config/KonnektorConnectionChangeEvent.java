/*
 * Empty event class whose type alone is the signal; it carries no data.
 */
package de.garvatia.dranovia.clientmodul.core.config;

public class KonnektorConnectionChangeEvent {
}
