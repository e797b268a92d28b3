// Stands in for the Konnektor (the TI connector device) that the program talks to: an HTTPS server
// with the service directory connector.sds and the six SOAP services (EventService, CardService,
// CertificateService, EncryptionService, SignatureService, AuthSignatureService) built on the
// program's own port interfaces, the directory (VZD) over LDAPS on the same host, and NTP. At the
// start it makes its test SMC-B cards (keys and certificates from its own test CA) and prints the
// settings that register it in the program.
package stubs.konnektor;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.dranovia.ws._int.version.productinformation.v1.ProductIdentification;
import de.dranovia.ws._int.version.productinformation.v1.ProductInformation;
import de.dranovia.ws._int.version.productinformation.v1.ProductMiscellaneous;
import de.dranovia.ws._int.version.productinformation.v1.ProductTypeInformation;
import de.dranovia.ws._int.version.productinformation.v1.ProductVersion;
import de.dranovia.ws._int.version.productinformation.v1.ProductVersionLocal;
import de.dranovia.ws.conn.authsignatureservice.wsdl.v7_4.AuthSignatureService;
import de.dranovia.ws.conn.cardservice.wsdl.v8_1.CardService;
import de.dranovia.ws.conn.certificateservice.wsdl.v6_0.CertificateService;
import de.dranovia.ws.conn.encryptionservice.wsdl.v6_1.EncryptionService;
import de.dranovia.ws.conn.eventservice.wsdl.v7_2.EventService;
import de.dranovia.ws.conn.servicedirectory.v3.ConnectorServices;
import de.dranovia.ws.conn.serviceinformation.v2.EndpointType;
import de.dranovia.ws.conn.serviceinformation.v2.ServiceType;
import de.dranovia.ws.conn.serviceinformation.v2.ServicesType;
import de.dranovia.ws.conn.serviceinformation.v2.VersionType;
import de.dranovia.ws.conn.serviceinformation.v2.VersionsType;
import de.dranovia.ws.conn.signatureservice.wsdl.v7_4.SignatureService;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Marshaller;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.cxf.jaxws.EndpointImpl;
import org.apache.cxf.transport.servlet.CXFNonSpringServlet;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import stubs.provider.ProviderStandIns;

/**
 * Settings (arguments key=value, else the default): konnektor.https.port (8400), konnektor.ldaps.port
 * (636 as root, else 1636), konnektor.ntp.port (123; negative: no NTP; if the port cannot be bound the
 * stand-in runs without NTP), konnektor.dir (CA, card keys; default konnektor-standin), konnektor.users
 * (mail addresses, one SMC-B each; default praxis-a@kim.test,praxis-b@kim.test), konnektor.kimVersion
 * (version in the VZD's kimData, 1.5) and konnektor.id (the Konnektor's id in the printed settings,
 * standin). A port 0 takes a free port. The services listen on all addresses; the TLS certificate
 * names localhost and 127.0.0.1, and connector.sds points to localhost.
 */
public final class KonnektorStandIn implements AutoCloseable {

    private static final List<String> HOST_NAMES = List.of("localhost", "127.0.0.1");

    /** The context (Mandant, client system, workplace) in the registration. */
    private static final String MANDANT = "Mandant1";
    private static final String CLIENT_SYSTEM = "ClientSystem1";
    private static final String WORKPLACE = "Workplace1";

    /** Services with the version each announces in connector.sds (all accepted by the program, ECC capable). */
    private static final Map<QName, String> SERVICES = new LinkedHashMap<>();

    static {
        SERVICES.put(EventService.SERVICE, "7.2.0");
        SERVICES.put(CardService.SERVICE, "8.1.2");
        SERVICES.put(CertificateService.SERVICE, "6.0.1");
        SERVICES.put(EncryptionService.SERVICE, "6.1.1");
        SERVICES.put(SignatureService.SERVICE, "7.4.1");
        SERVICES.put(AuthSignatureService.SERVICE, "7.4.1");
    }

    private final Map<String, String> settings;
    private final KonnektorCa ca;
    private final StandInCards cards;
    private Server https;
    private VzdStandIn vzd;
    private NtpStandIn ntp;
    private int httpsPort;

    private KonnektorStandIn(Map<String, String> settings, KonnektorCa ca, StandInCards cards) {
        this.settings = settings;
        this.ca = ca;
        this.cards = cards;
    }

    public static void main(String[] args) throws Exception {
        KonnektorStandIn konnektor = start(ProviderStandIns.settings(args));
        Runtime.getRuntime().addShutdownHook(new Thread(konnektor::close));
        konnektor.printSettings(System.out);
    }

    /** Starts the Konnektor stand-in with the given settings (see the class comment). */
    public static KonnektorStandIn start(Map<String, String> settings) throws Exception {
        Path dir = Path.of(settings.getOrDefault("konnektor.dir", "konnektor-standin"));
        KonnektorCa ca = KonnektorCa.loadOrCreate(dir);
        List<String> users = Arrays.stream(settings.getOrDefault("konnektor.users", "praxis-a@kim.test,praxis-b@kim.test")
                .split(",")).map(String::trim).filter(u -> !u.isEmpty()).toList();
        StandInCards cards = StandInCards.loadOrCreate(dir, ca, users);
        KonnektorStandIn konnektor = new KonnektorStandIn(settings, ca, cards);
        try {
            konnektor.startServers();
        } catch (Exception e) {
            konnektor.close();
            throw e;
        }
        Files.writeString(dir.resolve("register-konnektor.json"), konnektor.registrationJson(), StandardCharsets.UTF_8);
        return konnektor;
    }

    private void startServers() throws Exception {
        KeyStore serverKeys = ca.serverKeyStore(HOST_NAMES);

        https = startHttps(Integer.parseInt(settings.getOrDefault("konnektor.https.port", "8400")), serverKeys);
        httpsPort = ((ServerConnector) https.getConnectors()[0]).getLocalPort();

        String defaultLdapsPort = "root".equals(System.getProperty("user.name")) ? "636" : "1636";
        vzd = VzdStandIn.start(ProviderStandIns.BIND,
                Integer.parseInt(settings.getOrDefault("konnektor.ldaps.port", defaultLdapsPort)),
                serverKeys, cards, settings.getOrDefault("konnektor.kimVersion", "1.5"));

        int ntpPort = Integer.parseInt(settings.getOrDefault("konnektor.ntp.port", "123"));
        // A real Konnektor serves NTP to its clients as part of the device, while here NTP is
        // optional: it is off for a negative port and left out when the port cannot be bound.
        if (ntpPort >= 0) {
            try {
                ntp = NtpStandIn.start(ProviderStandIns.BIND, ntpPort);
            } catch (IOException e) {
                // the Konnektor works without it; the program then keeps its own clock
                System.err.println("# NTP not started on UDP port " + ntpPort + ": " + e.getMessage());
            }
        }
    }

    private Server startHttps(int port, KeyStore serverKeys) throws Exception {
        Server server = ProviderStandIns.httpsServer(ProviderStandIns.BIND, port, serverKeys, null);

        ServletContextHandler context = new ServletContextHandler("/");
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                try {
                    resp.setContentType("text/xml;charset=utf-8");
                    Marshaller marshaller = JAXBContext.newInstance(ConnectorServices.class).createMarshaller();
                    marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
                    marshaller.marshal(connectorServices(), resp.getOutputStream());
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
        }), "/connector.sds");

        Object[] implementors = {new EventServiceStandIn(cards), new CardServiceStandIn(cards),
                new CertificateServiceStandIn(cards, ca), new EncryptionServiceStandIn(cards),
                new SignatureServiceStandIn(cards, ca), new AuthSignatureServiceStandIn(cards)};
        ServletHolder soap = new ServletHolder(new CXFNonSpringServlet() {
            @Override
            protected void loadBus(ServletConfig servletConfig) {
                super.loadBus(servletConfig);
                int i = 0;
                for (QName service : SERVICES.keySet()) {
                    new EndpointImpl(getBus(), implementors[i++]).publish("/" + service.getLocalPart());
                }
            }
        });
        soap.setInitOrder(1);
        context.addServlet(soap, "/ws/*");
        server.setHandler(context);
        server.start();
        return server;
    }

    /** The service directory: product information and the six services with their TLS endpoints. */
    ConnectorServices connectorServices() {
        // The product information here is fixed, while a real Konnektor reports its own vendor,
        // product code, and hardware and firmware versions.
        ProductVersionLocal local = new ProductVersionLocal();
        local.setHWVersion("1.0.0");
        local.setFWVersion("5.1.0");
        ProductVersion version = new ProductVersion();
        version.setLocal(local);
        ProductIdentification identification = new ProductIdentification();
        identification.setProductVendorID("STANDIN");
        identification.setProductCode("KON");
        identification.setProductVersion(version);
        ProductTypeInformation type = new ProductTypeInformation();
        type.setProductType("Konnektor");
        type.setProductTypeVersion("5.1.0");
        ProductMiscellaneous misc = new ProductMiscellaneous();
        misc.setProductVendorName("Stand-in");
        misc.setProductName("Konnektor-Stand-in");
        ProductInformation product = new ProductInformation();
        product.setInformationDate(OffsetDateTime.now());
        product.setProductTypeInformation(type);
        product.setProductIdentification(identification);
        product.setProductMiscellaneous(misc);

        ServicesType services = new ServicesType();
        for (Map.Entry<QName, String> entry : SERVICES.entrySet()) {
            String name = entry.getKey().getLocalPart();
            EndpointType endpoint = new EndpointType();
            endpoint.setLocation(baseUri() + "/ws/" + name);
            VersionType serviceVersion = new VersionType();
            serviceVersion.setAbstract(name + " " + entry.getValue());
            serviceVersion.setEndpointTLS(endpoint);
            serviceVersion.setTargetNamespace(entry.getKey().getNamespaceURI());
            serviceVersion.setVersion(entry.getValue());
            VersionsType versions = new VersionsType();
            versions.getVersion().add(serviceVersion);
            ServiceType service = new ServiceType();
            service.setName(name);
            service.setAbstract(name);
            service.setVersions(versions);
            services.getService().add(service);
        }
        ConnectorServices sds = new ConnectorServices();
        sds.setProductInformation(product);
        sds.setTLSMandatory(true);
        sds.setClientAutMandatory(false);
        sds.setServiceInformation(services);
        return sds;
    }

    private String baseUri() {
        return "https://" + HOST_NAMES.get(0) + ":" + httpsPort;
    }

    private String getConnectorSdsUri() {
        return baseUri() + "/connector.sds";
    }

    public int getHttpsPort() {
        return httpsPort;
    }

    public int getLdapsPort() {
        return vzd.getPort();
    }

    /** The test CA that issued the Konnektor's TLS certificate and the card certificates. */
    public X509Certificate getCaCertificate() {
        return ca.getCaCert();
    }

    public List<String> getCardHandles() {
        return cards.all().stream().map(c -> c.cardHandle).toList();
    }

    /** The program's settings (cm.properties) that register this Konnektor as standard Konnektor with the given id. */
    public Map<String, String> konnektorProperties(String id) {
        Map<String, String> properties = new LinkedHashMap<>();
        String prefix = "clientmodul.core.konnektor." + id;
        properties.put(prefix + ".uri", getConnectorSdsUri());
        properties.put(prefix + ".isStandardKonnektor", "true");
        properties.put(prefix + ".tlsAuth", "NONE");
        properties.put(prefix + ".context.mandantId", MANDANT);
        properties.put(prefix + ".context.clientSystemId", CLIENT_SYSTEM);
        properties.put(prefix + ".context.workplaceId", WORKPLACE);
        properties.put(prefix + ".context.userId", "");
        properties.put("clientmodul.core.general.konnektor.vzd.ldaps.port", String.valueOf(getLdapsPort()));
        return properties;
    }

    /** Body of POST /konnektor (the program's REST API) that registers this Konnektor and trusts its CA. */
    public String registrationJson() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode body = mapper.createObjectNode();
        body.put("id", id());
        body.put("url", getConnectorSdsUri());
        ObjectNode ctx = body.putObject("ctx");
        ctx.put("contextMandantId", MANDANT);
        ctx.put("contextClientId", CLIENT_SYSTEM);
        ctx.put("contextWorkplaceId", WORKPLACE);
        ctx.put("contextUserId", "");
        body.put("authType", "NONE");
        body.put("defaultFlag", true);
        body.putObject("serverCertificate").put("certificate", Base64.getEncoder().encodeToString(ca.getCaCert().getEncoded()));
        return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(body);
    }

    private String id() {
        return settings.getOrDefault("konnektor.id", "standin");
    }

    void printSettings(PrintStream out) throws Exception {
        Path dir = Path.of(settings.getOrDefault("konnektor.dir", "konnektor-standin")).toAbsolutePath();
        out.println("# Konnektor stand-in started: " + getConnectorSdsUri() + ", VZD ldaps port " + getLdapsPort()
                + (ntp == null ? ", no NTP" : ", NTP port " + ntp.getPort()));
        for (StandInCards.Card card : cards.all()) {
            out.println("# card " + card.cardHandle + " ICCSN " + card.iccsn + " Telematik-ID " + card.telematikId
                    + " for " + card.mail);
        }
        out.println("# register it through the program's REST API (the body also trusts the test CA):");
        out.println("#   curl -u <api user>:<password> -H 'Content-Type: application/json' --data @"
                + dir.resolve("register-konnektor.json") + " http://localhost:12000/konnektor");
        out.println("#   and unless the port is 636: PUT /config/clientmodul.core.general.konnektor.vzd.ldaps.port {\"value\":\""
                + getLdapsPort() + "\"}");
        out.println("# or trust the test CA " + ca.getCaPemFile().toAbsolutePath() + " (SHA-256 fingerprint "
                + HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(ca.getCaCert().getEncoded()))
                + ") for Konnektor " + id() + " and set in cm.properties:");
        for (Map.Entry<String, String> entry : konnektorProperties(id()).entrySet()) {
            out.println(entry.getKey() + "=" + entry.getValue());
        }
    }

    @Override
    public void close() {
        try {
            if (https != null) {
                https.stop();
            }
        } catch (Exception e) {
            // stopping anyway
        }
        if (vzd != null) {
            vzd.stop();
        }
        if (ntp != null) {
            ntp.stop();
        }
    }
}
