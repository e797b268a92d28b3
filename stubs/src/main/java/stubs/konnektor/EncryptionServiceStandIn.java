// EncryptionService of the Konnektor stand-in: EncryptDocument builds a CMS AuthEnvelopedData
// (AES-256-GCM) to the given recipient certificates (RSA-OAEP key transport or ECDH key agreement)
// with the recipient-emails attribute (1.2.276.0.76.4.173) as unauthenticated attribute;
// DecryptDocument opens such a message with the C.ENC key of the given test card.
package stubs.konnektor;

import de.dranovia.ws.conn.connectorcommon.v5.DocumentType;
import de.dranovia.ws.conn.encryptionservice.v6.DecryptDocument;
import de.dranovia.ws.conn.encryptionservice.v6.DecryptDocumentResponse;
import de.dranovia.ws.conn.encryptionservice.v6.EncryptDocument;
import de.dranovia.ws.conn.encryptionservice.v6.EncryptDocumentResponse;
import de.dranovia.ws.conn.encryptionservice.v6.KeyOnCardType;
import de.dranovia.ws.conn.encryptionservice.wsdl.v6_1.EncryptionServicePortType;
import de.dranovia.ws.conn.encryptionservice.wsdl.v6_1.FaultMessage;

import jakarta.jws.WebService;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.util.List;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import oasis.names.tc.dss._1_0.core.schema.Base64Data;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSAuthEnvelopedData;
import org.bouncycastle.cms.CMSAuthEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SimpleAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyAgreeAuthEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyAgreeRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JceKeyTransAuthEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.OutputAEADEncryptor;
import org.bouncycastle.operator.jcajce.JcaAlgorithmParametersConverter;

@WebService(endpointInterface = "de.dranovia.ws.conn.encryptionservice.wsdl.v6_1.EncryptionServicePortType",
        serviceName = "EncryptionService", targetNamespace = "http://ws.dranovia.de/conn/EncryptionService/WSDL/v6.1")
public class EncryptionServiceStandIn implements EncryptionServicePortType {

    private static final String BC = "BC";

    private final StandInCards cards;

    EncryptionServiceStandIn(StandInCards cards) {
        this.cards = cards;
    }

    @Override
    public EncryptDocumentResponse encryptDocument(EncryptDocument parameter) throws FaultMessage {
        EncryptDocument.OptionalInputs inputs = parameter.getOptionalInputs();
        // Only the CMS encryption type is accepted here. A real Konnektor's EncryptDocument also
        // offers XML encryption.
        if (inputs != null && inputs.getEncryptionType() != null && !KonnektorSoap.CMS_TYPE.equals(inputs.getEncryptionType())) {
            throw new FaultMessage("Verschlüsselungstyp nicht unterstützt",
                    KonnektorSoap.errorInfo(4105, "Verschlüsselungstyp nicht unterstützt: " + inputs.getEncryptionType()));
        }
        List<byte[]> recipients = parameter.getRecipientKeys() == null ? List.of() : parameter.getRecipientKeys().getCertificate();
        if (recipients.isEmpty()) {
            throw new FaultMessage("Keine Empfängerzertifikate", KonnektorSoap.errorInfo(4105, "Keine Empfängerzertifikate angegeben"));
        }
        byte[] encrypted;
        try {
            CMSAuthEnvelopedDataGenerator generator = new CMSAuthEnvelopedDataGenerator();
            for (byte[] der : recipients) {
                X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(der));
                if ("RSA".equals(cert.getPublicKey().getAlgorithm())) {
                    OAEPParameterSpec oaep = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256,
                            PSource.PSpecified.DEFAULT);
                    generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert,
                            new JcaAlgorithmParametersConverter().getAlgorithmIdentifier(PKCSObjectIdentifiers.id_RSAES_OAEP, oaep))
                            .setProvider(BC));
                } else {
                    KeyPairGenerator ephemeralGenerator = KeyPairGenerator.getInstance("EC", BC);
                    ephemeralGenerator.initialize(((ECPublicKey) cert.getPublicKey()).getParams(), KonnektorCa.RANDOM);
                    KeyPair ephemeral = ephemeralGenerator.generateKeyPair();
                    generator.addRecipientInfoGenerator(new JceKeyAgreeRecipientInfoGenerator(CMSAlgorithm.ECDH_SHA256KDF,
                            ephemeral.getPrivate(), ephemeral.getPublic(), CMSAlgorithm.AES256_WRAP)
                            .addRecipient(cert).setProvider(BC));
                }
            }
            Attribute recipientEmails = inputs == null ? null : KonnektorSoap.recipientEmails(inputs.getUnprotectedProperties());
            if (recipientEmails != null) {
                generator.setUnauthenticatedAttributeGenerator(new SimpleAttributeTableGenerator(new AttributeTable(recipientEmails)));
            }
            OutputAEADEncryptor encryptor = (OutputAEADEncryptor) new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_GCM)
                    .setProvider(BC).build();
            CMSAuthEnvelopedData data = generator.generate(
                    new CMSProcessableByteArray(parameter.getDocument().getBase64Data().getValue()), encryptor);
            encrypted = data.getEncoded();
        } catch (Exception e) {
            throw new FaultMessage("Verschlüsselung fehlgeschlagen", KonnektorSoap.errorInfo(4105,
                    "Verschlüsselung fehlgeschlagen: " + e.getMessage()));
        }
        EncryptDocumentResponse response = new EncryptDocumentResponse();
        response.setStatus(KonnektorSoap.ok());
        response.setDocument(document(encrypted));
        return response;
    }

    /** Decrypts with the card's key of the given reference and crypt (C.ENC, ECC or RSA). */
    @Override
    public DecryptDocumentResponse decryptDocument(DecryptDocument parameter) throws FaultMessage {
        KeyOnCardType keyOnCard = parameter.getPrivateKeyOnCard();
        StandInCards.Card card = cards.verifiedCard(keyOnCard.getCardHandle(), FaultMessage::new);
        StandInCards.CardKey key = card.key(keyOnCard.getKeyReference(), keyOnCard.getCrypt());
        byte[] plain = null;
        try {
            CMSAuthEnvelopedData data = new CMSAuthEnvelopedData(parameter.getDocument().getBase64Data().getValue());
            if (key != null) {
                JcaX509CertificateHolder holder = new JcaX509CertificateHolder(key.certificate());
                for (RecipientInformation recipient : data.getRecipientInfos().getRecipients()) {
                    if (recipient.getRID().match(holder)) {
                        plain = recipient.getContent("RSA".equals(keyOnCard.getCrypt())
                                ? new JceKeyTransAuthEnvelopedRecipient(key.privateKey()).setProvider(BC)
                                : new JceKeyAgreeAuthEnvelopedRecipient(key.privateKey()).setProvider(BC));
                    }
                }
            }
        } catch (Exception e) {
            throw new FaultMessage("Entschlüsselung fehlgeschlagen", KonnektorSoap.errorInfo(4253,
                    "Entschlüsselung fehlgeschlagen: " + e.getMessage()));
        }
        if (plain == null) {
            throw new FaultMessage("Entschlüsselung fehlgeschlagen", KonnektorSoap.errorInfo(4253,
                    "Die Nachricht ist nicht an den Schlüssel " + keyOnCard.getKeyReference() + " " + keyOnCard.getCrypt()
                            + " der Karte " + card.cardHandle + " verschlüsselt"));
        }
        DecryptDocumentResponse response = new DecryptDocumentResponse();
        response.setStatus(KonnektorSoap.ok());
        response.setDocument(document(plain));
        return response;
    }

    private static DocumentType document(byte[] content) {
        Base64Data data = new Base64Data();
        data.setValue(content);
        DocumentType document = new DocumentType();
        document.setBase64Data(data);
        return document;
    }
}
