// Stands in for the JDK's old JSSE provider class, which JDK 17 no longer has; Axis 1.4's Sun socket factories install it.
package com.sun.net.ssl.internal.ssl;

import java.security.Security;

/**
 * The JDK's own SunJSSE provider under its old class name: the same name and services, so that
 * Security.addProvider keeps the JDK's provider where it is installed already.
 */
public final class Provider extends java.security.Provider
{
    private static final long serialVersionUID = 1L;

    public Provider()
    {
        super("SunJSSE", System.getProperty("java.specification.version"), "The JDK's SunJSSE provider");
        java.security.Provider jdk = Security.getProvider("SunJSSE");
        if (jdk != null)
        {
            putAll(jdk);
        }
    }
}
