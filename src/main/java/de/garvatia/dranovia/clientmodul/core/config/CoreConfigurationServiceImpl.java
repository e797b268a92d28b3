/*
 * Loads the core module's settings through DeltaSpike's ConfigResolver, converts each raw string
 * with a parsing function registered per key, and keeps the typed results in fields that the
 * getters return. The constructor fills the inherited parsingFunctions map.
 * loadAndValidateConfiguration then reads every property and passes it with its key to parse,
 * wrapping any failure in a ConfigException. On startup, postConstruct first migrates stored
 * properties through PropertyMigrationService and CmConfigService, then hands this instance to
 * ClientmoduleNameService, then loads. Each ConfigSourceChangedEvent triggers a full reload, while
 * a few getters (Konnektor URI, service-information settings) read and parse on every call
 * instead.
 */
package de.garvatia.dranovia.clientmodul.core.config;

import de.garvatia.dranovia.clientmodul.core.antivirus.VirusScannerType;
import de.garvatia.dranovia.clientmodul.core.dns.ClientmoduleNameService;
import de.garvatia.dranovia.clientmodul.core.dto.PropertyMigrationResult;
import de.garvatia.dranovia.clientmodul.core.exception.ConfigException;
import de.garvatia.dranovia.clientmodul.util.be.config.AbstractConfigurationServiceImpl;
import de.garvatia.dranovia.clientmodul.util.be.config.ConfigurationUtils;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.event.Observes;
import jakarta.inject.Inject;

import java.net.MalformedURLException;
import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.deltaspike.core.api.config.ConfigResolver;

/**
 * Implementation von Konfigurationspropertie
 */
public abstract class CoreConfigurationServiceImpl extends AbstractConfigurationServiceImpl
                        implements CoreConfigurationService {

    /**
     * Fallback given to ConfigResolver when clientmodul.core.general.domain.standard is not set;
     * the parser for that key returns it unchanged.
     */
    public static final String DEFAULT_STANDARD_DOMAIN = "mail15.kim.telematik-test";
    /**
     * Fallback given to ConfigResolver when clientmodul.core.general.recipients.domain.suffix is
     * not set.
     */
    public static final String DEFAULT_RECIPIENT_DOMAIN_SUFFIX = "kim.telematik-test";

    /**
     * The fields below hold the last parsed values and are written only in
     * loadAndValidateConfiguration, one after another, so before the first load they hold Java
     * defaults (null, 0, false).
     */
    private Duration konnektorConnectionTimeout;
    private Duration konnektorReceiveTimeout;
    private Duration dvdMaxTtl;
    private int vzdLdapsPort;
    private int vzdPoolSize;
    private Duration vzdMaxTtl;
    private Duration ntpUpdateDelay;
    private Duration certificatesToIccsnCacheMaxTtl;
    private boolean logOperation;
    private boolean logMemory;
    private boolean logRequests;
    private boolean debugMode;
    private int logRetainDays;
    private Duration install4jUpdateDelay;
    private Duration accountLimitCacheTtl;
    private int maxMailSizeKim1;
    private String standardDomain;
    private String recipientsDomainSuffix;
    /**
     * Null when clientmodul.core.general.kas.timeout is unset, otherwise 1 to 86400 seconds (24 *
     * 60 * 60).
     */
    private Duration cmKasTimeout;
    private int httpPort;
    private int httpsPort;
    private boolean SendMailInCaseOfSignatureError;
    /**
     * Null when its property is unset, otherwise 1 to 365 days.
     */
    private Duration karenzzeitZertifikatablauf;
    private boolean adminmoduleEnabled;
    private boolean writeDebugEmailsEnabled;
    private Duration konnektorCertificateValidationCacheTtl;
    private Duration konnektorCertificateValidationErrorCacheTtl;
    private String avHostClam;
    private String avHostIcap;
    /**
     * Boxed so that a blank port property can be kept as null.
     */
    private Integer avPortClam;
    private Integer avPortIcap;
    private VirusScannerType virusScannerType;
    private String icapServicename;
    private boolean avTermsAgreed;
    private int certEncryptionToleranceInSec;
    private boolean qaLoggingEnabled;
    /**
     * Parsed by parseStringList from the property, or from an empty string when it is unset.
     */
    private List<String> additionalDnsServers;
    /**
     * Konfiguration des Max Cache Alters in Sekunden für Service Discovery Anfragen
     */
    private Integer serviceDiscoveryTtlSeconds;
    /**
     * True when the property is missing, through parseBooleanTrueIfMissing.
     */
    private boolean fromMultiAddressCheckEnabled;

    @Inject
    private CmConfigService cmConfigService;

    @Inject
    private PropertyMigrationService propertyMigrationService;

    @Inject
    private ClientmoduleNameService clientmoduleNameService;

    /**
     * Konstruktor
     * Registriere Parser für die Konfigurationspropertie
     */
    public CoreConfigurationServiceImpl() {
        // The parseTimeout result is taken as seconds here, but the OCSP cache entry below reads
        // the same helper as minutes, so the unit comes from the Duration factory each entry uses.
        parsingFunctions.put("clientmodul.core.general.konnektor.connection.timeout", v -> Duration.ofSeconds(ConfigurationUtils.parseTimeout(v)));
        parsingFunctions.put("clientmodul.core.general.konnektor.receive.timeout", v -> Duration.ofSeconds(ConfigurationUtils.parseTimeout(v)));
        parsingFunctions.put("clientmodul.core.general.konnektor.dvd.cache.maxTtl", v -> Duration.ofSeconds(ConfigurationUtils.parseTimeout(v)));
        parsingFunctions.put("clientmodul.core.general.konnektor.vzd.ldaps.port", ConfigurationUtils::parsePort);
        parsingFunctions.put("clientmodul.core.general.konnektor.vzd.cache.maxTtl", v -> Duration.ofSeconds(ConfigurationUtils.parseTimeout(v)));
        // Pool size must lie in 1..20; the last argument is the label handed to the helper.
        parsingFunctions.put("clientmodul.core.general.konnektor.vzd.poolSize", v -> ConfigurationUtils.parseInt(v, 1, 20, "poolSize"));
        parsingFunctions.put("clientmodul.core.general.konnektor.ntp.updateDelay", v -> Duration.ofSeconds(ConfigurationUtils.parseTimeout(v)));
        parsingFunctions.put("clientmodul.core.general.konnektor.install4j.updateDelay", v -> Duration.ofSeconds(ConfigurationUtils.parseTimeout(v)));
        // Unit is days here: a value of 7 yields Duration.ofDays(7), while 0 or 61 fall outside
        // the 1..60 range.
        parsingFunctions.put("clientmodul.core.general.konnektor.certificates.cache.maxTtl", v -> Duration.ofDays(ConfigurationUtils.parseInt(v, 1, 60, "maxTtl")));
        parsingFunctions.put("clientmodul.core.log.operation", ConfigurationUtils::parseBoolean);
        parsingFunctions.put("clientmodul.core.log.memory", ConfigurationUtils::parseBoolean);
        parsingFunctions.put("clientmodul.core.log.requests", ConfigurationUtils::parseBoolean);
        parsingFunctions.put("clientmodul.core.general.kas.sendMailInCaseOfSignatureError", ConfigurationUtils::parseBoolean);
        parsingFunctions.put("clientmodul.core.debugmode", ConfigurationUtils::parseBoolean);
        // Retention limited to 1..300 days.
        parsingFunctions.put("clientmodul.core.log.retainDays", v -> ConfigurationUtils.parseInt (v, 1, 300, "logRetainDays"));
        parsingFunctions.put("clientmodul.core.general.am.limits.maxTtl", v -> Duration.ofSeconds(ConfigurationUtils.parseTimeout(v)));
        // Identity parsers: the value is stored as read, and the defaults are supplied at the
        // ConfigResolver call.
        parsingFunctions.put("clientmodul.core.general.domain.standard", v -> v);
        parsingFunctions.put("clientmodul.core.general.recipients.domain.suffix", v -> v);
        // Ports accept 0..65535, so 0 passes this check.
        parsingFunctions.put("clientmodul.webserver.http.port", v -> ConfigurationUtils.parseInt(v, 0, 65535, "httpPort"));
        parsingFunctions.put("clientmodul.webserver.https.port", v -> ConfigurationUtils.parseInt(v, 0, 65535, "httpsPort"));
        parsingFunctions.put("clientmodul.core.general.kim.1_0.maxMailSize", v -> ConfigurationUtils.parseInt(v, 1, Integer.MAX_VALUE, "maxMailSizeKim1"));
        // A null value short-circuits to a null Duration before parseInt runs; otherwise a value
        // of 30 becomes Duration.ofSeconds(30), and values above 86400 are outside the range.
        parsingFunctions.put("clientmodul.core.general.kas.timeout", v -> v == null ? null : (Duration.ofSeconds(ConfigurationUtils.parseInt(v, 1, 24 * 60 * 60, "kasTimeout"))));
        parsingFunctions.put("clientmodul.core.karenzzeit.zertifikaterneuerung", v -> v == null ? null : (Duration.ofDays(ConfigurationUtils.parseInt(v, 1, 365, "karenzzeitZertifikatserneuerung"))));
        // A missing value parses as true, unlike the parseBoolean used for the other flags.
        parsingFunctions.put("clientmodul.adminmodule.ui.enabled", ConfigurationUtils::parseBooleanTrueIfMissing);
        parsingFunctions.put("clientmodul.core.writeDebugEmailFiles", ConfigurationUtils::parseBoolean);
        // Minutes, not seconds: the default 1440 given in loadAndValidateConfiguration becomes
        // Duration.ofMinutes(1440), which is 24 hours.
        parsingFunctions.put("clientmodul.core.general.konnektor.ocsp.validation.cache.maxTtl", v -> Duration.ofMinutes(ConfigurationUtils.parseTimeout(v)));
        // Error cache TTL of 1..60 minutes; the default 5 gives five minutes.
        parsingFunctions.put("clientmodul.core.general.konnektor.ocsp.validation.error.cache.maxTtl", v -> Duration.ofMinutes(ConfigurationUtils.parseInt(v, 1, 60, "ttlFdCertVerificationError")));
        // Checks the value with validateLocalUrlAndIP and returns it unchanged; a
        // MalformedURLException is rethrown unchecked so it can leave the lambda.
        parsingFunctions.put("clientmodul.core.malware.icap.uri",v -> {
            try {
                ConfigurationUtils.validateLocalUrlAndIP(v);
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
            return v;
        });
        // A blank value (null, empty or whitespace) yields null, so the port is optional.
        parsingFunctions.put("clientmodul.core.malware.icap.port", v -> StringUtils.isBlank(v)?null:ConfigurationUtils.parsePort(v));
        parsingFunctions.put("clientmodul.core.malware.icap.servicename", v -> StringUtils.isBlank(v)?null:Boolean.valueOf(ConfigurationUtils.validateStringMaxLength255(v)));
        // Same check as the ICAP URI entry.
        parsingFunctions.put("clientmodul.core.malware.clamav.uri",v -> {
            try {
                ConfigurationUtils.validateLocalUrlAndIP(v);
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
            return v;
        });
        parsingFunctions.put("clientmodul.core.malware.clamav.port", v -> StringUtils.isBlank(v)?null:ConfigurationUtils.parsePort(v));

        parsingFunctions.put("clientmodul.core.malware.consent.responsibility", ConfigurationUtils::parseBoolean);
        // Empty or null maps to VirusScannerType.NONE; any other text must match an enum constant
        // name exactly, since valueOf is case-sensitive. A mismatch is rethrown with a fixed
        // message, and the original exception is not attached as cause.
        parsingFunctions.put("clientmodul.core.malware", v -> {
            try {
                return StringUtils.isEmpty(v) ? VirusScannerType.NONE : VirusScannerType.valueOf(v);
            } catch (Exception e) {
                throw new RuntimeException("No valid maleware scanner type given.");
            }
        });
        // Tolerance of 0..7200 seconds (2 * 3600); loadAndValidateConfiguration falls back to 75.
        parsingFunctions.put("clientmodul.core.encryption.tolerance.seconds", v -> ConfigurationUtils.parseInt(v, 0, 2 * 3600, "certEncryptionToleranceInSec"));
        parsingFunctions.put("clientmodul.core.qa.logging.enabled", ConfigurationUtils::parseBoolean);
        // A blank value yields 86400 directly without calling parseInt; otherwise the value must
        // be at least 1.
        parsingFunctions.put("clientmodul.core.serviceinformation.cache.ttl", v -> StringUtils.isBlank(v) ? 86400 : ConfigurationUtils.parseInt(v, 1, Integer.MAX_VALUE, "serviceInformationCacheTTL"));
        parsingFunctions.put("clientmodul.core.serviceinformation.default.version", ConfigurationUtils::checkDefaultVersion);
        parsingFunctions.put("clientmodul.core.serviceinformation.version.mapping", ConfigurationUtils::parseVersionMapping);
        parsingFunctions.put("clientmodul.additional.dns.server", ConfigurationUtils::parseStringList);
        // Only null yields the default of 300; an empty string goes on to parseInt. Accepted range
        // is 0..65535.
        parsingFunctions.put("clientmodul.servicediscovery.cache.ttl.seconds", v -> v == null ? 300 :
                ConfigurationUtils.parseInt(v, 0, 65535, "clientmodul.servicediscovery.cache.ttl.seconds"));
        parsingFunctions.put("clientmodul.core.general.from.multi.address.check.enabled", ConfigurationUtils::parseBooleanTrueIfMissing);
    }

    /**
     * Wird nach dem Setzen aller Properties aufgerufen
     */
    @PostConstruct
    void postConstruct() {
        // Migration runs before any value is loaded: current properties are migrated, the migrated
        // ones are saved, and only then are the old keys deleted, so the new keys are written
        // before the old ones disappear.
        PropertyMigrationResult propertyMigrationResult = propertyMigrationService.migrateProperties(cmConfigService.getProperties());
        cmConfigService.saveProperties(propertyMigrationResult.getMigratedProperties());
        cmConfigService.deleteProperties(propertyMigrationResult.getOldKeys());

        // The name service gets this reference before the first load, so any getter it calls at
        // this point would still see unset fields.
        clientmoduleNameService.setCoreConfiguration(this);
        loadAndValidateConfiguration();
    }

    /**
     * Reagiere auf eine Änderung der Propertie
     * @param configSourceChangedEvent   Eine Änderung einer Property wurde registriert
     */
    void onConfigPropertyChangedEvent(@Observes ConfigSourceChangedEvent configSourceChangedEvent) {
        // Every change event reloads all properties, not only the changed one; a ConfigException
        // from the reload leaves this observer.
        loadAndValidateConfiguration();
    }

    /**
     * Lade und Prüfe die Konfigurationspropertie
     */
    protected void loadAndValidateConfiguration() {
        // Each field is assigned as soon as its property parses. If a later property fails,
        // earlier fields keep their new values and the rest keep their previous ones. Any
        // exception ends in the ConfigException below, including a ClassCastException from an
        // unexpected parser result or a NullPointerException from unboxing null into a primitive
        // field.
        try {
            konnektorConnectionTimeout = (Duration) parse("clientmodul.core.general.konnektor.connection.timeout", ConfigResolver.getPropertyValue("clientmodul.core.general.konnektor.connection.timeout"));
            konnektorReceiveTimeout = (Duration) parse("clientmodul.core.general.konnektor.receive.timeout", ConfigResolver.getPropertyValue("clientmodul.core.general.konnektor.receive.timeout"));
            dvdMaxTtl = (Duration) parse("clientmodul.core.general.konnektor.dvd.cache.maxTtl", ConfigResolver.getPropertyValue("clientmodul.core.general.konnektor.dvd.cache.maxTtl"));
            // Unboxing into int: a null parse result throws here and is wrapped by the catch
            // below.
            vzdLdapsPort = (Integer) parse("clientmodul.core.general.konnektor.vzd.ldaps.port", ConfigResolver.getPropertyValue("clientmodul.core.general.konnektor.vzd.ldaps.port"));
            vzdPoolSize = (Integer) parse("clientmodul.core.general.konnektor.vzd.poolSize", ConfigResolver.getPropertyValue("clientmodul.core.general.konnektor.vzd.poolSize"));
            vzdMaxTtl = (Duration)parse("clientmodul.core.general.konnektor.vzd.cache.maxTtl", ConfigResolver.getPropertyValue("clientmodul.core.general.konnektor.vzd.cache.maxTtl"));
            ntpUpdateDelay = (Duration)parse("clientmodul.core.general.konnektor.ntp.updateDelay", ConfigResolver.getPropertyValue("clientmodul.core.general.konnektor.ntp.updateDelay"));
            install4jUpdateDelay = (Duration)parse("clientmodul.core.general.konnektor.install4j.updateDelay", ConfigResolver.getPropertyValue("clientmodul.core.general.konnektor.install4j.updateDelay"));
            certificatesToIccsnCacheMaxTtl = (Duration)parse("clientmodul.core.general.konnektor.certificates.cache.maxTtl", ConfigResolver.getPropertyValue("clientmodul.core.general.konnektor.certificates.cache.maxTtl"));
            logOperation = (Boolean) parse("clientmodul.core.log.operation", ConfigResolver.getPropertyValue("clientmodul.core.log.operation"));
            logMemory = (Boolean) parse("clientmodul.core.log.memory", ConfigResolver.getPropertyValue("clientmodul.core.log.memory"));
            logRequests = (Boolean) parse("clientmodul.core.log.requests", ConfigResolver.getPropertyValue("clientmodul.core.log.requests"));
            debugMode = (Boolean) parse("clientmodul.core.debugmode", ConfigResolver.getPropertyValue("clientmodul.core.debugmode"));
            logRetainDays = (Integer) parse("clientmodul.core.log.retainDays", ConfigResolver.getPropertyValue("clientmodul.core.log.retainDays"));
            SendMailInCaseOfSignatureError = (Boolean) parse("clientmodul.core.general.kas.sendMailInCaseOfSignatureError", ConfigResolver.getPropertyValue("clientmodul.core.general.kas.sendMailInCaseOfSignatureError"));
            accountLimitCacheTtl = (Duration)parse("clientmodul.core.general.am.limits.maxTtl", ConfigResolver.getPropertyValue("clientmodul.core.general.am.limits.maxTtl"));
            maxMailSizeKim1 = (Integer) parse("clientmodul.core.general.kim.1_0.maxMailSize", ConfigResolver.getPropertyValue("clientmodul.core.general.kim.1_0.maxMailSize"));
            // The default domain is supplied to ConfigResolver, so an unset key still reaches the
            // identity parser as a value.
            standardDomain = (String) parse("clientmodul.core.general.domain.standard", ConfigResolver.getPropertyValue("clientmodul.core.general.domain.standard", DEFAULT_STANDARD_DOMAIN));
            recipientsDomainSuffix = (String) parse("clientmodul.core.general.recipients.domain.suffix", ConfigResolver.getPropertyValue("clientmodul.core.general.recipients.domain.suffix", DEFAULT_RECIPIENT_DOMAIN_SUFFIX));
            // May store null, because the parser returns null for an unset key.
            cmKasTimeout = (Duration)parse("clientmodul.core.general.kas.timeout", ConfigResolver.getPropertyValue("clientmodul.core.general.kas.timeout"));
            httpPort = (Integer) parse("clientmodul.webserver.http.port", ConfigResolver.getPropertyValue("clientmodul.webserver.http.port"));
            httpsPort = (Integer) parse("clientmodul.webserver.https.port", ConfigResolver.getPropertyValue("clientmodul.webserver.https.port"));
            karenzzeitZertifikatablauf = (Duration)parse("clientmodul.core.karenzzeit.zertifikaterneuerung", ConfigResolver.getPropertyValue("clientmodul.core.karenzzeit.zertifikaterneuerung"));
            adminmoduleEnabled = (Boolean) parse("clientmodul.adminmodule.ui.enabled", ConfigResolver.getPropertyValue("clientmodul.adminmodule.ui.enabled"));
            writeDebugEmailsEnabled = (Boolean) parse("clientmodul.core.writeDebugEmailFiles", ConfigResolver.getPropertyValue("clientmodul.core.writeDebugEmailFiles"));
            // Default of 1440 minutes when unset.
            konnektorCertificateValidationCacheTtl = (Duration)parse("clientmodul.core.general.konnektor.ocsp.validation.cache.maxTtl", ConfigResolver.getPropertyValue
                                                                                ("clientmodul.core.general.konnektor.ocsp.validation.cache.maxTtl", "1440"));
            konnektorCertificateValidationErrorCacheTtl = (Duration)parse("clientmodul.core.general.konnektor.ocsp.validation.error.cache.maxTtl", ConfigResolver.getPropertyValue
                                                          ("clientmodul.core.general.konnektor.ocsp.validation.error.cache.maxTtl", "5"));
            // An unset scanner type becomes NONE through the parser.
            virusScannerType = (VirusScannerType) parse("clientmodul.core.malware", ConfigResolver.getPropertyValue("clientmodul.core.malware"));
            // The AV host and ICAP service name are stored as the raw property strings, and are
            // null when unset.
            avHostIcap = ConfigResolver.getPropertyValue("clientmodul.core.malware.icap.uri");
            // Null when the port property is blank.
            avPortIcap = (Integer)parse("clientmodul.core.malware.icap.port", ConfigResolver.getPropertyValue("clientmodul.core.malware.icap.port"));
            icapServicename = ConfigResolver.getPropertyValue("clientmodul.core.malware.icap.servicename");
            avHostClam = ConfigResolver.getPropertyValue("clientmodul.core.malware.clamav.uri");
            avPortClam = (Integer) parse("clientmodul.core.malware.clamav.port", ConfigResolver.getPropertyValue("clientmodul.core.malware.clamav.port"));
            avTermsAgreed = (Boolean) parse("clientmodul.core.malware.consent.responsibility", ConfigResolver.getPropertyValue("clientmodul.core.malware.consent.responsibility"));
            // Default of 75 seconds when unset.
            certEncryptionToleranceInSec = (Integer)parse("clientmodul.core.encryption.tolerance.seconds", ConfigResolver.getPropertyValue("clientmodul.core.encryption.tolerance.seconds", "75"));
            // Passes an empty string to parseStringList when the property is unset.
            additionalDnsServers = (List<String>)parse("clientmodul.additional.dns.server", ConfigResolver.getPropertyValue("clientmodul.additional.dns.server", ""));
            qaLoggingEnabled = (Boolean)parse("clientmodul.core.qa.logging.enabled", ConfigResolver.getPropertyValue("clientmodul.core.qa.logging.enabled"));
            // 300 seconds when the property is unset.
            serviceDiscoveryTtlSeconds = (Integer)parse("clientmodul.servicediscovery.cache.ttl.seconds", ConfigResolver.getPropertyValue("clientmodul.servicediscovery.cache.ttl.seconds"));
            // True when the property is missing.
            fromMultiAddressCheckEnabled = (Boolean)parse("clientmodul.core.general.from.multi.address.check.enabled", ConfigResolver.getPropertyValue("clientmodul.core.general.from.multi.address.check.enabled"));
        } catch (Exception e) {
            // The original exception is kept as cause; the message does not name the key that
            // failed.
            throw new ConfigException("Cannot load core configuration properties.", e);
        }
    }

    @Override
    public Duration getKonnektorConnectionTimeout() {
        return konnektorConnectionTimeout;
    }

    public Duration getKonnektorReceiveTimeout() {
        return konnektorReceiveTimeout;
    }

    public Duration getKonnektorDvdCacheMaxTtl() {
        return dvdMaxTtl;
    }

    public int getVzdLdapsPort() {
        return vzdLdapsPort;
    }

    public int getVzdPoolSize() {
        return vzdPoolSize;
    }


    @Override
    public Duration getVzdMaxTtl() {
        return vzdMaxTtl;
    }

    @Override
    public Duration getNtpUpdateDelay() {
        return ntpUpdateDelay;
    }

    public Duration getCertificatesToIccsnCacheMaxTtl() {
        return certificatesToIccsnCacheMaxTtl;
    }

    /**
     * @return Id des Standard Konnektors
     */
    public String getStandardKonnektorId() {
        // Read from CmConfigService on each call, not cached by a load.
        return cmConfigService.getStandardKonnektorId();
    }

    /**
     * @return URI des Standard Konnektors
     */
    @Override
    public URI getStandardKonnektorUri() {
        // Resolved on every call: the Standard Konnektor id selects a key through
        // KonnektorConfigParam, the value comes from CmConfigService rather than ConfigResolver,
        // and parseWebUri turns it into a URI.
        String konnektorId = getStandardKonnektorId();
        return ConfigurationUtils.parseWebUri(cmConfigService.getProperty(KonnektorConfigParam.getKonnektorUriKey(konnektorId)));
    }

    @Override
    public boolean isSendMailInCaseOfSignatureError() {
        return SendMailInCaseOfSignatureError;
    }


    @Override
    public boolean isLogOperation() {
        return logOperation;
    }

    @Override
    public boolean isLogMemory() {
        return logMemory;
    }

    @Override
    public boolean isLogRequests() {
        return logRequests;
    }

    @Override
    public int getLogRetainDays() {
        return logRetainDays;
    }

    @Override
    public Duration getInstall4jUpdateDelay() {
        return install4jUpdateDelay;
    }

    @Override
    public Duration getAccountLimitCacheTtl() {
        return accountLimitCacheTtl;
    }

    @Override
    public String getStandardDomain() {
        return standardDomain;
    }

    @Override
    public String getRecipientsDomainSuffix() {
        return recipientsDomainSuffix;
    }

    @Override
    public int getMaxMailSizeKim1() {
        return maxMailSizeKim1;
    }

    @Override
    public boolean isDebugmode() {
        return debugMode;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public int getHttpsPort() {
        return httpsPort;
    }

    @Override
    public Duration getCmKasTimeout() {
        // Null when the KAS timeout property is unset.
        return cmKasTimeout;
    }

    @Override
    public Duration getKarenzzeitZertifikatablauf() {
        // Null when its property is unset.
        return karenzzeitZertifikatablauf;
    }

    public boolean isAdminmodulEnabled() {
        return adminmoduleEnabled;
    }

    public boolean isWriteDebugEmailsEnabled() {
        return writeDebugEmailsEnabled;
    }

    public Duration getKonnektorCertificateValidationCacheTtl() {
        return konnektorCertificateValidationCacheTtl;
    }

    public Duration getKonnektorCertificateValidationErrorCacheTtl() {
        return konnektorCertificateValidationErrorCacheTtl;
    }

    @Override
    public VirusScannerType getVirusScannerType() {
        return virusScannerType;
    }

    @Override
    public Integer getAvPortClam() {
        // Null when the ClamAV port property is blank.
        return avPortClam;
    }

    @Override
    public String getAvHostClam() {
        return avHostClam;
    }

    @Override
    public Integer getAvPortIcap() {
        // Null when the ICAP port property is blank.
        return avPortIcap;
    }

    @Override
    public String getAvHostIcap() {
        return avHostIcap;
    }

    @Override
    public String getIcapServicename() {
        return icapServicename;
    }

    @Override
    public boolean getAvTermsAgreed() {
        return avTermsAgreed;
    }

    public int getCertEncryptionIssuanceToleranceInSec() {
        return certEncryptionToleranceInSec;
    }

    public boolean isQaLoggingEnabled() {
        return qaLoggingEnabled;
    }

    @Override
    public String getServiceInformationDefaultVersion() {
        // Read on every call with a built-in default; the value is returned as read, without going
        // through parse.
        return ConfigResolver.getPropertyValue("clientmodul.core.serviceinformation.default.version", "v23");
    }

    @Override
    public Integer getServiceInformationCacheTtl() {
        // Parsed on every call, so a changed value takes effect without a reload event; the
        // default string equals the parser's blank fallback of 86400.
        return (Integer)parse("clientmodul.core.serviceinformation.cache.ttl", ConfigResolver.getPropertyValue("clientmodul.core.serviceinformation.cache.ttl", "86400"));
    }

    @Override
    public Map<String, String> getServiceInformationVersionMapping() {
        // A default mapping string is used when the property is unset, and parseVersionMapping
        // parses the result afresh on every call.
        String mappingValue = ConfigResolver.getPropertyValue("clientmodul.core.serviceinformation.version.mapping", "1.5.4:v24,1.5.3:v24");
        return (Map<String, String>)parse("clientmodul.core.serviceinformation.version.mapping", mappingValue);
    }

    @Override
    public List<String> getAdditionalDnsServers() {
        return additionalDnsServers;
    }

    @Override
    public Integer getServiceDiscoveryTtlSeconds() {
        // 300 when unset, otherwise 0..65535 seconds.
        return serviceDiscoveryTtlSeconds;
    }

    @Override
    public boolean isFromMultiAddressCheckEnabled() {
        return fromMultiAddressCheckEnabled;
    }
}
