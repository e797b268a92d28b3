// Stands in for the certificate authorities of the Telematik infrastructure as far as the Konnektor
// stand-in needs them: one test CA that issues the card certificates of the test SMC-B cards, the
// TLS server certificate of the Konnektor (HTTPS and the VZD's LDAPS), and the OCSP responses of
// the verification reports. Its key and certificate are kept as PEM in the stand-in's directory
// (ca.pem is what the program trusts) and reused at the next start.
package stubs.konnektor;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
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
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.DirectoryString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.io.pem.PemObject;

final class KonnektorCa {

    /** Admission extension (ISIS-MTT) that carries the Telematik-ID as registration number. */
    static final String ADMISSION_OID = "1.3.36.8.3.3";

    /** Profession OID of an SMC-B of a medical practice ("Betriebsstätte Arzt"). */
    static final String PROFESSION_OID_PRAXIS = "1.2.276.0.76.4.50";

    static final SecureRandom RANDOM = new SecureRandom();

    private final PrivateKey caKey;
    private final X509Certificate caCert;
    private final Path dir;

    static {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private KonnektorCa(PrivateKey caKey, X509Certificate caCert, Path dir) {
        this.caKey = caKey;
        this.caCert = caCert;
        this.dir = dir;
    }

    /** Loads ca.pem and ca-key.pem from the directory, or creates a new CA and writes them there. */
    static KonnektorCa loadOrCreate(Path dir) throws Exception {
        Files.createDirectories(dir);
        Path certFile = dir.resolve("ca.pem");
        Path keyFile = dir.resolve("ca-key.pem");
        if (Files.exists(certFile) && Files.exists(keyFile)) {
            X509Certificate cert = (X509Certificate) readPem(certFile);
            PrivateKey key = (PrivateKey) readPem(keyFile);
            if (cert.getNotAfter().after(new Date())) {
                return new KonnektorCa(key, cert, dir);
            }
        }
        KeyPair pair = keyPair("EC", "secp256r1");
        X500Name name = new X500Name("CN=Konnektor Stand-in Test CA, O=Test, C=DE");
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
        return new KonnektorCa(pair.getPrivate(), cert, dir);
    }

    X509Certificate getCaCert() {
        return caCert;
    }

    Path getCaPemFile() {
        return dir.resolve("ca.pem");
    }

    /** True if the certificate was issued by this CA (signature and issuer name). */
    boolean issued(X509Certificate cert) {
        try {
            cert.verify(caCert.getPublicKey());
            return cert.getIssuerX500Principal().equals(caCert.getSubjectX500Principal());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Card certificate of an SMC-B: subject with the practice name and the ICCSN as serialNumber
     * (both certificates of one key reference share it), the Telematik-ID in the Admission
     * extension, key usage by reference and key type.
     */
    X509Certificate issueCardCert(String reference, PublicKey publicKey, String holderName, String iccsn,
                                  String telematikId, Date notAfter) throws Exception {
        Instant now = Instant.now();
        X500Name subject = new X500Name("CN=" + holderName + ", serialNumber=" + iccsn + ", O=" + holderName + ", C=DE");
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caCert, serial(),
                Date.from(now.minus(Duration.ofDays(1))), notAfter, subject, publicKey);
        JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
        boolean rsa = "RSA".equals(publicKey.getAlgorithm());
        int usage;
        switch (reference) {
            case "C.ENC" -> usage = rsa ? KeyUsage.keyEncipherment | KeyUsage.dataEncipherment : KeyUsage.keyAgreement;
            case "C.SIG" -> usage = KeyUsage.digitalSignature | KeyUsage.nonRepudiation;
            default -> usage = rsa ? KeyUsage.digitalSignature | KeyUsage.keyEncipherment : KeyUsage.digitalSignature;
        }
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
        if ("C.AUT".equals(reference)) {
            builder.addExtension(Extension.extendedKeyUsage, false,
                    new ExtendedKeyUsage(new KeyPurposeId[] {KeyPurposeId.id_kp_clientAuth}));
        }
        builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(publicKey));
        builder.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(caCert));
        builder.addExtension(new ASN1ObjectIdentifier(ADMISSION_OID), false,
                admission(telematikId, "Betriebsstätte Arzt", PROFESSION_OID_PRAXIS));
        return sign(builder, caKey);
    }

    /**
     * Key store with two TLS server entries (EC P-256 and RSA 2048, each with the CA certificate in
     * its chain) for the given host names and addresses, so the server answers the ECDSA and the RSA
     * cipher suites the program offers.
     */
    KeyStore serverKeyStore(List<String> hostNames, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        KeyPair ec = keyPair("EC", "secp256r1");
        ks.setKeyEntry("server-ec", ec.getPrivate(), password,
                new Certificate[] {issueServerCert(hostNames, ec.getPublic()), caCert});
        KeyPair rsa = keyPair("RSA", null);
        ks.setKeyEntry("server-rsa", rsa.getPrivate(), password,
                new Certificate[] {issueServerCert(hostNames, rsa.getPublic()), caCert});
        return ks;
    }

    private X509Certificate issueServerCert(List<String> hostNames, PublicKey publicKey) throws Exception {
        Instant now = Instant.now();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caCert, serial(),
                Date.from(now.minus(Duration.ofDays(1))), Date.from(now.plus(Duration.ofDays(825))),
                new X500Name("CN=" + hostNames.get(0) + ", O=Konnektor Stand-in, C=DE"), publicKey);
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
        return sign(builder, caKey);
    }

    /**
     * OCSP response of this CA (as its own responder) for a certificate it issued: good, or
     * revoked if the certificate was not issued by it.
     */
    byte[] ocspResponse(X509Certificate cert) throws Exception {
        CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
                new JcaX509CertificateHolder(caCert), cert.getSerialNumber());
        BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(new JcaX509CertificateHolder(caCert).getSubject()));
        Date now = new Date();
        builder.addResponse(id, issued(cert) ? CertificateStatus.GOOD
                : new org.bouncycastle.cert.ocsp.RevokedStatus(now, 0), now, (Date) null);
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withECDSA").build(caKey);
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
                builder.build(signer, new X509CertificateHolder[] {new JcaX509CertificateHolder(caCert)}, now)).getEncoded();
    }

    /** Admission extension (ISIS-MTT, 1.3.36.8.3.3) with one profession info as in TI certificates. */
    static AdmissionSyntax admission(String registrationNumber, String professionItem, String professionOid) {
        ProfessionInfo info = new ProfessionInfo(null, new DirectoryString[] {new DirectoryString(professionItem)},
                new ASN1ObjectIdentifier[] {new ASN1ObjectIdentifier(professionOid)}, registrationNumber, null);
        return new AdmissionSyntax(null, new DERSequence(new Admissions(null, null, new ProfessionInfo[] {info})));
    }

    /** Telematik-ID of a TI certificate: registration number of the first profession info. */
    static String telematikId(X509Certificate cert) {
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

    /** EC key pair on the named curve, or RSA 2048 if the algorithm is RSA. */
    static KeyPair keyPair(String algorithm, String curve) throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance(algorithm, BouncyCastleProvider.PROVIDER_NAME);
        if ("RSA".equals(algorithm)) {
            gen.initialize(2048, RANDOM);
        } else {
            gen.initialize(new ECGenParameterSpec(curve), RANDOM);
        }
        return gen.generateKeyPair();
    }

    static String toPem(Object object) throws IOException {
        StringWriter text = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(text)) {
            if (object instanceof PrivateKey key) {
                writer.writeObject(new PemObject("PRIVATE KEY", key.getEncoded()));
            } else {
                writer.writeObject(object);
            }
        }
        return text.toString();
    }

    private static void writePem(Path file, Object object) throws IOException {
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.US_ASCII)) {
            writer.write(toPem(object));
        }
    }

    private static Object readPem(Path file) throws Exception {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.US_ASCII);
             PEMParser parser = new PEMParser(reader)) {
            Object object = parser.readObject();
            if (object instanceof X509CertificateHolder holder) {
                return new JcaX509CertificateConverter().getCertificate(holder);
            }
            return new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) object);
        }
    }

    private static X509Certificate sign(X509v3CertificateBuilder builder, PrivateKey key) throws Exception {
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withECDSA").build(key);
        return new JcaX509CertificateConverter().getCertificate(builder.build(signer));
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

    private static BigInteger serial() {
        return new BigInteger(64, RANDOM).add(BigInteger.ONE);
    }
}
