// Stands in for the mail server of the KIM provider (Fachdienst, FD): GreenMail with SMTPS and POP3S
// (implicit TLS) and one mailbox per KIM address of the account store; the TLS server certificate is
// issued by the test CA for the host name that service discovery gives the program.
package stubs.provider;

import com.icegreen.greenmail.store.FolderException;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.user.UserException;
import com.icegreen.greenmail.user.UserManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Security;
import java.util.List;

final class ProviderMailServer {

    private final GreenMail greenMail;

    private ProviderMailServer(GreenMail greenMail) {
        this.greenMail = greenMail;
    }

    /**
     * Starts SMTPS and POP3S. GreenMail reads its TLS key store from the system properties
     * greenmail.tls.keystore.file/password, so the server key store is written to the CA directory
     * first.
     */
    static ProviderMailServer start(String bind, int smtpsPort, int pop3sPort, TestCa ca, List<String> hostNames,
                                    ProviderAccounts accounts, int clientTimeoutMillis) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = ca.serverKeyStore(hostNames, password);
        Path keyStoreFile = ca.getDir().resolve("mailserver.p12");
        try (OutputStream out = Files.newOutputStream(keyStoreFile)) {
            keyStore.store(out, password);
        }
        System.setProperty("greenmail.tls.keystore.file", keyStoreFile.toAbsolutePath().toString());
        System.setProperty("greenmail.tls.keystore.password", new String(password));
        System.setProperty("greenmail.tls.key.password", new String(password));

        GreenMail greenMail = new GreenMail(new ServerSetup[] {
                new ServerSetup(smtpsPort, bind, ServerSetup.PROTOCOL_SMTPS),
                new ServerSetup(pop3sPort, bind, ServerSetup.PROTOCOL_POP3S)});
        // GreenMail takes the default key manager algorithm. With BouncyCastle's JSSE as first provider
        // (the program's, when the stand-ins run in its JVM) only its own PKIX key manager offers the EC
        // key for the ECDSA suites, so that one is set while the TLS server sockets are made.
        String keyManagerAlgorithm = Security.getProperty("ssl.KeyManagerFactory.algorithm");
        Security.setProperty("ssl.KeyManagerFactory.algorithm", "PKIX");
        try {
            greenMail.start();
        } finally {
            Security.setProperty("ssl.KeyManagerFactory.algorithm", keyManagerAlgorithm);
        }
        greenMail.getSmtps().setClientSocketTimeout(clientTimeoutMillis);
        greenMail.getPop3s().setClientSocketTimeout(clientTimeoutMillis);

        ProviderMailServer server = new ProviderMailServer(greenMail);
        for (ProviderAccounts.Account account : accounts.all()) {
            server.setUser(account.username, account.password);
        }
        accounts.onPassword(server::setUser);
        accounts.addUsage(server::mailboxSize);
        return server;
    }

    /** Mailbox login is the KIM address, the password the KIM password. */
    private synchronized void setUser(String address, String password) {
        UserManager users = greenMail.getUserManager();
        GreenMailUser user = users.getUser(address);
        if (user == null) {
            try {
                users.createUser(address, address, password);
            } catch (UserException e) {
                throw new IllegalStateException(e);
            }
        } else {
            user.setPassword(password);
        }
    }

    /** Bytes held in the INBOX of the address (counted against the account quota). */
    private long mailboxSize(String address) {
        GreenMailUser user = greenMail.getUserManager().getUser(address);
        if (user == null) {
            return 0;
        }
        try {
            long sum = 0;
            for (StoredMessage message : greenMail.getManagers().getImapHostManager().getInbox(user).getMessages()) {
                sum += message.getAttributes().getSize();
            }
            return sum;
        } catch (FolderException e) {
            return 0;
        }
    }

    void stop() {
        greenMail.stop();
    }

    /**
     * Starts only the mail server. Arguments key=value set the same system properties as for
     * ProviderStandIns (provider.host, provider.bind, provider.smtps.port, provider.pop3s.port,
     * provider.users, provider.dir).
     */
    public static void main(String[] args) throws Exception {
        ProviderStandIns.applyArgs(args);
        TestCa ca = TestCa.loadOrCreate(ProviderStandIns.dir());
        ProviderAccounts accounts = ProviderAccounts.fromList(ProviderStandIns.users());
        int smtps = Integer.getInteger("provider.smtps.port", ProviderStandIns.DEFAULT_SMTPS_PORT);
        int pop3s = Integer.getInteger("provider.pop3s.port", ProviderStandIns.DEFAULT_POP3S_PORT);
        start(ProviderStandIns.bind(), smtps, pop3s, ca, ProviderStandIns.hostNames(), accounts,
                Integer.getInteger("provider.mail.timeout", ProviderStandIns.DEFAULT_MAIL_TIMEOUT));
        String host = ProviderStandIns.hostNames().get(0);
        System.out.println("clientmodul.servicediscovery.override.smtp=" + host + ":" + smtps);
        System.out.println("clientmodul.servicediscovery.override.pop3=" + host + ":" + pop3s);
        System.out.println("# FD trust: import " + ca.getCaPemFile().toAbsolutePath() + " into the truststore");
    }
}
