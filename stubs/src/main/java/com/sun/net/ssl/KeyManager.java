// Stands in for the JDK's old key manager interface, which JDK 17 no longer has; Axis 1.4's Sun socket factories use it.
package com.sun.net.ssl;

public interface KeyManager
{
}
