/*
 * Supplies the socket factory used for HTTPS connections in HTTP monitoring. All sockets come from
 * one TLS context, built lazily on first use with a trust manager that rejects no certificate
 * chain. The overload that takes HttpConnectionParams applies the connection timeout before it
 * hands back a connected socket.
 */
package com.renretec.linkserver.plugin.device.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * HTTPS sockets that accept any server certificate: the HTTP monitoring checks that a server
 * answers and what, also for servers with self-signed certificates. It does not authenticate the
 * server.
 */
public class TrustingSslProtocolSocketFactory implements SecureProtocolSocketFactory
{
  /**
   * Both check methods return without throwing, so no chain is refused; the empty issuer list
   * means no CA names are offered.
   */
  private static final TrustManager[] TRUST_ALL = new TrustManager[] { new X509TrustManager()
  {
    public void checkClientTrusted(X509Certificate[] chain, String authType)
    {
    }
    
    public void checkServerTrusted(X509Certificate[] chain, String authType)
    {
    }
    
    public X509Certificate[] getAcceptedIssuers()
    {
      return new X509Certificate[0];
    }
  } };
  
  private SSLSocketFactory factory;
  
  /**
   * Synchronized, so concurrent first callers build only one SSLContext; the null key managers
   * mean no client certificate is sent.
   */
  private synchronized SSLSocketFactory getFactory() throws IOException
  {
    if (factory == null)
    {
      try
      {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, TRUST_ALL, null);
        factory = context.getSocketFactory();
      }
      catch (GeneralSecurityException ex)
      {
        // Wrapped because the socket methods declare only IOException, for example when the "TLS"
        // algorithm is unavailable.
        throw new IOException(ex.getMessage(), ex);
      }
    }
    return factory;
  }
  
  public Socket createSocket(String host, int port) throws IOException
  {
    return getFactory().createSocket(host, port);
  }
  
  public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException
  {
    return getFactory().createSocket(host, port, localAddress, localPort);
  }
  
  /**
   * Honours the connection timeout of the parameters (0 for none).
   */
  public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException
  {
    int timeout = params != null ? params.getConnectionTimeout() : 0;
    if (timeout == 0)
    {
      return createSocket(host, port, localAddress, localPort);
    }
    
    // With a timeout, the socket is created unconnected, bound to the local address and port, and
    // then connected; connect throws SocketTimeoutException once the given milliseconds have
    // passed.
    Socket socket = getFactory().createSocket();
    SocketAddress local = new InetSocketAddress(localAddress, localPort);
    socket.bind(local);
    socket.connect(new InetSocketAddress(host, port), timeout);
    return socket;
  }
  
  public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
  {
    return getFactory().createSocket(socket, host, port, autoClose);
  }
  
  @Override
  public boolean equals(Object obj)
  {
    // Any two instances count as equal and hash alike, because equality depends only on the class.
    return obj != null && obj.getClass() == getClass();
  }
  
  @Override
  public int hashCode()
  {
    return getClass().hashCode();
  }
}
