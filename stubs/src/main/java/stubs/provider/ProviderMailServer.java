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

final class ProviderMailServer {

    private static final int CLIENT_TIMEOUT_MILLIS = 300_000;

    private final GreenMail greenMail;

    private ProviderMailServer(GreenMail greenMail) {
        this.greenMail = greenMail;
    }

    /**
     * Starts SMTPS and POP3S. GreenMail reads its TLS key store from the system properties
     * greenmail.tls.keystore.file/password, so the server key store is written to the directory
     * first.
     */
    static void start(int smtpsPort, int pop3sPort, KeyStore serverKeys, Path dir, ProviderAccounts accounts)
            throws Exception {
        Path keyStoreFile = dir.resolve("mailserver.p12");
        try (OutputStream out = Files.newOutputStream(keyStoreFile)) {
            serverKeys.store(out, TestCa.KEY_PASSWORD);
        }
        String password = new String(TestCa.KEY_PASSWORD);
        System.setProperty("greenmail.tls.keystore.file", keyStoreFile.toAbsolutePath().toString());
        System.setProperty("greenmail.tls.keystore.password", password);
        System.setProperty("greenmail.tls.key.password", password);

        GreenMail greenMail = new GreenMail(new ServerSetup[] {
                new ServerSetup(smtpsPort, ProviderStandIns.BIND, ServerSetup.PROTOCOL_SMTPS),
                new ServerSetup(pop3sPort, ProviderStandIns.BIND, ServerSetup.PROTOCOL_POP3S)});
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
        greenMail.getSmtps().setClientSocketTimeout(CLIENT_TIMEOUT_MILLIS);
        greenMail.getPop3s().setClientSocketTimeout(CLIENT_TIMEOUT_MILLIS);

        ProviderMailServer server = new ProviderMailServer(greenMail);
        for (ProviderAccounts.Account account : accounts.all()) {
            server.setUser(account.username, account.password);
        }
        accounts.onPassword(server::setUser);
        accounts.addUsage(server::mailboxSize);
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
}
