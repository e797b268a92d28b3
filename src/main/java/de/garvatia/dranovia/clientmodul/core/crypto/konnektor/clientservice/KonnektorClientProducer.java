/*
 * CDI producer of request-scoped SOAP port clients for six Konnektor services: event, signature,
 * card, encryption, auth signature and certificate. Each port is built lazily on first demand
 * under this object's monitor, kept in a volatile field, and handed out again until an observed
 * event clears all six. The next produce call then builds fresh ones. createCxfWebserviceClient
 * looks up the endpoint URL, sets the content type and timeouts from configuration, applies
 * transport security, and adds two outbound interceptors. The producers pass a null konnektorId to
 * it.
 */
package de.garvatia.dranovia.clientmodul.core.crypto.konnektor.clientservice;

import de.garvatia.dranovia.clientmodul.core.config.ConfigChangeEvent;
import de.garvatia.dranovia.clientmodul.core.config.KonnektorConfigurationService;
import de.garvatia.dranovia.clientmodul.core.config.KonnektorConnectionChangeEvent;
import de.garvatia.dranovia.clientmodul.core.dvd.KonnektorEndpointService;
import de.dranovia.ws.conn.authsignatureservice.wsdl.v7_4.AuthSignatureService;
import de.dranovia.ws.conn.authsignatureservice.wsdl.v7_4.AuthSignatureServicePortType;
import de.dranovia.ws.conn.cardservice.wsdl.v8_1.CardService;
import de.dranovia.ws.conn.cardservice.wsdl.v8_1.CardServicePortType;
import de.dranovia.ws.conn.certificateservice.wsdl.v6_0.CertificateService;
import de.dranovia.ws.conn.certificateservice.wsdl.v6_0.CertificateServicePortType;
import de.dranovia.ws.conn.encryptionservice.wsdl.v6_1.EncryptionService;
import de.dranovia.ws.conn.encryptionservice.wsdl.v6_1.EncryptionServicePortType;
import de.dranovia.ws.conn.eventservice.wsdl.v7_2.EventService;
import de.dranovia.ws.conn.eventservice.wsdl.v7_2.EventServicePortType;
import de.dranovia.ws.conn.signatureservice.wsdl.v7_4.SignatureService;
import de.dranovia.ws.conn.signatureservice.wsdl.v7_4.SignatureServicePortType;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.RequestScoped;
import jakarta.enterprise.event.Observes;
import jakarta.enterprise.inject.Produces;
import jakarta.inject.Inject;
import jakarta.xml.ws.BindingProvider;
import jakarta.xml.ws.Service;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.interceptor.AbstractSoapInterceptor;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.ext.logging.LoggingFeature;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.apache.deltaspike.core.util.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for producing (web service) clients.
 */
@ApplicationScoped
public class KonnektorClientProducer {

  /**
   * Used twice: put into each port's request context, and forced again by
   * Utf8ContentTypeInterceptor just before sending.
   */
  protected static final String KONNEKTOR_CONTENT_TYPE = "text/xml;charset=utf-8";
  
  private static final Logger LOG = LoggerFactory.getLogger(KonnektorClientProducer.class);

  /**
   * Only changes to these two timeout keys invalidate the cached ports, because the timeouts are
   * fixed into a port's HTTP policy when it is created.
   */
  private static final List<String> KONNEKTOR_PROPERTIES = Arrays.asList(
      "clientmodul.core.general.konnektor.connection.timeout",
      "clientmodul.core.general.konnektor.receive.timeout");
  @Inject
  private KonnektorConfigurationService konnektorConfigurationService;
  @Inject
  private KonnektorEndpointService konnektorEndpointService;
  @Inject
  private KonnektorTransportSecurity transportSecurity;

  /**
   * Volatile so that the unlocked first read in each producer sees a fully published port written
   * inside the synchronized block.
   */
  private volatile EventServicePortType eventServicePortType;
  private volatile SignatureServicePortType signatureServicePortType;
  private volatile CardServicePortType cardServicePortType;
  private volatile EncryptionServicePortType encryptionServicePortType;
  private volatile AuthSignatureServicePortType authSignatureServicePortType;
  private volatile CertificateServicePortType certificateServicePortType;

  // Observers

  void konnektorConfigChanged(@Observes ConfigChangeEvent configChangeEvent) {
    // Example: an event carrying the receive-timeout key clears all ports, while an event with
    // only unrelated keys leaves them cached.
    if (configChangeEvent.containsAnyProperty(KONNEKTOR_PROPERTIES)) {
      clearServices();
    }
  }

  /**
   * Every connection change clears unconditionally, since the URL and transport security are baked
   * into existing ports.
   */
  void konnektorConnectionChanged(@Observes KonnektorConnectionChangeEvent certificateChangeEvent) {
    clearServices();
  }

  private void clearServices() {
    // Takes the same lock that guards creation in the producers. A clear that arrives during a
    // creation waits for it to finish and then drops that port as well.
    synchronized (this) {
      eventServicePortType = null;
      signatureServicePortType = null;
      cardServicePortType = null;
      encryptionServicePortType = null;
      authSignatureServicePortType = null;
      certificateServicePortType = null;
    }
  }

  // Producers

  @RequestScoped
  @Produces
  public EventServicePortType produceEventServiceClient() {
    // Double-checked locking: the field is read once without the lock. A second read inside the
    // lock stops two threads from each building a port, and the same pattern repeats in every
    // producer below.
    EventServicePortType eventServicePortTypeRef = eventServicePortType;
    if (eventServicePortTypeRef == null) {
      synchronized (this) {
        eventServicePortTypeRef = eventServicePortType;
        if (eventServicePortTypeRef == null) {
          eventServicePortType = eventServicePortTypeRef = createCxfWebserviceClient(
              new EventService(), EventServicePortType.class, null);
        }
      }
    }
    return eventServicePortTypeRef;
  }

  @RequestScoped
  @Produces
  public SignatureServicePortType produceSignatureServiceClient() {
    SignatureServicePortType signatureServicePortTypeRef = signatureServicePortType;
    if (signatureServicePortTypeRef == null) {
      synchronized (this) {
        signatureServicePortTypeRef = signatureServicePortType;
        if (signatureServicePortTypeRef == null) {
          signatureServicePortType = signatureServicePortTypeRef = createCxfWebserviceClient(
              new SignatureService(), SignatureServicePortType.class, null);
        }
      }
    }
    return signatureServicePortTypeRef;
  }

  @RequestScoped
  @Produces
  public CardServicePortType produceCardServiceClient() {
    CardServicePortType cardServicePortTypeRef = cardServicePortType;
    if (cardServicePortTypeRef == null) {
      synchronized (this) {
        cardServicePortTypeRef = cardServicePortType;
        if (cardServicePortTypeRef == null) {
          cardServicePortType = cardServicePortTypeRef = createCxfWebserviceClient(
              new CardService(), CardServicePortType.class, null);
        }
      }
    }
    return cardServicePortTypeRef;
  }

  @RequestScoped
  @Produces
  public EncryptionServicePortType produceEncryptionServiceClient() {
    EncryptionServicePortType encryptionServicePortTypeRef = encryptionServicePortType;
    if (encryptionServicePortTypeRef == null) {
      synchronized (this) {
        encryptionServicePortTypeRef = encryptionServicePortType;
        if (encryptionServicePortTypeRef == null) {
          encryptionServicePortType = encryptionServicePortTypeRef = createCxfWebserviceClient(
              new EncryptionService(), EncryptionServicePortType.class, null);
        }
      }
    }
    return encryptionServicePortTypeRef;
  }

  @RequestScoped
  @Produces
  public AuthSignatureServicePortType produceAuthSignatureServiceClient() {
    AuthSignatureServicePortType authSignatureServicePortTypeRef = authSignatureServicePortType;
    if (authSignatureServicePortTypeRef == null) {
      synchronized (this) {
        authSignatureServicePortTypeRef = authSignatureServicePortType;
        if (authSignatureServicePortTypeRef == null) {
          authSignatureServicePortType = authSignatureServicePortTypeRef = createCxfWebserviceClient(
              new AuthSignatureService(), AuthSignatureServicePortType.class, null);
        }
      }
    }
    return authSignatureServicePortTypeRef;
  }

  @RequestScoped
  @Produces
  public CertificateServicePortType produceCertificateServiceClient() {
    CertificateServicePortType certificateServicePortTypeRef = certificateServicePortType;
    if (certificateServicePortTypeRef == null) {
      synchronized (this) {
        certificateServicePortTypeRef = certificateServicePortType;
        if (certificateServicePortTypeRef == null) {
          certificateServicePortType = certificateServicePortTypeRef = createCxfWebserviceClient(
              new CertificateService(), CertificateServicePortType.class, null);
        }
      }
    }
    return certificateServicePortTypeRef;
  }

  /**
   * Configures a port for the service's endpoint. On any failure the error is logged and the
   * exception is passed to DeltaSpike's ExceptionUtils.changeAndThrowException together with a
   * message naming the service class.
   */
  private <T> T createCxfWebserviceClient(Service service, Class<T> endpointInterface, String konnektorId) {
    T port = null;
    try {
      // The URL is resolved from the service QName and konnektorId. Every producer here passes
      // null as the konnektorId.
      String url = konnektorEndpointService.determineServiceUrl(service.getServiceName(), konnektorId);

      port = service.getPort(endpointInterface);

      BindingProvider provider = (BindingProvider) port;
      provider.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url);
      provider.getRequestContext().put("Content-Type", KONNEKTOR_CONTENT_TYPE);

      Client client = ClientProxy.getClient(port);
      HTTPConduit conduit = (HTTPConduit) client.getConduit();
      HTTPClientPolicy httpClientPolicy = new HTTPClientPolicy();
      // The configured Durations are converted to milliseconds, the unit HTTPClientPolicy expects.
      httpClientPolicy.setConnectionTimeout(konnektorConfigurationService.getKonnektorConnectionTimeout().toMillis());
      httpClientPolicy.setReceiveTimeout(konnektorConfigurationService.getKonnektorReceiveTimeout().toMillis());
      conduit.setClient(httpClientPolicy);

      // Runs on the same conduit after the client policy is set, so timeouts and transport
      // security apply together.
      transportSecurity.setupTransportSecurity(conduit, konnektorId);

      // Both interceptors are added to the outbound chain of this single client only.
      client.getOutInterceptors().addAll(List.of(
              new CxfConnectionFailureInterceptor(),
              new Utf8ContentTypeInterceptor()));

      boolean addLoggingInterceptors = false;
      if (addLoggingInterceptors) {
        LoggingFeature loggingFeature = new LoggingFeature();
        loggingFeature.setPrettyLogging(true);
        loggingFeature.setVerbose(false);
        loggingFeature.initialize(client, null);
      }
    } catch (Exception e) {
      String msg = "Cannot create the web service client for " + service.getClass().getSimpleName();
      LOG.error(msg, e);
      ExceptionUtils.changeAndThrowException(e, msg);
    }

    return port;
  }

  /**
   * Non-static so that it can reach the enclosing producer's konnektorEndpointService.
   */
  public class CxfConnectionFailureInterceptor extends AbstractSoapInterceptor {

    public CxfConnectionFailureInterceptor() {
      super(Phase.SEND);
    }

    @Override
    public void handleMessage(SoapMessage message) {
      // nothing to do
    }

    /**
     * Matches text in the root cause message. For example, a root cause java.net.ConnectException
     * gives a message starting "ConnectException:", which contains a listed name and clears the
     * endpoint service's cache. Other faults leave the cache untouched.
     */
    @Override
    public void handleFault(SoapMessage message) {
      Exception ex = message.getContent(Exception.class);
      String rootCauseMessage = org.apache.commons.lang3.exception.ExceptionUtils.getRootCauseMessage(ex);
      if (StringUtils.containsAny(rootCauseMessage, "ConnectException", "SocketTimeoutException", "HTTPException")) {
        LOG.warn("Detected connection failure. Clearing DVD cache.");
        konnektorEndpointService.clearCache();
      }
    }
  }

  /**
   * Forcefully sets the UTF-8 Content-Type header on the outgoing SOAP message.
   */
  public static class Utf8ContentTypeInterceptor extends AbstractSoapInterceptor {

    /**
     * Runs in PREPARE_SEND, so it overwrites any Content-Type set earlier in the outbound chain.
     */
    public Utf8ContentTypeInterceptor() {
      super(Phase.PREPARE_SEND);
    }

    @Override
    public void handleMessage(SoapMessage message) {
      message.put(Message.CONTENT_TYPE, KONNEKTOR_CONTENT_TYPE);
    }
  }
}
