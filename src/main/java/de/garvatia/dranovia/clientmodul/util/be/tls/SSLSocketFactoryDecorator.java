/*
 * Each createSocket variant hands its arguments to the wrapped factory and passes the result
 * through restrict. That step sets the enabled protocols from TlsRestrictions and the enabled
 * suites from getDefaultCipherSuites, so a subclass that overrides that method changes the suites
 * of every socket. getSupportedCipherSuites still reports what the wrapped factory supports, not
 * the restricted list.
 */
package de.garvatia.dranovia.clientmodul.util.be.tls;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps an SSLSocketFactory so that every socket it creates is limited to the protocol and cipher
 * suites of {@link TlsRestrictions}.
 */
public class SSLSocketFactoryDecorator extends SSLSocketFactory {

  private final SSLSocketFactory decoratedSSLSocketFactory;

  public SSLSocketFactoryDecorator(SSLSocketFactory decoratedSSLSocketFactory) {
    this.decoratedSSLSocketFactory = decoratedSSLSocketFactory;
  }

  /**
   * The suites enabled on every created socket. Subclasses narrow them to one key type.
   */
  @Override
  public String[] getDefaultCipherSuites() {
    return TlsRestrictions.getSupportedCiphersuites();
  }

  @Override
  public String[] getSupportedCipherSuites() {
    return decoratedSSLSocketFactory.getSupportedCipherSuites();
  }

  @Override
  public Socket createSocket() throws IOException {
    // The unconnected socket is restricted before the caller connects it, so the later handshake
    // already uses the limited protocols and suites.
    return restrict(decoratedSSLSocketFactory.createSocket());
  }

  @Override
  public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
      throws IOException {
    return restrict(decoratedSSLSocketFactory.createSocket(socket, host, port, autoClose));
  }

  @Override
  public Socket createSocket(String host, int port) throws IOException {
    return restrict(decoratedSSLSocketFactory.createSocket(host, port));
  }

  @Override
  public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
      throws IOException {
    return restrict(decoratedSSLSocketFactory.createSocket(host, port, localHost, localPort));
  }

  @Override
  public Socket createSocket(InetAddress host, int port) throws IOException {
    return restrict(decoratedSSLSocketFactory.createSocket(host, port));
  }

  @Override
  public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
      int localPort) throws IOException {
    return restrict(decoratedSSLSocketFactory.createSocket(address, port, localAddress, localPort));
  }

  private Socket restrict(Socket socket) {
    // A socket that is not an SSLSocket is returned unchanged instead of failing on the cast.
    if (socket instanceof SSLSocket sslSocket) {
      sslSocket.setEnabledProtocols(TlsRestrictions.getSupportedProtocols());
      // This is a virtual call, so a subclass's narrower list applies here too.
      sslSocket.setEnabledCipherSuites(getDefaultCipherSuites());
    }
    return socket;
  }
}
