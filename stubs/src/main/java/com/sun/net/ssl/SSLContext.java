// Stands in for the JDK's old SSL context class, which JDK 17 no longer has; Axis 1.4's Sun socket factories call it.
package com.sun.net.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocketFactory;

/**
 * Hands on to javax.net.ssl.SSLContext; the old X509TrustManager answers yes or no, which the
 * JDK's trust manager turns into a CertificateException.
 */
public class SSLContext
{
    private final javax.net.ssl.SSLContext context;

    private SSLContext(javax.net.ssl.SSLContext context)
    {
        this.context = context;
    }

    public static SSLContext getInstance(String protocol) throws NoSuchAlgorithmException
    {
        return new SSLContext(javax.net.ssl.SSLContext.getInstance(protocol));
    }

    public final void init(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random) throws KeyManagementException
    {
        javax.net.ssl.TrustManager[] trust = null;
        if (trustManagers != null)
        {
            trust = new javax.net.ssl.TrustManager[trustManagers.length];
            for (int i = 0; i < trustManagers.length; i++)
            {
                final X509TrustManager manager = (X509TrustManager) trustManagers[i];
                trust[i] = new javax.net.ssl.X509TrustManager()
                {
                    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
                    {
                        if (!manager.isClientTrusted(chain))
                        {
                            throw new CertificateException("Client certificate not trusted");
                        }
                    }

                    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
                    {
                        if (!manager.isServerTrusted(chain))
                        {
                            throw new CertificateException("Server certificate not trusted");
                        }
                    }

                    public X509Certificate[] getAcceptedIssuers()
                    {
                        return manager.getAcceptedIssuers();
                    }
                };
            }
        }
        // The given key managers are ignored and the context's default ones are used, unlike the
        // JDK's former class, which used those given.
        context.init(null, trust, random);
    }

    public final SSLSocketFactory getSocketFactory()
    {
        return context.getSocketFactory();
    }
}
