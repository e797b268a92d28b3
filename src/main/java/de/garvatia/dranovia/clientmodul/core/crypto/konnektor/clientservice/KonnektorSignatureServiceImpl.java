/*
 * Signs and verifies documents through a Konnektor's signature web service, building the DSS
 * request objects itself and checking the status that comes back. For signing, a port for the
 * given Konnektor is taken from the injected producer, a job number is fetched with the same
 * context, and then one SignRequest tagged with a fixed request ID is sent; the response carrying
 * that ID is the one read. Verification builds a VerifyDocument that passes the message as a CMS
 * signature and asks for a full verification report. Every transport failure or rejected status is
 * turned into a KonnektorClientException with KONNEKTOR_OPERATION_FAILED.
 */
package de.garvatia.dranovia.clientmodul.core.crypto.konnektor.clientservice;

import static de.garvatia.dranovia.clientmodul.core.exception.CMErrorKey.KONNEKTOR_OPERATION_FAILED;

import de.garvatia.dranovia.clientmodul.core.dto.CardDto;
import de.garvatia.dranovia.clientmodul.core.dto.KonnektorContext;
import de.garvatia.dranovia.clientmodul.core.exception.KonnektorClientException;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;
import de.dranovia.ws.conn.signatureservice.v7.DocumentType;
import de.dranovia.ws.conn.signatureservice.v7.GetJobNumber;
import de.dranovia.ws.conn.signatureservice.v7.GetJobNumberResponse;
import de.dranovia.ws.conn.signatureservice.v7.SignDocument;
import de.dranovia.ws.conn.signatureservice.v7.SignDocumentResponse;
import de.dranovia.ws.conn.signatureservice.v7.SignRequest;
import de.dranovia.ws.conn.signatureservice.v7.SignResponse;
import de.dranovia.ws.conn.signatureservice.v7.VerifyDocument;
import de.dranovia.ws.conn.signatureservice.v7.VerifyDocumentResponse;
import de.dranovia.ws.conn.signatureservice.wsdl.v7_4.SignatureServicePortType;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.xml.bind.JAXBElement;

import java.util.Objects;

import javax.xml.namespace.QName;

import oasis.names.tc.dss._1_0.core.schema.AnyType;
import oasis.names.tc.dss._1_0.core.schema.Base64Data;
import oasis.names.tc.dss._1_0.core.schema.Base64Signature;
import oasis.names.tc.dss._1_0.core.schema.Properties;
import oasis.names.tc.dss._1_0.core.schema.PropertiesType;
import oasis.names.tc.dss._1_0.core.schema.Property;
import oasis.names.tc.dss._1_0.core.schema.SignatureObject;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.ReturnVerificationReport;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.VerificationReportType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Diese Klasse ermöglicht Signieren per Konnektor. Sie dient als Interface für eine Nutzung der WebService Methoden
 */
@ApplicationScoped
public class KonnektorSignatureServiceImpl implements KonnektorSignatureService {

  /**
   * Qualified name under which the recipients bytes are wrapped as a JAXBElement inside the signed
   * properties of the sign request.
   */
  private static final QName REQUEST_SIGN_CMS_ATTRIBUTE_NAME = new QName(
      "http://ws.dranovia.de/conn/SignatureService/v7.4", "CMSAttribute");

  // parameter options
  private static final String REQUEST_SIGN_RECIPIENT_EMAIL_ATTRIBUTE_IDENTIFIER = "RecipientEmailsAttribute";
  /**
   * Set as the ID of the single SignRequest and used again to pick the matching SignResponse, so
   * both uses always agree; a response without this ID makes signDocument fail with "Fehler bei
   * der Mailsignierung".
   */
  private static final String REQUEST_SIGN_SIGN_REQUEST_ID = "KimSignRequest";
  // parameter settings
  private static final String REQUEST_SIGN_CRYPT = "RSA_ECC";
  /**
   * Verification report options: the verifier is left out, certificate and revocation values are
   * included, and binary values are not expanded.
   */
  private static final boolean REQUEST_VERIFY_INCLUDE_VERIFIER = false;
  private static final boolean REQUEST_VERIFY_INCLUDE_CERTIFICATE_VALUES = true;
  private static final boolean REQUEST_VERIFY_INCLUDE_REVOCATION_VALUES = true;
  private static final boolean REQUEST_VERIFY_EXPAND_BINARY_VALUES = false;
  /**
   * Asks for the most detailed report level; the two string parts join into one URN.
   */
  private static final String REQUEST_VERIFY_REPORT_DETAIL_LEVEL = "urn:oasis:names:tc:dss-x:1.0:profiles:verificationreport:reportdetail:" +
          "allDetails";
  /**
   * The document content is embedded in the signature when signing, and revocation info is not
   * requested on either sign or verify requests.
   */
  private static final boolean REQUEST_INCLUDE_E_CONTENT = true;
  private static final boolean REQUEST_INCLUDE_REVOCATION_INFO = false;
  /**
   * Sent both as the SignatureType of sign requests and as the Type of the Base64Signature in
   * verify requests.
   */
  private static final String REQUEST_SIGNATURE_TYPE_CADES = "urn:ietf:rfc:5652";
  /**
   * TvMode value set on both sign and verify requests.
   */
  private static final String REQUEST_TV_MODE_NONE = "NONE";

  /**
   * Signing accepts only OK; verification accepts OK or Warning.
   */
  private static final String RESPONSE_STATUS_OK = "OK";
  private static final String RESPONSE_STATUS_WARNING = "Warning";

  private static final Logger LOG = LoggerFactory.getLogger(KonnektorSignatureServiceImpl.class);

  /**
   * Each call here gets a newly built signature client for the Konnektor ID from the context.
   */
  @Inject
  private MultiKonnektorClientProducer multiKonnektorClientProducerService;

  /**
   * Erzeugt eine Signatur für das übergebene Objekt mittels der WebService Methode signDocument
   *
   * @param message Nachricht, die signiert wird
   * @return Signatur
   */
  @Override
  public byte[] signDocument(final byte[] message, byte[] recipients, final ContextType contextType, CardDto availableCard,
                             final KonnektorContext ctx) {
    // The same client serves both the job-number call and the signing call.
    SignatureServicePortType signatureClient = multiKonnektorClientProducerService.produceSignatureServiceClient(ctx.getKonnektorId());

    // A job number must be fetched first and is set on the SignDocument request; a failure here
    // throws before any signing request is built.
    final String jobNumber = getJobNumber(contextType, signatureClient);

    final SignDocument signDocumentRequest = createSignDocumentRequest(contextType, availableCard, jobNumber, message, recipients);

    final SignDocumentResponse signDocumentResponse;

    try {
      // Any exception from the call is logged and rethrown as KONNEKTOR_OPERATION_FAILED, carrying
      // only its message.
      signDocumentResponse = signatureClient.signDocument(signDocumentRequest);
    }
    catch (final Exception exception) {
      LOG.error("Konnektor call signDocument failed", exception);
      throw new KonnektorClientException(KONNEKTOR_OPERATION_FAILED, exception.getMessage());
    }

    // hier das erste auswählen, bei dem die ID stimmt
    final SignResponse signResponse = signDocumentResponse.getSignResponse().stream()
        .filter(sr -> Objects.equals(sr.getRequestID(), REQUEST_SIGN_SIGN_REQUEST_ID)).findFirst()
        .orElseThrow(() -> new KonnektorClientException(KONNEKTOR_OPERATION_FAILED, "Fehler bei der Mailsignierung"));

    // Only the exact string OK passes; any other result, Warning included, fails signing, unlike
    // verifyDocument, which tolerates Warning.
    LOG.debug("Konnektor call signDocument result: {}", signResponse.getStatus().getResult());
    if (!RESPONSE_STATUS_OK.equals(signResponse.getStatus().getResult())) {
      LOG.error("Konnektor call signDocument returned an error");
      throw new KonnektorClientException(KONNEKTOR_OPERATION_FAILED,
          "Signierung fehlgeschlagen: " + signResponse.getStatus().getResult());
    }

    // Returns the raw signature bytes from the SignatureObject of the selected response.
    return signResponse.getSignatureObject().getBase64Signature().getValue();
  }

  /**
   * Sends a GetJobNumber that carries only the context and returns the job number as a string;
   * failures become KONNEKTOR_OPERATION_FAILED.
   */
  private String getJobNumber(final ContextType contextType, final SignatureServicePortType signatureClient) {
    // GetJobNumber benötigt nur den Context
    final GetJobNumber getJobNumberRequest = new GetJobNumber();
    getJobNumberRequest.setContext(contextType);

    // Jobnummer ist notwendig für signDocument
    final GetJobNumberResponse getJobNumberResponse;
    try {
      getJobNumberResponse = signatureClient.getJobNumber(getJobNumberRequest);
      LOG.debug("Konnektor call getJobNumber result: {}", getJobNumberResponse.getJobNumber());
    }
    catch (final Exception exception) {
      LOG.error("Konnektor call getJobNumber failed", exception);
      throw new KonnektorClientException(KONNEKTOR_OPERATION_FAILED, exception.getMessage());
    }
    return getJobNumberResponse.getJobNumber();
  }

  /**
   * Assembles a SignDocument with exactly one SignRequest: the message as octet-stream Base64Data,
   * the recipients bytes as a signed CMS property, the CMS signature type with embedded content,
   * and card handle, context, job number, TvMode and crypt on the outer request.
   */
  private SignDocument createSignDocumentRequest(final ContextType context, final CardDto availableCard,
                                                 final String jobNumber, byte[] message, byte[] recipients) {
    // Eingangsdokument
    final Base64Data base64Data = new Base64Data();
    base64Data.setValue(message);
    base64Data.setMimeType("application/octet-stream");

    final DocumentType document = new DocumentType();
    document.setBase64Data(base64Data);

    // option Attribut für die Erzeugung der S/MIME Struktur (CMS Attribut)
    final JAXBElement<byte[]> cmsAttribute = new JAXBElement<>(REQUEST_SIGN_CMS_ATTRIBUTE_NAME, byte[].class, null,
        recipients);

    // The JAXB element is the only entry of the AnyType, which becomes the value of the property
    // with the RecipientEmailsAttribute identifier.
    final AnyType cmsPropertyValue = new AnyType();
    cmsPropertyValue.getAny().add(cmsAttribute);

    final Property cmsProperty = new Property();
    cmsProperty.setIdentifier(REQUEST_SIGN_RECIPIENT_EMAIL_ATTRIBUTE_IDENTIFIER);
    cmsProperty.setValue(cmsPropertyValue);

    // The property is placed among the signed properties of the optional inputs.
    final PropertiesType signedProperties = new PropertiesType();
    signedProperties.getProperty().add(cmsProperty);

    final Properties optionalInputsProperties = new Properties();
    optionalInputsProperties.setSignedProperties(signedProperties);

    // cades wird benötigt, für Erzeugung der S/MIME Struktur
    // wir wollen das Dokument an der Signatur halten
    final SignRequest.OptionalInputs optionalInputs = new SignRequest.OptionalInputs();
    optionalInputs.setSignatureType(REQUEST_SIGNATURE_TYPE_CADES);
    optionalInputs.setIncludeEContent(REQUEST_INCLUDE_E_CONTENT);
    optionalInputs.setProperties(optionalInputsProperties);

    final SignRequest signRequest = new SignRequest();
    signRequest.setDocument(document);
    signRequest.setIncludeRevocationInfo(REQUEST_INCLUDE_REVOCATION_INFO);
    // Must equal the ID that signDocument filters on.
    signRequest.setRequestID(REQUEST_SIGN_SIGN_REQUEST_ID);
    signRequest.setOptionalInputs(optionalInputs);

    final SignDocument signDocument = new SignDocument();
    signDocument.setTvMode(REQUEST_TV_MODE_NONE);
    signDocument.setCrypt(REQUEST_SIGN_CRYPT);
    signDocument.setContext(context);
    // The card handle comes from the supplied card, so a null availableCard fails here with a
    // NullPointerException.
    signDocument.setCardHandle(availableCard.getCardHandle());
    signDocument.setJobNumber(jobNumber);
    signDocument.getSignRequest().add(signRequest);

    return signDocument;
  }

  /**
   * Returns the verification report for a CMS signature passed in as the message. Unlike
   * signDocument, client creation sits inside the try, so failures while building the port are
   * also converted to KonnektorClientException.
   */
  @Override
  public VerificationReportType verifyDocument(final byte[] message, final ContextType contextType, final KonnektorContext ctx) {
    final VerifyDocument verifyDocument = createVerifyDocumentRequest(message, contextType);

    final VerifyDocumentResponse verifyDocumentResponse;

    try {
      SignatureServicePortType signatureClient = multiKonnektorClientProducerService.produceSignatureServiceClient(ctx.getKonnektorId());
      verifyDocumentResponse = signatureClient.verifyDocument(verifyDocument);
    }
    catch (final Exception exception) {
      LOG.error("Konnektor call verifyDocument failed", exception);
      throw new KonnektorClientException(KONNEKTOR_OPERATION_FAILED, exception.getMessage());
    }
    LOG.debug("Konnektor call verifyDocument result: {}", verifyDocumentResponse.getStatus().getResult());
    final String verifyDocumentResponseStatus = verifyDocumentResponse.getStatus().getResult();
    // For example, a status of OK or Warning passes this check, while Error throws with
    // "VerifyDocument Status Error".
    if (!RESPONSE_STATUS_OK.equals(verifyDocumentResponseStatus) && !RESPONSE_STATUS_WARNING.equals(verifyDocumentResponseStatus)) {
      LOG.error("Konnektor call verifyDocument returned an error");
      throw new KonnektorClientException(KONNEKTOR_OPERATION_FAILED, "VerifyDocument Status " + verifyDocumentResponseStatus);
    }

    // A Warning is accepted only when optional outputs are present, because the report is read
    // from them.
    if (RESPONSE_STATUS_WARNING.equals(verifyDocumentResponseStatus) && (verifyDocumentResponse.getOptionalOutputs() == null)) {
      LOG.error("Konnektor call verifyDocument returned a warning and no verification result has been attached");
      throw new KonnektorClientException(KONNEKTOR_OPERATION_FAILED, "Keine verifyDocument Response erhalten");
    }

    return verifyDocumentResponse.getOptionalOutputs().getVerificationReport();
  }

  /**
   * Puts the message into a Base64Signature typed with the CMS URI; no separate document is set. A
   * ReturnVerificationReport in the optional inputs asks for certificate and revocation values at
   * full detail.
   */
  private VerifyDocument createVerifyDocumentRequest(final byte[] message, final ContextType contextType) {
    final ReturnVerificationReport returnVerificationReport = new ReturnVerificationReport();
    returnVerificationReport.setIncludeVerifier(REQUEST_VERIFY_INCLUDE_VERIFIER);
    returnVerificationReport.setIncludeCertificateValues(REQUEST_VERIFY_INCLUDE_CERTIFICATE_VALUES);
    returnVerificationReport.setIncludeRevocationValues(REQUEST_VERIFY_INCLUDE_REVOCATION_VALUES);
    returnVerificationReport.setExpandBinaryValues(REQUEST_VERIFY_EXPAND_BINARY_VALUES);
    returnVerificationReport.setReportDetailLevel(REQUEST_VERIFY_REPORT_DETAIL_LEVEL);

    final VerifyDocument.OptionalInputs optionalInputs = new VerifyDocument.OptionalInputs();
    optionalInputs.setReturnVerificationReport(returnVerificationReport);

    final Base64Signature base64Signature = new Base64Signature();
    base64Signature.setValue(message);
    base64Signature.setType(REQUEST_SIGNATURE_TYPE_CADES);

    final SignatureObject signatureObject = new SignatureObject();
    signatureObject.setBase64Signature(base64Signature);

    final VerifyDocument verifyDocument = new VerifyDocument();
    verifyDocument.setContext(contextType);
    verifyDocument.setIncludeRevocationInfo(REQUEST_INCLUDE_REVOCATION_INFO);
    verifyDocument.setTvMode(REQUEST_TV_MODE_NONE);
    verifyDocument.setSignatureObject(signatureObject);
    verifyDocument.setOptionalInputs(optionalInputs);

    return verifyDocument;
  }

}
