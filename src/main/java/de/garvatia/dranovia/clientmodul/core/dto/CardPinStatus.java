/*
 * Lists the eight PIN states a card record can carry.
 */
package de.garvatia.dranovia.clientmodul.core.dto;

public enum CardPinStatus {
    NONE,
    UNKNOWN,
    VERIFIED,
    TRANSPORT_PIN,
    EMPTY_PIN,
    BLOCKED,
    VERIFIABLE,
    DISABLED
}
