/*
 * Wraps a given SSLSocketFactory and reports the RSA cipher-suite list from TlsRestrictions as its
 * default suites. The wrapped factory is handed to the superclass.
 */
package de.garvatia.dranovia.clientmodul.util.be.tls;

import javax.net.ssl.SSLSocketFactory;

public class SSLSocketFactoryRSADecorator extends SSLSocketFactoryDecorator {

  public SSLSocketFactoryRSADecorator(SSLSocketFactory decoratedSSLSocketFactory) {
    super(decoratedSSLSocketFactory);
  }

  @Override
  public String[] getDefaultCipherSuites() {
    return TlsRestrictions.getSupportedRsaCipherSuites();
  }
}
