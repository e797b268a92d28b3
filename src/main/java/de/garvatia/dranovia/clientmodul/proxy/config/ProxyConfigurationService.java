/*
 * Read-only view of the validated mail proxy settings: enablement, SMTP and POP3 ports and
 * timeouts, TLS mode and the UI switch.
 */
package de.garvatia.dranovia.clientmodul.proxy.config;

import de.garvatia.dranovia.clientmodul.proxy.dto.ProxyTlsType;

public interface ProxyConfigurationService {

    boolean isProxyEnabled();

    int getSmtpPort();

    int getPop3Port();

    int getSmtpTimeoutClient();

    int getSmtpTimeoutServer();

    int getPop3TimeoutClient();

    int getPop3TimeoutServer();

    ProxyTlsType getProxyTlsType();

    boolean isUiEnabled();
}
