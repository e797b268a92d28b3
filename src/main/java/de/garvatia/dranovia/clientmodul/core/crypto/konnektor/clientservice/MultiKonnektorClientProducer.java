/*
 * Builds a CXF SOAP client port for one of six Konnektor services, aimed at a specific Konnektor
 * by ID. Each produce method creates a new generated Service instance and hands it to one shared
 * helper. The helper resolves the endpoint URL and sets it on the port, applies connection and
 * receive timeouts from configuration, and attaches TLS and optional basic auth through the
 * transport-security bean. It then adds two outgoing interceptors and, in debug mode, pretty
 * message logging. Any failure during this setup is logged and passed on with a message naming the
 * service class.
 */
package de.garvatia.dranovia.clientmodul.core.crypto.konnektor.clientservice;

import de.garvatia.dranovia.clientmodul.core.config.KonnektorConfigurationService;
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
import jakarta.inject.Inject;
import jakarta.xml.ws.BindingProvider;
import jakarta.xml.ws.Service;

import java.util.List;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.ext.logging.LoggingFeature;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.apache.deltaspike.core.util.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Erzeugt die Clients fuer die Konnektor-Services. Details hier: {@link KonnektorClientProducer}.
 */
@ApplicationScoped
public class MultiKonnektorClientProducer extends KonnektorClientProducer {

  private static final Logger LOG = LoggerFactory.getLogger(MultiKonnektorClientProducer.class);

  /**
   * Supplies the timeouts and the debug flag, which are read on every client creation.
   */
  @Inject
  private KonnektorConfigurationService konnektorConfigurationService;

  /**
   * Resolves the endpoint URL from the service name and Konnektor ID.
   */
  @Inject
  private KonnektorEndpointService konnektorEndpointService;

  /**
   * Applies TLS parameters and optional basic auth to each conduit.
   */
  @Inject
  private KonnektorTransportSecurity transportSecurity;

  /**
   * Each call builds a new Service and port, so every invocation yields a separately configured
   * client.
   */
  public EventServicePortType produceEventServiceClient(String konnektorId) {
    return this.<EventServicePortType>createCxfWebserviceClient(new EventService(), EventServicePortType.class, konnektorId);
  }

  public SignatureServicePortType produceSignatureServiceClient(String konnektorId) {
    return this.<SignatureServicePortType>createCxfWebserviceClient(new SignatureService(), SignatureServicePortType.class, konnektorId);
  }

  public CardServicePortType produceCardServiceClient(String konnektorId) {
    return this.<CardServicePortType>createCxfWebserviceClient(new CardService(), CardServicePortType.class, konnektorId);
  }

  public EncryptionServicePortType produceEncryptionServiceClient(String konnektorId) {
    return this.<EncryptionServicePortType>createCxfWebserviceClient(new EncryptionService(), EncryptionServicePortType.class, konnektorId);
  }

  public AuthSignatureServicePortType produceAuthSignatureServiceClient(String konnektorId) {
    return this.<AuthSignatureServicePortType>createCxfWebserviceClient(new AuthSignatureService(), AuthSignatureServicePortType.class, konnektorId);
  }

  public CertificateServicePortType produceCertificateServiceClient(String konnektorId) {
    return this.<CertificateServicePortType>createCxfWebserviceClient(new CertificateService(), CertificateServicePortType.class, konnektorId);
  }

  /**
   * Setup order: the endpoint URL goes into the port's request context, then the conduit gets
   * timeouts and security, and all of this happens before the port is returned to the caller.
   */
  private <T> T createCxfWebserviceClient(Service service, Class<T> endpointInterface, String konnektorId) {
    T port = null;
    try {
      // The QName of the service selects which URL is looked up for this Konnektor.
      String url = konnektorEndpointService.determineServiceUrl(service.getServiceName(), konnektorId);

      port = service.getPort(endpointInterface);
      // JAX-WS ports implement BindingProvider, which lets the endpoint address be set per port.
      BindingProvider provider = (BindingProvider) port;
      provider.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url);

      Client client = ClientProxy.getClient(port);
      // The cast to HTTPConduit expects the HTTP transport, which holds the timeout policy and the
      // TLS and authorization settings.
      HTTPConduit conduit = (HTTPConduit) client.getConduit();
      HTTPClientPolicy httpClientPolicy = new HTTPClientPolicy();

      // Durations are converted to milliseconds; for example, a 30-second timeout becomes 30000.
      httpClientPolicy.setConnectionTimeout(konnektorConfigurationService.getKonnektorConnectionTimeout().toMillis());
      httpClientPolicy.setReceiveTimeout(konnektorConfigurationService.getKonnektorReceiveTimeout().toMillis());
      conduit.setClient(httpClientPolicy);

      transportSecurity.setupTransportSecurity(conduit, konnektorId);

      // Both interceptors are added to this client's outgoing chain and run on each outgoing
      // message.
      client.getOutInterceptors().addAll(List.of(new CxfConnectionFailureInterceptor(), new Utf8ContentTypeInterceptor()));

      if (konnektorConfigurationService.isDebugmode()) {
        LoggingFeature loggingFeature = new LoggingFeature();
        loggingFeature.setPrettyLogging(true);
        // no verbose output
        loggingFeature.setVerbose(false);
        // The feature is attached to this client only, with pretty printing on and verbose output
        // off.
        loggingFeature.initialize(client, null);
      }
    }
    catch (Exception e) {
      String msg = "Cannot create the web service client for " + service.getClass().getSimpleName();
      LOG.error(msg, e);
      // The caught exception is passed on with a message such as "Cannot create the web service
      // client for SignatureService".
      ExceptionUtils.changeAndThrowException(e, msg);
    }

    return port;
  }
}
