/*
 * Typed read access to the core configuration values whose keys CoreConfiguration defines.
 * Timeouts and cache lifetimes come back as Duration, ports and counts as numbers, switches as
 * booleans and the scanner choice as an enum. Getters declared with Integer allow null, unlike
 * those returning int.
 */
package de.garvatia.dranovia.clientmodul.core.config;

import de.garvatia.dranovia.clientmodul.core.antivirus.VirusScannerType;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * Core configuration properties.
 */
public interface CoreConfigurationService {

    Duration getKonnektorConnectionTimeout();

    Duration getKonnektorReceiveTimeout();

    Duration getKonnektorDvdCacheMaxTtl();

    int getVzdLdapsPort();

    int getVzdPoolSize();

    Duration getVzdMaxTtl();

    Duration getNtpUpdateDelay();

    Duration getInstall4jUpdateDelay();

    Duration getCertificatesToIccsnCacheMaxTtl();

    boolean isSendMailInCaseOfSignatureError();

    boolean isLogOperation();

    boolean isLogMemory();

    boolean isLogRequests();

    int getLogRetainDays();

    String getStandardKonnektorId();

    URI getStandardKonnektorUri();

    Duration getAccountLimitCacheTtl();

    int getMaxMailSizeKim1();

    String getStandardDomain();

    String getRecipientsDomainSuffix();

    boolean isDebugmode();

    Duration getCmKasTimeout();

    int getHttpPort();

    int getHttpsPort();

    Duration getKarenzzeitZertifikatablauf();

    boolean isAdminmodulEnabled();

    boolean isWriteDebugEmailsEnabled();

    Duration getKonnektorCertificateValidationCacheTtl();

    Duration getKonnektorCertificateValidationErrorCacheTtl();

    /**
     * Choice among none, ICAP and ClamAV, which decides whether the Clam or the ICAP host and port
     * apply.
     */
    VirusScannerType getVirusScannerType();

    Integer getAvPortClam();

    String getAvHostClam();

    Integer getAvPortIcap();

    String getAvHostIcap();

    String getIcapServicename();

    /**
     * Named get rather than is, unlike the other boolean getters.
     */
    boolean getAvTermsAgreed();

    /**
     * Whole seconds, matching the key that ends in tolerance.seconds.
     */
    int getCertEncryptionIssuanceToleranceInSec();

    boolean isQaLoggingEnabled();

    /**
     * Integer without a stated unit; its key ends only in cache.ttl.
     */
    Integer getServiceInformationCacheTtl();

    String getServiceInformationDefaultVersion();

    /**
     * Backed by the single key SERVICE_INFORMATION_VERSION_MAPPING, so an implementation has to
     * turn that stored text into a map.
     */
    Map<String, String> getServiceInformationVersionMapping();

    List<String> getAdditionalDnsServers();

    /**
     * Seconds, as the key ending in ttl.seconds states.
     */
    Integer getServiceDiscoveryTtlSeconds();

    boolean isFromMultiAddressCheckEnabled();
}
