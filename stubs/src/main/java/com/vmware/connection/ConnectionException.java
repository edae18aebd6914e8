// Stand-in for ConnectionException of the vSphere SDK samples (not served by any registry): a
// failure to open or use a session with a vSphere server.
package com.vmware.connection;

public class ConnectionException extends RuntimeException
{
  public ConnectionException(String message)
  {
    super(message);
  }
}
