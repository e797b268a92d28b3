// Stands in for the certificate authorities of the Telematik infrastructure as far as the Konnektor
// stand-in needs them: one test CA that issues the card certificates of the test SMC-B cards, the
// TLS server certificate of the Konnektor (HTTPS and the VZD's LDAPS), and the OCSP responses of
// the verification reports. Its key and certificate are kept as PEM in the stand-in's directory
// (ca.pem is what the program trusts) and reused at the next start.
package stubs.konnektor;

import java.nio.file.Path;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import stubs.provider.TestCa;

final class KonnektorCa extends TestCa {

    /** Profession OID of an SMC-B of a medical practice ("Betriebsstätte Arzt"). */
    static final String PROFESSION_OID_PRAXIS = "1.2.276.0.76.4.50";

    private KonnektorCa(CaKey ca, Path dir) {
        super(ca, dir);
    }

    static KonnektorCa loadOrCreate(Path dir) throws Exception {
        return new KonnektorCa(loadOrCreateCa(dir, "CN=Konnektor Stand-in Test CA, O=Test, C=DE"), dir);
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

    /** The Konnektor's TLS certificate (HTTPS and the VZD's LDAPS) has no Admission extension. */
    @Override
    protected void addServerExtensions(X509v3CertificateBuilder builder) {
    }

    @Override
    protected X500Name serverSubject(String host) {
        return new X500Name("CN=" + host + ", O=Konnektor Stand-in, C=DE");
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
}
