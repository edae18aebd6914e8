// Stands in for the JDK's old X.509 trust manager interface, which JDK 17 no longer has; Axis 1.4's fake-trust socket factory implements it.
package com.sun.net.ssl;

import java.security.cert.X509Certificate;

public interface X509TrustManager extends TrustManager
{
    boolean isClientTrusted(X509Certificate[] chain);

    boolean isServerTrusted(X509Certificate[] chain);

    X509Certificate[] getAcceptedIssuers();
}
