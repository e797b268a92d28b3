/*
 * Holds the property keys of the mail proxy and groups them by protocol. The groups decide which
 * proxy restarts when a change event names one of their keys. PROXY_ENABLED and PROXY_TLS are in
 * both groups, so changing either restarts both proxies, while UI_ENABLED is in neither group.
 */
package de.garvatia.dranovia.clientmodul.proxy.config;

import java.util.List;

public class MailConfiguration {

    /**
     * The private constructor prevents instances; the class only carries constants.
     */
    private MailConfiguration() {
    }

    public static final String PROXY_ENABLED = "clientmodul.proxy.enabled";
    public static final String SMTP_PORT = "clientmodul.proxy.smtp.port";
    public static final String POP3_PORT = "clientmodul.proxy.pop3.port";
    public static final String SMTP_THREAD_NUMBER = "clientmodul.proxy.smtp.threads";
    public static final String POP3_THREAD_NUMBER = "clientmodul.proxy.pop3.threads";
    public static final String SMTP_TIMEOUT_CLIENT = "clientmodul.proxy.smtp.timeout.client";
    public static final String SMTP_TIMEOUT_SERVER = "clientmodul.proxy.smtp.timeout.server";
    public static final String POP3_TIMEOUT_CLIENT = "clientmodul.proxy.pop3.timeout.client";
    public static final String POP3_TIMEOUT_SERVER = "clientmodul.proxy.pop3.timeout.server";
    public static final String PROXY_TLS = "clientmodul.proxy.tls";
    public static final String UI_ENABLED = "clientmodul.proxy.ui.enabled";

    /**
     * List.of yields an unmodifiable list. Adding a key here makes any change to that key restart
     * the SMTP proxy.
     */
    public static final List<String> SMTP_CONFIGURATIONS = List.of(
            PROXY_ENABLED,
            SMTP_PORT,
            SMTP_TIMEOUT_CLIENT,
            SMTP_TIMEOUT_SERVER,
            SMTP_THREAD_NUMBER,
            PROXY_TLS
    );

    /**
     * Adding a key here makes any change to that key restart the POP3 proxy.
     */
    public static final List<String> POP3_CONFIGURATIONS = List.of(
            PROXY_ENABLED,
            POP3_PORT,
            POP3_TIMEOUT_CLIENT,
            POP3_TIMEOUT_SERVER,
            POP3_THREAD_NUMBER,
            PROXY_TLS
    );
}
