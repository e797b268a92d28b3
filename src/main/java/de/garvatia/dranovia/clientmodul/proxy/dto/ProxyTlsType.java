package de.garvatia.dranovia.clientmodul.proxy.dto;

/**
 * Chooses how a proxy listener secures its connections. NONE means plaintext.
 */
public enum ProxyTlsType {
    /**
     * Unencrypted connection
     */
    NONE,
    /**
     * Regular TLS Connection
     */
    TLS,
    /**
     * Kim Compliant TLS Connection with Client Certificate
     */
    TLS_CLIENT_CERTIFICATE,
}
