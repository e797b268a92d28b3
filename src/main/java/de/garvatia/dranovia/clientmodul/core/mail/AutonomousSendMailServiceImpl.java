/*
 * Sends a prepared MIME mail through an SMTP server that service discovery finds for the given
 * user and connector, and logs in with that user's credentials. sendEmailViaFD checks its input
 * and looks up host and port. send then builds a mail session for this call, with a TLS socket
 * factory from the FD key and trust managers when SSL is on. It binds that session to the message
 * by reflection and hands the message to Transport. Failures in lookup or sending reach the caller
 * as AutonomousMailException, and the sslEnabled flag set at construction is the only instance
 * state.
 */
package de.garvatia.dranovia.clientmodul.core.mail;

import de.garvatia.dranovia.clientmodul.core.dns.DnsRecord;
import de.garvatia.dranovia.clientmodul.core.dns.ServiceDiscovery;
import de.garvatia.dranovia.clientmodul.core.dto.TlsPartnerType;
import de.garvatia.dranovia.clientmodul.core.mail.exception.AutonomousMailException;
import de.garvatia.dranovia.clientmodul.core.tls.KeyManagerService;
import de.garvatia.dranovia.clientmodul.core.tls.TrustManagerService;
import de.garvatia.dranovia.clientmodul.util.be.tls.TlsRestrictions;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.MimeMessage;

import java.lang.reflect.Field;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang3.StringUtils;

@ApplicationScoped
public class AutonomousSendMailServiceImpl implements AutonomousSendMailService {

    /**
     * Stays true for the no-argument constructor; only the one-argument constructor with true
     * clears it, and nothing writes it afterwards.
     */
    private boolean sslEnabled = true;

    @Inject
    private ServiceDiscovery discovery;

    @Inject
    private KeyManagerService keyManagerService;

    @Inject
    private TrustManagerService trustManagerService;

    public AutonomousSendMailServiceImpl() {
    }

    public AutonomousSendMailServiceImpl(boolean disableSsl) {
        if (disableSsl) {
            sslEnabled = false;
        }
    }

    @Override
    public void sendEmailViaFD(String username, String password, String connectorId, MimeMessage mail) {

        // Runs before the DNS lookup, so a missing username, password or mail fails with its own
        // message and no network call is made.
        validateParameter(username, password, mail);

        DnsRecord dns;
        try {
            // Any exception from the lookup, checked or not, is wrapped, so callers see one
            // exception type.
            dns = discovery.lookUpSmtpServer(username, connectorId);
        } catch (Exception ex) {
            throw new AutonomousMailException("SMTP-Server konnte nicht über die Service-Discovery ermittelt werden", ex);
        }

        try {
            // Strips the trailing dot of a fully qualified DNS name, e.g. "smtp.host." becomes
            // "smtp.host". A null record or port and a failed session binding all fail inside this
            // try and are reported as a send failure.
            send(StringUtils.removeEnd(dns.getDomain(), "."), dns.getPort(), username, password, mail);
        } catch (Exception ex) {
            throw new AutonomousMailException("Email konnte nicht versendet werden", ex);
        }
    }

    private void send(String server, Integer port, String username, String password, MimeMessage mail) throws MessagingException, NoSuchAlgorithmException, KeyManagementException {

        // Works on a copy of the JVM system properties, so the SMTP settings below stay local to
        // this send.
        Properties properties = (Properties) System.getProperties().clone();

        properties.put("mail.smtp.host", server);
        properties.put("mail.smtp.port", port.toString());
        properties.put("mail.smtp.auth", "true");
        properties.put("mail.smtp.starttls.enable", "true");

        properties.put("mail.transport.protocol", "smtp");
        properties.put("mail.debug", "true");

        // With SSL on, both implicit SSL and STARTTLS are enabled and the custom socket factory is
        // used; with it off, only STARTTLS is requested.
        if (sslEnabled) {
            properties.put("mail.smtp.ssl.enable", "true");
            properties.put("mail.smtp.ssl.socketFactory", createSocketFactory());
        }

        // The SMTP envelope sender is the login name, independent of the mail's From header.
        properties.put("mail.smtp.from", username);

        // getInstance returns a new session on each call, so the credentials held by this
        // authenticator belong only to this send.
        Session session = Session.getInstance(properties, new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(username, password);
            }
        });

        // Transport.send(Message) uses the message's own session, so without this rebinding the
        // properties built above would not apply.
        setSessionToMail(mail, session);

        Transport.send(mail);
    }

    private SSLSocketFactory createSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        // The protocol comes from TlsRestrictions, and keys and trust anchors are those set up for
        // the FD partner type. A null SecureRandom lets the JCE choose its default.
        SSLContext sc = SSLContext.getInstance(TlsRestrictions.getSupportedProtocol());

        sc.init(
                keyManagerService.getKeyManagers(TlsPartnerType.FD).get(),
                trustManagerService.getTrustManagers(TlsPartnerType.FD, StringUtils.EMPTY),
                null);

        SSLSocketFactory ssf = sc.getSocketFactory();

        return ssf;
    }

    private void setSessionToMail(MimeMessage mail, Session session) {
        try {
            // Message keeps its session in a field with no public setter, so reflection replaces
            // it. Failures are rethrown unchecked and then wrapped by sendEmailViaFD.
            Field sessionField = Message.class.getDeclaredField("session");
            sessionField.setAccessible(true);
            sessionField.set(mail, session);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private void validateParameter(String username, String password, MimeMessage mail) {
        // isEmpty treats null and "" alike; a blank value such as " " passes.
        if (StringUtils.isEmpty(username)) {
            throw new AutonomousMailException("Kein Benutzername angegeben");
        }
        if (StringUtils.isEmpty(password)) {
            throw new AutonomousMailException("Kein Passwort angegeben");
        }
        if (mail == null) {
            throw new AutonomousMailException("Keine Email zum Versenden übergeben");
        }
    }
}
