package de.garvatia.dranovia.clientmodul.core.dns;

import java.util.List;

/**
 * Finds mail and account-manager endpoints through DNS. Each lookup takes both the email to query
 * and the Konnektor id it is resolved through. The get...Address methods return only an address,
 * while the lookUp... variants return the full DnsRecord.
 */
public interface ServiceDiscovery {

    /**
     * Looks up the KAS Server for the given email domain.
     *
     * @return the KAS Server URL
     */
    String lookUpKasServer(String email, String konnektorId);

    /**
     * Looks up the POP3 Server for the given email domain.
     *
     * @return the POP3 Server record
     */
    DnsRecord lookUpPop3Server(String email, String konnektorId);

    /**
     * Looks up the SMTP Server for the given email domain.
     *
     * @return the SMTP Server record
     */
    DnsRecord lookUpSmtpServer(String email, String konnektorId);

    /**
     * Looks up the account manager for the given email address.
     *
     * @return the account manager URL
     */
    String lookUpAccountManager(String email, String konnektorId);

    /**
     * Looks up all account managers for the given email address.
     *
     * @return the account managers as DNS entries
     */
    List<DnsRecord> lookUpAllTiAccountManagers(String email, String konnektorId);

    /**
     * Looks up the POP3 Server and returns its address.
     *
     * @return the POP3 Server address
     */
    String getPop3ServerAddress(String email, String konnektorId);

    /**
     * Looks up the SMTP Server and returns its address.
     *
     * @return the SMTP Server address
     */
    String getSmtpServerAddress(String email, String konnektorId);
}
