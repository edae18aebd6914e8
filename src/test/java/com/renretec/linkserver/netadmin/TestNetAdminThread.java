/*
 * Opens a loopback server socket on a free port with a backlog of 1, connects a client, and
 * accepts it. A NetAdminThread is then run on the accepted socket. Closing the client's end must
 * let the thread finish within ten seconds and leave the accepted socket closed.
 */
package com.renretec.linkserver.netadmin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * A Net Admin session that the client ends leaves no open socket on the server side.
 */
public class TestNetAdminThread
{
  @Test
  public void testSocketClosedWhenClientLeaves() throws Exception
  {
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
        Socket accepted = server.accept())
    {
      NetAdminThread thread = new NetAdminThread(null, accepted);
      thread.start();
      client.close();
      // The join is bounded, so a hung thread fails the isAlive assertion instead of blocking the
      // run.
      thread.join(10000);
      
      assertFalse(thread.isAlive());
      assertTrue(accepted.isClosed());
    }
  }
}
