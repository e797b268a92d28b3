/*
 * Loads the mail proxy settings from DeltaSpike configuration and converts each raw value with a
 * parser registered for its key. The results are served through the ProxyConfigurationService
 * getters. Loading runs once when the application scope is initialized and again on every
 * configuration change event. After a change, the SMTP and POP3 proxies are restarted when the
 * event names one of their keys. Any parsing failure surfaces as ConfigException.
 */
package de.garvatia.dranovia.clientmodul.proxy.config;

import de.garvatia.dranovia.clientmodul.core.config.ConfigSourceChangedEvent;
import de.garvatia.dranovia.clientmodul.core.exception.ConfigException;
import de.garvatia.dranovia.clientmodul.proxy.dto.ProxyTlsType;
import de.garvatia.dranovia.clientmodul.proxy.pop3.Pop3Proxy;
import de.garvatia.dranovia.clientmodul.proxy.smtp.SmtpProxy;
import de.garvatia.dranovia.clientmodul.util.be.config.AbstractConfigurationServiceImpl;
import de.garvatia.dranovia.clientmodul.util.be.config.ConfigurationUtils;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.Initialized;
import jakarta.enterprise.event.Observes;
import jakarta.inject.Inject;

import java.time.Duration;

import org.apache.deltaspike.core.api.config.ConfigResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class ProxyConfigurationServiceImpl extends AbstractConfigurationServiceImpl implements ProxyConfigurationService {

    private static final Logger LOG = LoggerFactory.getLogger(ProxyConfigurationServiceImpl.class);

    @Inject
    private SmtpProxy smtpProxyInstance;
    @Inject
    private Pop3Proxy pop3ProxyInstance;

    private boolean proxyEnabled;
    private int smtpPort;
    private int pop3Port;
    private Duration smtpTimeoutClient, smtpTimeoutServer;
    private Duration pop3TimeoutClient, pop3TimeoutServer;
    private ProxyTlsType proxyTlsType;
    private boolean uiEnabled;

    public ProxyConfigurationServiceImpl() {
        // Parsers go into the inherited parsingFunctions map under the MailConfiguration keys, so
        // each key has its own conversion from the raw value.
        parsingFunctions.put(MailConfiguration.PROXY_ENABLED, ConfigurationUtils::parseBoolean);
        parsingFunctions.put(MailConfiguration.SMTP_PORT, ConfigurationUtils::parsePort);
        parsingFunctions.put(MailConfiguration.POP3_PORT, ConfigurationUtils::parsePort);
        // Timeouts are stored as Durations built from seconds. For example, a parsed 30 becomes a
        // 30-second Duration, and the getter returns 30 again.
        parsingFunctions.put(MailConfiguration.SMTP_TIMEOUT_CLIENT, o -> Duration.ofSeconds(ConfigurationUtils.parseTimeout(o)));
        parsingFunctions.put(MailConfiguration.SMTP_TIMEOUT_SERVER, o -> Duration.ofSeconds(ConfigurationUtils.parseTimeout(o)));
        parsingFunctions.put(MailConfiguration.POP3_TIMEOUT_CLIENT, o -> Duration.ofSeconds(ConfigurationUtils.parseTimeout(o)));
        parsingFunctions.put(MailConfiguration.POP3_TIMEOUT_SERVER, o -> Duration.ofSeconds(ConfigurationUtils.parseTimeout(o)));
        // Enum valueOf needs the exact constant name, including letter case, and throws
        // IllegalArgumentException otherwise; loadAndValidateConfiguration wraps that in
        // ConfigException.
        parsingFunctions.put(MailConfiguration.PROXY_TLS, ProxyTlsType::valueOf);
        parsingFunctions.put(MailConfiguration.UI_ENABLED, ConfigurationUtils::parseBoolean);
        // Thread counts are parsed as integers with the limits 0 and 200.
        parsingFunctions.put(MailConfiguration.SMTP_THREAD_NUMBER, o -> ConfigurationUtils.parseInt(o, 0, 200, "smtp.threads"));
        parsingFunctions.put(MailConfiguration.POP3_THREAD_NUMBER, o -> ConfigurationUtils.parseInt(o, 0, 200, "pop3.threads"));
    }

    /**
     * Observing the initialization of the application scope makes an invalid configuration fail at
     * startup.
     */
    void validateConfiguration(@Observes @Initialized(ApplicationScoped.class) Object object) {
        loadAndValidateConfiguration();
    }

    void onConfigPropertyChangedEvent(@Observes ConfigSourceChangedEvent configSourceChangedEvent) {
        // The reload runs first; if it throws ConfigException, restartMailService is never
        // reached.
        loadAndValidateConfiguration();
        restartMailService(configSourceChangedEvent);
    }

    private void loadAndValidateConfiguration() {

        // Fields are assigned in order. If a later key fails, the earlier fields already hold new
        // values while the later ones keep their previous values.
        try {
            proxyEnabled = (boolean) parse(MailConfiguration.PROXY_ENABLED, ConfigResolver.getPropertyValue(MailConfiguration.PROXY_ENABLED));
            smtpPort = (int) parse(MailConfiguration.SMTP_PORT, ConfigResolver.getPropertyValue(MailConfiguration.SMTP_PORT));
            pop3Port = (int) parse(MailConfiguration.POP3_PORT, ConfigResolver.getPropertyValue(MailConfiguration.POP3_PORT));
            smtpTimeoutClient = (Duration) parse(MailConfiguration.SMTP_TIMEOUT_CLIENT, ConfigResolver.getPropertyValue(MailConfiguration.SMTP_TIMEOUT_CLIENT));
            smtpTimeoutServer = (Duration) parse(MailConfiguration.SMTP_TIMEOUT_SERVER, ConfigResolver.getPropertyValue(MailConfiguration.SMTP_TIMEOUT_SERVER));
            pop3TimeoutClient = (Duration) parse(MailConfiguration.POP3_TIMEOUT_CLIENT, ConfigResolver.getPropertyValue(MailConfiguration.POP3_TIMEOUT_CLIENT));
            pop3TimeoutServer = (Duration) parse(MailConfiguration.POP3_TIMEOUT_SERVER, ConfigResolver.getPropertyValue(MailConfiguration.POP3_TIMEOUT_SERVER));
            proxyTlsType = (ProxyTlsType) parse(MailConfiguration.PROXY_TLS, ConfigResolver.getPropertyValue(MailConfiguration.PROXY_TLS));
            uiEnabled = (boolean) parse(MailConfiguration.UI_ENABLED, ConfigResolver.getPropertyValue(MailConfiguration.UI_ENABLED));
            LOG.info("Proxy configuration was successfully validated");
        } catch (Exception e) {
            // Every failure, including a failed cast of a parsed value, is wrapped in a single
            // ConfigException.
            throw new ConfigException("Configuration is not valid.", e);
        }
    }

    private void restartMailService(ConfigSourceChangedEvent configSourceChangedEvent) {
        // The two checks run independently, so one event can restart no proxy, one of them, or
        // both.
        if (configSourceChangedEvent.containsAnyProperty(MailConfiguration.SMTP_CONFIGURATIONS)) {
            smtpProxyInstance.restart();
        }
        if (configSourceChangedEvent.containsAnyProperty(MailConfiguration.POP3_CONFIGURATIONS)) {
            pop3ProxyInstance.restart();
        }
    }

    @Override
    public boolean isProxyEnabled() {
        return proxyEnabled;
    }

    @Override
    public int getSmtpPort() {
        return smtpPort;
    }

    @Override
    public int getPop3Port() {
        return pop3Port;
    }

    @Override
    public int getSmtpTimeoutClient() {
        // The cast to int keeps whole seconds; no fractions are lost, because the Durations are
        // built with ofSeconds.
        return (int) smtpTimeoutClient.getSeconds();
    }

    @Override
    public int getSmtpTimeoutServer() {
        return (int) smtpTimeoutServer.getSeconds();
    }

    @Override
    public int getPop3TimeoutClient() {
        return (int) pop3TimeoutClient.getSeconds();
    }

    @Override
    public int getPop3TimeoutServer() {
        return (int) pop3TimeoutServer.getSeconds();
    }

    @Override
    public ProxyTlsType getProxyTlsType() {
        return proxyTlsType;
    }

    @Override
    public boolean isUiEnabled() {
        return uiEnabled;
    }
}
