/*
 * Kinds of TLS communication partner, as six fixed constants.
 */
package de.garvatia.dranovia.clientmodul.core.dto;

public enum TlsPartnerType {
    KON,
    FD,
    CLIENT,
    SERVER,
    MALWARE,
    API_USER
}
