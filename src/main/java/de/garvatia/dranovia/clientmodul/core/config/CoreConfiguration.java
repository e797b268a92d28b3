/*
 * Central set of configuration key strings, grouped by area: Konnektor timeouts and caches, mail
 * and domain settings, logging, web server ports, antivirus, service discovery, service
 * information and DNS. The private constructor prevents instantiation, so the class is used only
 * through its static constants. Each value is a dotted key under a clientmodul prefix; renaming a
 * key changes which stored property is read, so values already saved under the old key would stop
 * matching.
 */
package de.garvatia.dranovia.clientmodul.core.config;

/**
 * Properties used to configure core services.
 */
public class CoreConfiguration {

    // Konnektor Settings
    public static final String KONNEKTOR_CONNECTION_TIMEOUT = "clientmodul.core.general.konnektor.connection.timeout";
    public static final String KONNEKTOR_RECEIVE_TIMEOUT = "clientmodul.core.general.konnektor.receive.timeout";
    public static final String KONNEKTOR_DVD_CACHE_MAX_TTL = "clientmodul.core.general.konnektor.dvd.cache.maxTtl";
    public static final String KONNEKTOR_VZD_LDAPS_PORT = "clientmodul.core.general.konnektor.vzd.ldaps.port";
    public static final String KONNEKTOR_VZD_CACHE_MAX_TTL = "clientmodul.core.general.konnektor.vzd.cache.maxTtl";
    public static final String KONNEKTOR_VZD_POOL_SIZE = "clientmodul.core.general.konnektor.vzd.poolSize";
    public static final String KONNEKTOR_NTP_UPDATE_DELAY = "clientmodul.core.general.konnektor.ntp.updateDelay";
    public static final String KONNEKTOR_CERTIFICATES_CACHE_MAX_TTL = "clientmodul.core.general.konnektor.certificates.cache.maxTtl";
    public static final String KONNEKTOR_INSTALL4J_UPDATE_DELAY = "clientmodul.core.general.konnektor.install4j.updateDelay";
    /**
     * The key strings here say ocsp validation cache while the constants say certificate
     * verification, so search by the key text when tracing a stored value.
     */
    public static final String KONNEKTOR_CERTIFICATE_VERIFICATION_MAX_TTL = "clientmodul.core.general.konnektor.ocsp.validation.cache.maxTtl";
    public static final String KONNEKTOR_CERTIFICATE_VERIFICATION_MAX_ERROR_TTL = "clientmodul.core.general.konnektor.ocsp.validation.error.cache.maxTtl";

    public static final String SEND_MAIL_IN_CASE_OF_SIGNATURE_ERROR = "clientmodul.core.general.kas.sendMailInCaseOfSignatureError";
    public static final String CM_KAS_TIMEOUT = "clientmodul.core.general.kas.timeout";

    /**
     * Read back as a Duration through getAccountLimitCacheTtl.
     */
    public static final String ACCOUNT_LIMIT_CACHE_MAX_TTL = "clientmodul.core.general.am.limits.maxTtl";

    /**
     * The version appears in the key as 1_0, not 1.0.
     */
    public static final String MAX_MAIL_SIZE_KIM_1_0 = "clientmodul.core.general.kim.1_0.maxMailSize";

    public static final String STANDARD_DOMAIN = "clientmodul.core.general.domain.standard";

    public static final String RECIPIENTS_DOMAIN_SUFFIX = "clientmodul.core.general.recipients.domain.suffix";

    public static final String LOG_OPERATION = "clientmodul.core.log.operation";
    public static final String LOG_MEMORY = "clientmodul.core.log.memory";
    public static final String LOG_REQUESTS = "clientmodul.core.log.requests";
    /**
     * Exposed as an int count of days by getLogRetainDays.
     */
    public static final String LOG_RETAIN_DAYS = "clientmodul.core.log.retainDays";

    public static final String DEBUGMODE = "clientmodul.core.debugmode";
    public static final String TLS_REVOCATION_CHECK = "clientmodul.core.tls.revocation.check";

    /**
     * These port keys use the clientmodul.webserver prefix rather than clientmodul.core, unlike
     * most keys here.
     */
    public static final String STANDARD_PORT_HTTP = "clientmodul.webserver.http.port";
    public static final String STANDARD_PORT_HTTPS = "clientmodul.webserver.https.port";

    /**
     * Exposed as a Duration by getKarenzzeitZertifikatablauf, although the key ends in
     * zertifikaterneuerung.
     */
    public static final String KARENZZEIT_ZERTIFIKATSERNEUERUNG = "clientmodul.core.karenzzeit.zertifikaterneuerung";

    /**
     * Uses the clientmodul.adminmodule prefix, outside the core group.
     */
    public static final String ADMINMODULE_UI_ENABLED = "clientmodul.adminmodule.ui.enabled";

    // email debug setting: writes outgoing mails to files
    public static final String WRITE_DEBUG_EMAIL_FILES_ENABLED = "clientmodul.core.writeDebugEmailFiles";

    // AntiVirus
    public static final String AV_HOST_ICAP = "clientmodul.core.malware.icap.uri";
    public static final String AV_HOST_CLAM = "clientmodul.core.malware.clamav.uri";
    public static final String AV_PORT_ICAP = "clientmodul.core.malware.icap.port";
    public static final String AV_PORT_CLAM = "clientmodul.core.malware.clamav.port";
    /**
     * This key is a prefix of every other malware key, so a prefix-based lookup on it also matches
     * the icap, clamav and consent keys.
     */
    public static final String VIRUSSCANNER_TYPE = "clientmodul.core.malware";
    public static final String ICAP_SERVICE_NAME = "clientmodul.core.malware.icap.servicename";
    /**
     * The key ends in consent.responsibility and is read through getAvTermsAgreed.
     */
    public static final String AV_TERMS_CONFIRMED = "clientmodul.core.malware.consent.responsibility";

    // KIM-Debug
    public static final String CERT_ENCRYPTION_ISSUANCE_TOLERANCE_SECONDS = "clientmodul.core.encryption.tolerance.seconds";
    /**
     * Sits under clientmodul.core.qa, not under the log keys above.
     */
    public static final String QA_LOGGING_ENABLED = "clientmodul.core.qa.logging.enabled";

    //Service Discovery
    public static final String SD_TTL_SECONDS = "clientmodul.servicediscovery.cache.ttl.seconds";

    // ServiceInformation
    public static final String SERVICE_INFORMATION_CACHE_TTL = "clientmodul.core.serviceinformation.cache.ttl";
    /**
     * Read through CoreConfigurationService as a default version string and as a string-to-string
     * map.
     */
    public static final String SERVICE_INFORMATION_DEFAULT_VERSION = "clientmodul.core.serviceinformation.default.version";
    public static final String SERVICE_INFORMATION_VERSION_MAPPING = "clientmodul.core.serviceinformation.version.mapping";

    //additional DNS Server
    public static final String ADDITIONAL_DNS_SERVERS = "clientmodul.additional.dns.server";
    /**
     * Placed under the DNS heading, but its key belongs to the clientmodul.core.general group.
     */
    public static final String FROM_MULTI_ADDRESS_CHECK_ENABLED = "clientmodul.core.general.from.multi.address.check.enabled";


    /**
     * Private constructor blocks instantiation, since the class holds only constants.
     */
    private CoreConfiguration() {
    }

}
