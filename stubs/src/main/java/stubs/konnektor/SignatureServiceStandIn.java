// SignatureService of the Konnektor stand-in: GetJobNumber; SignDocument makes a CMS SignedData
// (CAdES, content included on request) over the given document with the C.SIG key of the test card
// and the recipient-emails attribute as signed attribute; VerifyDocument checks such a signature
// (signature value, chain to the test CA, validity) and answers with a DSS-X verification report
// that carries an OCSP response of the test CA for the signer certificate.
package stubs.konnektor;

import de.dranovia.ws.conn.signatureservice.v7.GetJobNumber;
import de.dranovia.ws.conn.signatureservice.v7.GetJobNumberResponse;
import de.dranovia.ws.conn.signatureservice.v7.SignDocument;
import de.dranovia.ws.conn.signatureservice.v7.SignDocumentResponse;
import de.dranovia.ws.conn.signatureservice.v7.SignRequest;
import de.dranovia.ws.conn.signatureservice.v7.SignResponse;
import de.dranovia.ws.conn.signatureservice.v7.VerifyDocument;
import de.dranovia.ws.conn.signatureservice.v7.VerifyDocumentResponse;
import de.dranovia.ws.conn.signatureservice.wsdl.v7_4.FaultMessage;
import de.dranovia.ws.conn.signatureservice.wsdl.v7_4.SignatureServicePortType;

import jakarta.jws.WebService;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

import oasis.names.tc.dss._1_0.core.schema.AnyType;
import oasis.names.tc.dss._1_0.core.schema.Base64Signature;
import oasis.names.tc.dss._1_0.core.schema.Result;
import oasis.names.tc.dss._1_0.core.schema.SignatureObject;
import oasis.names.tc.dss._1_0.core.schema.VerificationTimeInfoType;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.CertificatePathValidityType;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.CertificatePathValidityVerificationDetailType;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.CertificateStatusType;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.CertificateValidityType;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.DetailedSignatureReportType;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.IndividualReportType;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.OCSPValidityType;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.ObjectFactory;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.SignatureValidityType;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.SignedObjectIdentifierType;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.SignedPropertiesType;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.SignedSignaturePropertiesType;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.VerificationReportType;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.VerificationResultType;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Answers signature calls with the test cards and the test CA. signDocument turns each SignRequest
 * into a CMS SignedData made with the card's C.SIG key. verifyDocument checks the first signer of
 * a CMS against the same CA and always builds a verification report that carries OCSP answers made
 * locally by that CA. Job numbers come from an in-memory counter.
 */
@WebService(endpointInterface = "de.dranovia.ws.conn.signatureservice.wsdl.v7_4.SignatureServicePortType",
        serviceName = "SignatureService", targetNamespace = "http://ws.dranovia.de/conn/SignatureService/WSDL/v7.4")
public class SignatureServiceStandIn implements SignatureServicePortType {

    private static final String BC = "BC";
    private static final String MAJOR_SUCCESS = "urn:oasis:names:tc:dss:1.0:resultmajor:Success";
    private static final String MAJOR_REQUESTER_ERROR = "urn:oasis:names:tc:dss:1.0:resultmajor:RequesterError";
    private static final String MINOR_VALID = "urn:oasis:names:tc:dss:1.0:resultminor:valid:signature:OnAllDocuments";
    private static final String MINOR_INCORRECT = "urn:oasis:names:tc:dss:1.0:resultminor:invalid:IncorrectSignature";
    private static final String MINOR_PATH_INVALID = "urn:oasis:names:tc:dss:1.0:resultminor:CertificatePathNotValid";
    private static final String DETAIL = "urn:oasis:names:tc:dss-x:1.0:profiles:verificationreport:detail:";

    private final StandInCards cards;
    private final KonnektorCa ca;
    private final AtomicInteger jobs = new AtomicInteger();

    SignatureServiceStandIn(StandInCards cards, KonnektorCa ca) {
        this.cards = cards;
        this.ca = ca;
    }

    /** Job numbers of the form ABC-123, counting up. */
    @Override
    public GetJobNumberResponse getJobNumber(GetJobNumber parameter) {
        GetJobNumberResponse response = new GetJobNumberResponse();
        // The prefix never changes and the counter wraps, so the 1000th call gives STA-000.
        response.setJobNumber(String.format("STA-%03d", jobs.incrementAndGet() % 1000));
        return response;
    }

    /**
     * Signs each request with the card's C.SIG key: the ECC key unless only RSA is asked for.
     */
    @Override
    public SignDocumentResponse signDocument(SignDocument parameter) throws FaultMessage {
        StandInCards.Card card = cards.verifiedCard(parameter.getCardHandle(), FaultMessage::new);
        // Only Crypt "RSA" picks the RSA key; null or any other value, such as RSA_ECC, gives the
        // ECC key.
        StandInCards.CardKey key = card.key("C.SIG", "RSA".equals(parameter.getCrypt()) ? "RSA" : "ECC");
        SignDocumentResponse response = new SignDocumentResponse();
        for (SignRequest request : parameter.getSignRequest()) {
            SignResponse signResponse = new SignResponse();
            signResponse.setRequestID(request.getRequestID());
            SignRequest.OptionalInputs inputs = request.getOptionalInputs();
            // Only CMS signatures are made here, and each request of another type gets error 4111
            // in its own response, whereas the real service also makes XML and PDF signatures.
            if (inputs != null && inputs.getSignatureType() != null && !KonnektorSoap.CMS_TYPE.equals(inputs.getSignatureType())) {
                signResponse.setStatus(KonnektorSoap.error(4111, "Signaturtyp nicht unterstützt: " + inputs.getSignatureType()));
                response.getSignResponse().add(signResponse);
                continue;
            }
            try {
                Attribute recipientEmails = inputs == null || inputs.getProperties() == null ? null
                        : KonnektorSoap.recipientEmails(inputs.getProperties().getSignedProperties());
                boolean includeContent = inputs == null || inputs.isIncludeEContent() == null || inputs.isIncludeEContent();
                byte[] cms = sign(key, request.getDocument().getBase64Data().getValue(), recipientEmails, includeContent);
                Base64Signature signature = new Base64Signature();
                signature.setValue(cms);
                signature.setType(KonnektorSoap.CMS_TYPE);
                SignatureObject signatureObject = new SignatureObject();
                signatureObject.setBase64Signature(signature);
                signResponse.setStatus(KonnektorSoap.ok());
                signResponse.setSignatureObject(signatureObject);
            } catch (Exception e) {
                signResponse.setStatus(KonnektorSoap.error(4111, "Signatur fehlgeschlagen: " + e.getMessage()));
            }
            response.getSignResponse().add(signResponse);
        }
        return response;
    }

    private static byte[] sign(StandInCards.CardKey key, byte[] content, Attribute recipientEmails, boolean includeContent)
            throws Exception {
        X509Certificate cert = key.certificate();
        // RSA keys sign with RSASSA-PSS (SHA-256 with MGF1), and all other keys sign with ECDSA.
        String algorithm = "RSA".equals(cert.getPublicKey().getAlgorithm()) ? "SHA256withRSAandMGF1" : "SHA256withECDSA";
        ContentSigner signer = new JcaContentSignerBuilder(algorithm).setProvider(BC).build(key.privateKey());
        AttributeTable signedAttributes = recipientEmails == null ? new AttributeTable(new Hashtable<>())
                : new AttributeTable(recipientEmails);
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                new JcaDigestCalculatorProviderBuilder().setProvider(BC).build())
                .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(signedAttributes))
                .build(signer, cert));
        generator.addCertificate(new JcaX509CertificateHolder(cert));
        return generator.generate(new CMSProcessableByteArray(content), includeContent).getEncoded();
    }

    /**
     * Verifies the first signer of the CMS: signature value over the included content, signer
     * certificate issued by the test CA and valid now. Status OK for a valid signature, else
     * Warning; the report is returned either way.
     */
    @Override
    public VerifyDocumentResponse verifyDocument(VerifyDocument parameter) throws FaultMessage {
        if (parameter.getSignatureObject() == null || parameter.getSignatureObject().getBase64Signature() == null) {
            throw new FaultMessage("Keine Signatur", KonnektorSoap.errorInfo(4112, "Es wurde keine Signatur übergeben"));
        }
        CMSSignedData signedData;
        SignerInformation signerInfo;
        X509Certificate signerCert;
        try {
            signedData = new CMSSignedData(parameter.getSignatureObject().getBase64Signature().getValue());
            signerInfo = signedData.getSignerInfos().getSigners().iterator().next();
            Collection<X509CertificateHolder> matches = signedData.getCertificates().getMatches(signerInfo.getSID());
            signerCert = matches.isEmpty() ? null
                    : new JcaX509CertificateConverter().getCertificate(matches.iterator().next());
        } catch (Exception e) {
            throw new FaultMessage("Signatur nicht lesbar", KonnektorSoap.errorInfo(4112, "Signatur nicht lesbar: " + e.getMessage()));
        }
        if (signerCert == null) {
            throw new FaultMessage("Signaturzertifikat fehlt", KonnektorSoap.errorInfo(4112,
                    "Die Signatur enthält das Zertifikat des Signierenden nicht"));
        }
        Date now = new Date();
        boolean mathOk;
        try {
            // A detached signature always counts as mathematically wrong, because the document
            // sent with the request is never read.
            mathOk = signedData.getSignedContent() != null
                    && signerInfo.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(signerCert));
        } catch (Exception e) {
            mathOk = false;
        }
        // Trust rests only on the test CA; no trust list or other issuer is consulted.
        boolean chainOk = ca.issued(signerCert);
        boolean periodOk = !now.before(signerCert.getNotBefore()) && !now.after(signerCert.getNotAfter());
        boolean valid = mathOk && chainOk && periodOk;

        Result result = new Result();
        result.setResultMajor(mathOk ? MAJOR_SUCCESS : MAJOR_REQUESTER_ERROR);
        // Example: sound math but an expired certificate gives Success with
        // CertificatePathNotValid.
        result.setResultMinor(valid ? MINOR_VALID : mathOk ? MINOR_PATH_INVALID : MINOR_INCORRECT);

        DetailedSignatureReportType detailed = new DetailedSignatureReportType();
        detailed.setSignatureOK(signatureValidity(mathOk));
        CertificatePathValidityVerificationDetailType path = new CertificatePathValidityVerificationDetailType();
        path.getCertificateValidity().add(certificateValidity(signerCert, chainOk, now));
        if (chainOk) {
            path.getCertificateValidity().add(certificateValidity(ca.getCaCert(), true, now));
        }
        CertificatePathValidityType pathValidity = new CertificatePathValidityType();
        pathValidity.setPathValidityDetail(path);
        detailed.setCertificatePathValidity(pathValidity);
        AnyType details = new AnyType();
        details.getAny().add(new ObjectFactory().createDetailedSignatureReport(detailed));

        SignedSignaturePropertiesType signatureProperties = new SignedSignaturePropertiesType();
        Attribute signingTime = signerInfo.getSignedAttributes() == null ? null
                : signerInfo.getSignedAttributes().get(CMSAttributes.signingTime);
        if (signingTime != null) {
            signatureProperties.setSigningTime(KonnektorSoap.xmlTime(
                    Time.getInstance(signingTime.getAttrValues().getObjectAt(0)).getDate()));
        }
        SignedPropertiesType signedProperties = new SignedPropertiesType();
        signedProperties.setSignedSignatureProperties(signatureProperties);
        SignedObjectIdentifierType identifier = new SignedObjectIdentifierType();
        identifier.setSignedProperties(signedProperties);

        IndividualReportType individual = new IndividualReportType();
        individual.setSignedObjectIdentifier(identifier);
        individual.setResult(result);
        individual.setDetails(details);

        VerificationTimeInfoType timeInfo = new VerificationTimeInfoType();
        timeInfo.setVerificationTime(KonnektorSoap.xmlTime(now));
        VerificationReportType report = new VerificationReportType();
        report.setVerificationTimeInfo(timeInfo);
        report.getIndividualReport().add(individual);

        VerifyDocumentResponse.OptionalOutputs outputs = new VerifyDocumentResponse.OptionalOutputs();
        outputs.setVerificationReport(report);
        VerifyDocumentResponse response = new VerifyDocumentResponse();
        response.setStatus(KonnektorSoap.ok());
        if (!valid) {
            response.getStatus().setResult("Warning");
        }
        response.setOptionalOutputs(outputs);
        return response;
    }

    private CertificateValidityType certificateValidity(X509Certificate cert, boolean signatureOk, Date now) {
        CertificateValidityType validity = new CertificateValidityType();
        boolean periodOk = !now.before(cert.getNotBefore()) && !now.after(cert.getNotAfter());
        validity.setValidityPeriodOK(resultOf(periodOk));
        validity.setSignatureOK(signatureValidity(signatureOk));
        CertificateStatusType status = new CertificateStatusType();
        CertificateStatusType.RevocationEvidence evidence = new CertificateStatusType.RevocationEvidence();
        OCSPValidityType ocsp = new OCSPValidityType();
        try {
            validity.setCertificateValue(cert.getEncoded());
            // The OCSP answer comes from the test CA itself. It is good for certificates the CA
            // issued and revoked, with no reason given, for any other signer.
            ocsp.setOCSPValue(ca.ocspResponse(cert));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        evidence.setOCSPValidity(ocsp);
        status.setRevocationEvidence(evidence);
        validity.setCertificateStatus(status);
        return validity;
    }

    private static SignatureValidityType signatureValidity(boolean ok) {
        SignatureValidityType validity = new SignatureValidityType();
        validity.setSigMathOK(resultOf(ok));
        return validity;
    }

    private static VerificationResultType resultOf(boolean ok) {
        VerificationResultType result = new VerificationResultType();
        result.setResultMajor(DETAIL + (ok ? "valid" : "invalid"));
        return result;
    }
}
