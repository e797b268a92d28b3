// The directory (VZD) of the Konnektor stand-in: an UnboundID in-memory LDAP server with an LDAPS
// listener (TLS server certificate of the test CA) and one entry per test card under
// dc=data,dc=vzd with mail, kimData, telematikID and userCertificate;binary (the card's C.ENC
// certificates, RSA and ECC), as the program's directory lookups read them.
package stubs.konnektor;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.util.ssl.SSLUtil;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;

final class VzdStandIn {

    static final String BASE_DN = "dc=data,dc=vzd";

    private final InMemoryDirectoryServer server;

    private VzdStandIn(InMemoryDirectoryServer server) {
        this.server = server;
    }

    /** Starts LDAPS on the address and port (0: a free port) with entries for the cards. */
    static VzdStandIn start(String bind, int port, KeyStore serverKeys, StandInCards cards, String kimVersion)
            throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=vzd");
        // kimData and telematikID are not in the standard schema
        config.setSchema(null);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(serverKeys, KonnektorCa.KEY_PASSWORD);
        SSLUtil ssl = new SSLUtil(keyManagers.getKeyManagers(), null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("LDAPS", InetAddress.getByName(bind), port,
                ssl.createSSLServerSocketFactory(), null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.add(new Entry("dc=vzd", new Attribute("objectClass", "top", "domain"), new Attribute("dc", "vzd")));
        server.add(new Entry(BASE_DN, new Attribute("objectClass", "top", "domain"), new Attribute("dc", "data")));
        for (StandInCards.Card card : cards.all()) {
            String uid = UUID.nameUUIDFromBytes(card.telematikId.getBytes(StandardCharsets.UTF_8)).toString();
            server.add(new Entry("uid=" + uid + "," + BASE_DN,
                    new Attribute("objectClass", "top", "inetOrgPerson"),
                    new Attribute("uid", uid),
                    new Attribute("cn", card.holderName),
                    new Attribute("sn", card.holderName),
                    new Attribute("displayName", card.holderName),
                    new Attribute("mail", card.mail),
                    new Attribute("kimData", card.mail + "," + kimVersion),
                    new Attribute("telematikID", card.telematikId),
                    new Attribute("userCertificate;binary",
                            card.key("C.ENC", "RSA").certificate().getEncoded(),
                            card.key("C.ENC", "ECC").certificate().getEncoded())));
        }
        server.startListening();
        return new VzdStandIn(server);
    }

    int getPort() {
        return server.getListenPort("LDAPS");
    }

    void stop() {
        server.shutDown(true);
    }
}
