/*
 * Wraps a given SSLSocketFactory and reports the ECC cipher-suite list from TlsRestrictions as its
 * default suites. The wrapped factory is handed to the superclass.
 */
package de.garvatia.dranovia.clientmodul.util.be.tls;

import javax.net.ssl.SSLSocketFactory;

public class SSLSocketFactoryECCDecorator extends SSLSocketFactoryDecorator {

  public SSLSocketFactoryECCDecorator(SSLSocketFactory decoratedSSLSocketFactory) {
    super(decoratedSSLSocketFactory);
  }

  @Override
  public String[] getDefaultCipherSuites() {
    return TlsRestrictions.getSupportedEccCipherSuites();
  }
}
