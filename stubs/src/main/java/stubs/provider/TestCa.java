// Stands in for the certificate authority of the KIM provider (Fachdienst): it issues the TLS server
// certificate of the mail server, account manager and KAS, and the FD client certificates that the
// account manager hands out. The CA key and certificate are kept in a directory as PEM and reused.
// The Konnektor stand-in's CA builds on it with its own names and card certificates.
package stubs.provider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.isismtt.x509.AdmissionSyntax;
import org.bouncycastle.asn1.isismtt.x509.Admissions;
import org.bouncycastle.asn1.isismtt.x509.ProfessionInfo;
import org.bouncycastle.asn1.x500.DirectoryString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.io.pem.PemObject;

public class TestCa {

    /** Admission extension (ISIS-MTT) that carries the Telematik-ID as registration number. */
    protected static final String ADMISSION_OID = "1.3.36.8.3.3";

    /** Profession OID that the program demands in every FD server certificate (KIM provider). */
    static final String PROFESSION_OID_KIM = "1.2.276.0.76.4.172";

    public static final SecureRandom RANDOM = new SecureRandom();

    /** Password of the server key stores that the stand-ins make. */
    public static final char[] KEY_PASSWORD = "changeit".toCharArray();

    protected final PrivateKey caKey;
    protected final X509Certificate caCert;
    private final Path dir;

    static {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /** Key and certificate of a test CA. */
    protected record CaKey(PrivateKey key, X509Certificate cert) {
    }

    protected TestCa(CaKey ca, Path dir) {
        this.caKey = ca.key();
        this.caCert = ca.cert();
        this.dir = dir;
    }

    static TestCa loadOrCreate(Path dir) throws Exception {
        return new TestCa(loadOrCreateCa(dir, "CN=KIM Provider Stand-in Test CA, O=Test"), dir);
    }

    /** Loads ca.pem and ca-key.pem from the directory, or creates a new CA of that name and writes them there. */
    protected static CaKey loadOrCreateCa(Path dir, String caName) throws Exception {
        Files.createDirectories(dir);
        Path certFile = dir.resolve("ca.pem");
        Path keyFile = dir.resolve("ca-key.pem");
        if (Files.exists(certFile) && Files.exists(keyFile)) {
            X509Certificate cert = (X509Certificate) readPem(certFile);
            PrivateKey key = (PrivateKey) readPem(keyFile);
            if (cert.getNotAfter().after(new Date())) {
                return new CaKey(key, cert);
            }
        }
        KeyPair pair = keyPair("EC", "secp256r1");
        X500Name name = new X500Name(caName);
        Instant now = Instant.now();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, serial(),
                Date.from(now.minus(Duration.ofDays(1))), Date.from(now.plus(Duration.ofDays(3650))), name, pair.getPublic());
        JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(pair.getPublic()));
        X509Certificate cert = sign(builder, pair.getPrivate());
        writePem(certFile, cert);
        writePem(keyFile, pair.getPrivate());
        return new CaKey(pair.getPrivate(), cert);
    }

    public X509Certificate getCaCert() {
        return caCert;
    }

    public Path getCaPemFile() {
        return dir.resolve("ca.pem");
    }

    Path getDir() {
        return dir;
    }

    /**
     * Key store with two server key entries (EC P-256 and RSA 2048, each with the CA certificate in
     * its chain) for the given host names and addresses, so the server can answer both the ECDSA and
     * the RSA cipher suites the program offers. Both carry the names and addresses as SAN.
     */
    public KeyStore serverKeyStore(List<String> hostNames) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        KeyPair ec = keyPair("EC", "secp256r1");
        X509Certificate ecCert = issueServerCert(hostNames, ec.getPublic());
        ks.setKeyEntry("server-ec", ec.getPrivate(), KEY_PASSWORD, new Certificate[] {ecCert, caCert});
        KeyPair rsa = keyPair("RSA", null);
        X509Certificate rsaCert = issueServerCert(hostNames, rsa.getPublic());
        ks.setKeyEntry("server-rsa", rsa.getPrivate(), KEY_PASSWORD, new Certificate[] {rsaCert, caCert});
        return ks;
    }

    /** Subject of the server certificates, named after the first host name. */
    protected X500Name serverSubject(String host) {
        return new X500Name("CN=" + host + ", O=KIM Provider Stand-in");
    }

    /** The program demands the KIM profession OID in an Admission extension of every FD server certificate. */
    protected void addServerExtensions(X509v3CertificateBuilder builder) throws IOException {
        builder.addExtension(new ASN1ObjectIdentifier(ADMISSION_OID), false, admission(null, "KIM Fachdienst", PROFESSION_OID_KIM));
    }

    /** Trust store holding only the test CA (for the client certificates the KAS accepts). */
    KeyStore trustStore() throws Exception {
        KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, null);
        ts.setCertificateEntry("test-ca", caCert);
        return ts;
    }

    private X509Certificate issueServerCert(List<String> hostNames, PublicKey publicKey) throws Exception {
        Instant now = Instant.now();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caCert, serial(),
                Date.from(now.minus(Duration.ofDays(1))), Date.from(now.plus(Duration.ofDays(825))),
                serverSubject(hostNames.get(0)), publicKey);
        JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
        List<GeneralName> names = new ArrayList<>();
        for (String host : hostNames) {
            names.add(isAddress(host) ? new GeneralName(GeneralName.iPAddress, host) : new GeneralName(GeneralName.dNSName, host));
        }
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names.toArray(new GeneralName[0])));
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        int usage = "RSA".equals(publicKey.getAlgorithm())
                ? KeyUsage.digitalSignature | KeyUsage.keyEncipherment : KeyUsage.digitalSignature;
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
        builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
        builder.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(caCert));
        addServerExtensions(builder);
        return sign(builder, caKey);
    }

    /**
     * PKCS#12 with exactly one entry (EC P-256 key and its clientAuth certificate issued by this CA,
     * without the CA certificate: a BouncyCastle key store would list that as a second entry, and
     * the program accepts only one), protected by the given password, as the account manager's
     * certificate issue answers it.
     */
    byte[] issueClientPkcs12(String commonName, String mailAddress, char[] password) throws Exception {
        KeyPair pair = keyPair("EC", "secp256r1");
        Instant now = Instant.now();
        X500Name subject = commonName != null && commonName.contains("=")
                ? new X500Name(commonName) : new X500Name("CN=" + (commonName == null ? mailAddress : commonName));
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caCert, serial(),
                Date.from(now.minus(Duration.ofMinutes(5))), Date.from(now.plus(Duration.ofDays(365))), subject, pair.getPublic());
        JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.rfc822Name, mailAddress)));
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
        builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth));
        builder.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(caCert));
        X509Certificate cert = sign(builder, caKey);
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        p12.load(null, null);
        p12.setKeyEntry("fd-client", pair.getPrivate(), password, new Certificate[] {cert});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p12.store(out, password);
        return out.toByteArray();
    }

    /** Admission extension (ISIS-MTT, 1.3.36.8.3.3) with one profession info as in TI certificates. */
    protected static AdmissionSyntax admission(String registrationNumber, String professionItem, String professionOid) {
        ProfessionInfo info = new ProfessionInfo(null, new DirectoryString[] {new DirectoryString(professionItem)},
                new ASN1ObjectIdentifier[] {new ASN1ObjectIdentifier(professionOid)}, registrationNumber, null);
        return new AdmissionSyntax(null, new DERSequence(new Admissions(null, null, new ProfessionInfo[] {info})));
    }

    /** Telematik-ID of a TI certificate: registration number of the first profession info of the Admission extension. */
    public static String telematikId(X509Certificate cert) {
        try {
            byte[] ext = cert.getExtensionValue(ADMISSION_OID);
            if (ext == null) {
                return null;
            }
            AdmissionSyntax syntax = AdmissionSyntax.getInstance(JcaX509ExtensionUtils.parseExtensionValue(ext));
            return syntax.getContentsOfAdmissions()[0].getProfessionInfos()[0].getRegistrationNumber();
        } catch (Exception e) {
            return null;
        }
    }

    private static void writePem(Path file, Object object) throws IOException {
        try (JcaPEMWriter writer = new JcaPEMWriter(Files.newBufferedWriter(file, StandardCharsets.US_ASCII))) {
            if (object instanceof PrivateKey key) {
                writer.writeObject(new PemObject("PRIVATE KEY", key.getEncoded()));
            } else {
                writer.writeObject(object);
            }
        }
    }

    private static Object readPem(Path file) throws Exception {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.US_ASCII);
             PEMParser parser = new PEMParser(reader)) {
            Object object = parser.readObject();
            if (object instanceof org.bouncycastle.cert.X509CertificateHolder holder) {
                return new JcaX509CertificateConverter().getCertificate(holder);
            }
            return new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) object);
        }
    }

    protected static X509Certificate sign(X509v3CertificateBuilder builder, PrivateKey key) throws Exception {
        String algorithm = "RSA".equals(key.getAlgorithm()) ? "SHA256withRSA" : "SHA256withECDSA";
        ContentSigner signer = new JcaContentSignerBuilder(algorithm).build(key);
        return new JcaX509CertificateConverter().getCertificate(builder.build(signer));
    }

    /** EC key pair on the named curve (BouncyCastle also knows the brainpool curves), or RSA 2048 if the algorithm is RSA. */
    public static KeyPair keyPair(String algorithm, String curve) throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance(algorithm, BouncyCastleProvider.PROVIDER_NAME);
        if ("RSA".equals(algorithm)) {
            gen.initialize(2048, RANDOM);
        } else {
            gen.initialize(new ECGenParameterSpec(curve), RANDOM);
        }
        return gen.generateKeyPair();
    }

    private static boolean isAddress(String host) {
        if (!host.matches("[0-9.]+") && !host.contains(":")) {
            return false;
        }
        try {
            InetAddress.getByName(host);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    protected static BigInteger serial() {
        return new BigInteger(64, RANDOM).add(BigInteger.ONE);
    }
}
