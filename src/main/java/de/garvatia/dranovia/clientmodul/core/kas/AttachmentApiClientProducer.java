/*
 * Chooses the attachment client for a mailbox from the API version the service information
 * provider reports, creating a new V23 or V24 client on each call that shares the injected
 * factory.
 */
package de.garvatia.dranovia.clientmodul.core.kas;

import de.garvatia.dranovia.clientmodul.core.am.serviceinformation.ApiVersion;
import de.garvatia.dranovia.clientmodul.core.am.serviceinformation.ServiceInformationProvider;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

@ApplicationScoped
public class AttachmentApiClientProducer {
  @Inject private ServiceInformationProvider serviceInformationProvider;
  @Inject private AttachmentApiClientFactory webClientFactory;

  public AttachmentApiClient produceClient(String mailboxName) {
    ApiVersion apiVersion = serviceInformationProvider.getApiVersion(mailboxName);
    AbstractAttachmentApiClient client =
        switch (apiVersion) {
          case V23 -> new AttachmentApiClientV23(webClientFactory);
          case V24 -> new AttachmentApiClientV24(webClientFactory);
        };
    return client;
  }
}
