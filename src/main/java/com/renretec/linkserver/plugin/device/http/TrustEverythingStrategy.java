/*
 * Supplies an Apache HttpClient TrustStrategy whose check returns true for every certificate chain
 * and auth type, so nothing is rejected during the TLS handshake.
 */
package com.renretec.linkserver.plugin.device.http;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.http.conn.ssl.TrustStrategy;

public class TrustEverythingStrategy implements TrustStrategy
{

  // Accepts any certificate chain without validation
  public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException
  {
    return true;
  }
}
