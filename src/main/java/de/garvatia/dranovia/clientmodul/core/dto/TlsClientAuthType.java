/*
 * Ways a TLS client can authenticate: certificate, password or none.
 */
package de.garvatia.dranovia.clientmodul.core.dto;

public enum TlsClientAuthType {
    CERTIFICATE,
    PASSWORD,
    NONE
}
