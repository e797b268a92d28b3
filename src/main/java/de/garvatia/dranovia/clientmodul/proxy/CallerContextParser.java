/*
 * Turns the username a mail client sends at POP3 or SMTP login into a LoginContext that names the
 * upstream mail host and port and the Konnektor context to use. parseLoginInfo splits the
 * '#'-separated text and fills the mandant, client system and workplace fields. It reads the user
 * and Konnektor IDs in an order that depends on the protocol, falls back to the standard
 * Konnektor, and rejects Konnektors that are not in the CmConfigService list. It then takes host
 * and port from the text or, for a '*' host, from ServiceDiscovery. Malformed input raises
 * InvalidUsernameException and an unconfigured Konnektor raises ConfigException.
 */
package de.garvatia.dranovia.clientmodul.proxy;

import de.garvatia.dranovia.clientmodul.core.config.CmConfigService;
import de.garvatia.dranovia.clientmodul.core.config.KonnektorConfigurationService;
import de.garvatia.dranovia.clientmodul.core.dns.DnsRecord;
import de.garvatia.dranovia.clientmodul.core.dns.ServiceDiscovery;
import de.garvatia.dranovia.clientmodul.core.dto.KonnektorContext;
import de.garvatia.dranovia.clientmodul.core.exception.ConfigException;
import de.garvatia.dranovia.clientmodul.core.mail.LoginContext;
import de.garvatia.dranovia.clientmodul.proxy.util.InvalidUsernameException;
import de.garvatia.dranovia.clientmodul.util.be.config.ConfigurationUtils;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

@ApplicationScoped
public class CallerContextParser {

    private static final Logger LOG = LoggerFactory.getLogger(CallerContextParser.class);

    private static final String WILDCARD_PATTERN = "*";

    /**
     * Longer input is rejected before any MDC, splitting or logging work is done.
     */
    private static final int MAX_LOGIN_INFO_LENGTH = 1024;
    /**
     * Bound for the MDC copy: sanitizeForMdc cuts longer values to this many characters and
     * appends a marker.
     */
    private static final int MAX_MDC_LENGTH = 256;

    @Inject
    private KonnektorConfigurationService konnektorConfigurationService;

    @Inject
    private CmConfigService cmConfigService;

    @Inject
    private ServiceDiscovery serviceDiscovery;

    /**
     * Parse loginInfo in the form USER#HOST:PORT#MANDANT-ID#CLIENTSYSTEM-ID#WORKPLACE-ID followed by
     * USER-ID#KONNEKTOR-ID (POP3) or KONNEKTOR-ID#USER-ID (SMTP)
     *
     * @param protocol "POP3" or "SMTP"
     * @param loginInfo the login info sent by the client
     * @return the parsed login context
     */
    public LoginContext parseLoginInfo(String protocol, String loginInfo) {
        if (loginInfo == null) {
            throw new InvalidUsernameException("Username must not be null");
        }
        if (loginInfo.length() > MAX_LOGIN_INFO_LENGTH) {
            throw new InvalidUsernameException("Username exceeds maximum allowed length");
        }
        // The login info comes from the client: strip control characters and cap the
        // length before putting it into the MDC.
        MDC.put("Aufrufkontext", sanitizeForMdc(loginInfo));
        // parse loginInfo
        LOG.debug("parsing loginInfo: {}", loginInfo);
        // String.split drops trailing empty fields, so "u#h:1#M#C#W##" yields five parts, while an
        // empty field in the middle is kept as an empty string.
        String[] userParams = loginInfo.split("#");
        LOG.debug("username contains {} parts", userParams.length);
        // Indices 0 to 4 (user, host:port, mandant, client system, workplace) are required;
        // indices 5 and 6 are optional.
        if (userParams.length < 5) {
            LOG.debug("Username  contains less parts then allowed. Parts: {}, min. required: {}", userParams.length, 5);
            throw new InvalidUsernameException("Username doesn't contain all required parts");
        }

        LoginContext loginContext = new LoginContext();
        loginContext.setUsername(userParams[0]);
        LOG.debug("username part 1 (should be username): {}", userParams[0]);
        loginContext.setKonnektorContext(new KonnektorContext(userParams[2], userParams[3], userParams[4], null, null));
        LOG.debug("username part 3 (should be mandantId): {}", userParams[2]);
        LOG.debug("username part 4 (should be clientSystemId): {}", userParams[3]);
        LOG.debug("username part 5 (should be workplaceId): {}", userParams[4]);
        LOG.debug("Parse loginInfo with protocol {}", protocol);
        // Fields 5 and 6 swap meaning by protocol, and '*' in either leaves that value unset.
        // Example: "alice#*#M1#C1#W1#U1#K1" gives userId U1 and konnektorId K1 for POP3, but
        // konnektorId U1 and userId K1 for SMTP. The match is case-sensitive, and any other
        // protocol string sets neither ID.
        if (protocol.equals("POP3")) {    // for POP3
            if (userParams.length >= 6 && !userParams[5].equals("*")) {
                loginContext.getKonnektorContext().setUserId(userParams[5]);
                LOG.debug("username part 6 (should be userId): {}", userParams[5]);
            }
            if (userParams.length >= 7 && !userParams[6].equals("*")) {
                loginContext.getKonnektorContext().setKonnektorId(userParams[6]);
                LOG.debug("username part 7 (should be konnektorId): {}", userParams[6]);
            }
            if (userParams.length > 7) {
                LOG.debug("Username contains {} parts. Parts beyond index 7 are ignored for POP3 as per spec.", userParams.length);
            }
        } else if (protocol.equals("SMTP")) {
            if (userParams.length >= 6 && !userParams[5].equals("*")) {
                loginContext.getKonnektorContext().setKonnektorId(userParams[5]);
                LOG.debug("username part 6 (should be konnektorId): {}", userParams[5]);
            }
            if (userParams.length >= 7 && !userParams[6].equals("*")) {
                loginContext.getKonnektorContext().setUserId(userParams[6]);
                LOG.debug("username part 7 (should be userId): {}", userParams[6]);
            }
            if (userParams.length > 7) {
                LOG.debug("Username contains {} parts. Parts beyond index 7 are ignored for SMTP as per spec.", userParams.length);
            }
        }
        // Covers null, empty and whitespace-only IDs, including an empty field 5 or 6 and every
        // protocol other than POP3 or SMTP.
        if (StringUtils.isBlank(loginContext.getKonnektorContext().getKonnektorId())) {
            loginContext.getKonnektorContext().setKonnektorId(konnektorConfigurationService.getStandardKonnektorId());
            LOG.debug("username contains no konnektorId -> Use standardkonnektor");
        }
        LOG.info("Verwendeter Konnektor: " + loginContext.getKonnektorContext().getKonnektorId());
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Verwendeter Konnektor: " + loginContext.getKonnektorContext().getKonnektorId());
        // Only configured Konnektors may be used.
        if (!konnektorIdExists(loginContext.getKonnektorContext().getKonnektorId())) {
            // This check runs after the standard-Konnektor fallback, so the configured default
            // must itself be in the configured list, or every login without a Konnektor ID fails
            // here.
            String msg = String.format("Verwendeter Konnektor %s wurde nicht konfiguriert",
                    loginContext.getKonnektorContext().getKonnektorId());
            LOG.error(msg);
            LogTool.logOperation(LogTool.LogSeverity.ERROR, msg);
            throw new ConfigException(msg);
        }

        // Only this host field triggers DNS discovery, so in the wildcard case no port is read
        // from the text.
        if (StringUtils.equalsIgnoreCase(WILDCARD_PATTERN, userParams[1])) {
            // Wildcard host: discover host and port via DNS
            LOG.debug("discovering {}-Host & Port for account/connector: [{} / {}]", protocol, loginContext.getUsername(), loginContext.getKonnektorContext().getKonnektorId());
            // Placeholder that the lookup result replaces for POP3 and SMTP.
            DnsRecord dnsRecord = new DnsRecord(WILDCARD_PATTERN);
            if (protocol.equals("POP3")) {
                dnsRecord = serviceDiscovery.lookUpPop3Server(loginContext.getUsername(), loginContext.getKonnektorContext().getKonnektorId());
            } else if (protocol.equals("SMTP")) {
                dnsRecord = serviceDiscovery.lookUpSmtpServer(loginContext.getUsername(), loginContext.getKonnektorContext().getKonnektorId());
            }
            LOG.debug("{}-Host & Port found: {}:{}", protocol, dnsRecord.getDomain(), dnsRecord.getPort());
            // DNS names may end with a root dot: "mail.example.org." becomes "mail.example.org",
            // and a name without the dot is left unchanged.
            loginContext.setRemoteHost(StringUtils.removeEnd(dnsRecord.getDomain(), "."));
            loginContext.setRemotePort(dnsRecord.getPort());
        } else {
            // Host and port come from the same "host:port" field and are parsed separately. The
            // host is checked first, so a malformed field fails with the host message.
            loginContext.setRemoteHost(hostExtraction(userParams[1]));
            loginContext.setRemotePort(portExtraction(userParams[1]));
            LOG.debug("username part 2 (should be host/port): {}", userParams[1]);
        }
        return loginContext;
    }

    private String hostExtraction(String hostPort) {
        String[] hostPortArray = hostPort.split(":");
        // Needs exactly one colon-separated pair with a non-empty host. "mx:995" passes, while
        // "mx", ":995", "mx:" (its trailing empty part is dropped) and bracket-less IPv6 such as
        // "::1:995" are rejected.
        if (hostPortArray.length != 2 || StringUtils.isEmpty(hostPortArray[0])) {  // URL value is parsed from username and therefor validated
            throw new InvalidUsernameException("Invalid host name");
        }
        return hostPortArray[0];
    }

    private int portExtraction(String hostPort) {
        // Takes everything after the last colon and leaves range and format checks to
        // ConfigurationUtils.parsePort. Its IllegalArgumentException is rethrown as
        // InvalidUsernameException with the cause attached.
        String portStr = StringUtils.substringAfterLast(hostPort, ":");
        try {
            return ConfigurationUtils.parsePort(portStr);
        } catch (IllegalArgumentException e) {
            throw new InvalidUsernameException("Invalid port: '" + portStr + "'", e);
        }
    }

    /**
     * Checks whether the Konnektor ID is one of the configured Konnektors.
     *
     * @param konnektorId the Konnektor ID from the parsed login context
     * @return true if the Konnektor ID is configured
     */
    private boolean konnektorIdExists(String konnektorId) {
        // Plain contains test on the ID collection from CmConfigService, so the ID must match a
        // configured entry exactly.
        return cmConfigService.getKonnektorIds().contains(konnektorId);
    }

    /**
     * Sanitizes a value intended for the MDC so it can be safely placed into the log
     * format. Control characters are replaced by a visible placeholder and the value is bounded.
     *
     * @param value the raw value (e.g. full login info)
     * @return a single-line, length-bounded representation safe for the log format
     */
    static String sanitizeForMdc(String value) {
        // Null passes through unchanged.
        if (value == null) {
            return null;
        }
        // \p{Cntrl} matches ASCII control characters such as CR, LF and tab, so client text cannot
        // start a new log line. Each one is replaced by one underscore, which keeps the length.
        String sanitized = value.replaceAll("[\\p{Cntrl}]", "_");
        if (sanitized.length() > MAX_MDC_LENGTH) {
            // The result is at most 256 characters plus the 14-character marker, 270 in all.
            sanitized = sanitized.substring(0, MAX_MDC_LENGTH) + "...(truncated)";
        }
        return sanitized;
    }
}
