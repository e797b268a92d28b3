package de.garvatia.dranovia.clientmodul.proxy.ui.util;

import de.garvatia.dranovia.clientmodul.core.config.CmConfigService;

public interface ProxyDependentComponent {

    String PROXY_ENABLED = "clientmodul.proxy.enabled";
    /**
     * Any value other than exactly "true", including "TRUE", disables the proxy.
     */
    default boolean isProxyEnabled(CmConfigService confService) {
        // enabled if the property does not exist or equals "true"
        return !confService.getProperties().containsKey(PROXY_ENABLED) || (confService.getProperties().get(PROXY_ENABLED)).equals("true");
    }

}
