// Stand-in for ConnectionT, a class of a forked build of the Ganymed SSH-2 client (the fork is not
// served by any registry): the served ch.ethz.ssh2.Connection plus a read timeout on its socket.
package ch.ethz.ssh2;

import ch.ethz.ssh2.transport.ClientTransportManager;

import java.io.IOException;
import java.lang.reflect.Field;

public class ConnectionT extends Connection
{
  public ConnectionT(String hostname, int port)
  {
    super(hostname, port);
  }
  
  /**
   * Sets the read timeout (milliseconds) of the connected socket; call it after connect().
   */
  public synchronized void setSoTimeout(int timeout) throws IOException
  {
    ClientTransportManager tm;
    try
    {
      Field field = Connection.class.getDeclaredField("tm");
      field.setAccessible(true);
      tm = (ClientTransportManager) field.get(this);
    }
    catch (ReflectiveOperationException ex)
    {
      throw new IOException("Cannot reach the connection's transport: " + ex.getMessage(), ex);
    }
    if (tm == null)
    {
      throw new IllegalStateException("Connection is not established");
    }
    tm.setSoTimeout(timeout);
  }
}
