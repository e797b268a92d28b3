/*
 * Picks which of two certificate stores a developer-tools operation works on.
 */
package de.garvatia.dranovia.clientmodul.core.developer;

public enum CertificateStore {
    TRUSTSTORE,
    KEYSTORE
}
