/*
 * Algorithm tags for TLS server certificates; ECC and EC are separate constants.
 */
package de.garvatia.dranovia.clientmodul.core.dto;

public enum TlsServerCertCrypt {
    RSA,
    ECC,
    EC
}
