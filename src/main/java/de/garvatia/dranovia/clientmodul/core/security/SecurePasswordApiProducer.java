/*
 * Chooses which platform store supplies the keystore password when the bean is produced: the macOS
 * keychain, Windows DPAPI, or else the Secret Service implementation.
 */
package de.garvatia.dranovia.clientmodul.core.security;

import de.garvatia.dranovia.clientmodul.util.be.common.OperatingSystemUtil;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.Produces;

@ApplicationScoped
public class SecurePasswordApiProducer {

    /**
     * No scope is declared, so the produced service is dependent-scoped and each injection point
     * gets its own instance. macOS is checked before Windows, and every other system, not only
     * Linux, falls back to the Secret Service.
     */
    @Produces
    public SecurePasswordApiService produceSecurePasswordApiService() {
        if (OperatingSystemUtil.isMacOperatingSystem()) {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Nutze MacOS KeyChain für das KeyStore-Passwort");
            
            return new MacOsSecurePasswordApiServiceImpl();
        } else if (OperatingSystemUtil.isWindowsOperatingSystem()) {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Nutze Windows DPAPI für das KeyStore-Passwort");
            
            return new WindowsSecurePasswordApiServiceImpl();
        } else {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Nutze Unix Secret Service API für das KeyStore-Passwort");
            
            return new LinuxSecurePasswordApiServiceImpl();
        }
    }
}
