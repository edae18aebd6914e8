/*
 * Builds one TLS socket factory, lazily and once per class, whose trust manager accepts every
 * certificate chain. getTrustedSocketFactory is synchronized, so concurrent first calls create a
 * single factory and every later call returns the same one.
 */
package com.renretec.aggregate.common.protocol;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * SSL sockets for protocol connections. Servers use self-signed certificates, so the client side
 * accepts any server certificate; the account login authenticates the peer.
 */
public class SslHelper
{
  private static SocketFactory trustedSocketFactory;
  
  public static synchronized SocketFactory getTrustedSocketFactory() throws GeneralSecurityException
  {
    if (trustedSocketFactory == null)
    {
      SSLContext context = SSLContext.getInstance("TLS");
      // No key managers are given, so this side presents no certificate of its own. The trust
      // manager's check methods return without throwing, and that is how a chain is accepted.
      context.init(null, new TrustManager[] { new AcceptingTrustManager() }, new SecureRandom());
      trustedSocketFactory = context.getSocketFactory();
    }
    
    return trustedSocketFactory;
  }
  
  private static class AcceptingTrustManager implements X509TrustManager
  {
    public void checkClientTrusted(X509Certificate[] chain, String authType)
    {
    }
    
    public void checkServerTrusted(X509Certificate[] chain, String authType)
    {
    }
    
    public X509Certificate[] getAcceptedIssuers()
    {
      // An empty array names no issuer to the peer.
      return new X509Certificate[0];
    }
  }
}
