/*
 * Checks that shutdown() alone ends an SslSocketServerThread's accept loop while it waits for a
 * client, with no stop or restart step before it.
 */
package com.renretec.linkserver.util;

import static org.junit.Assert.assertFalse;

import com.renretec.aggregate.common.util.AggreGateThread;

import javax.net.ssl.SSLSocket;

import org.apache.log4j.Logger;
import org.junit.Test;

public class TestSslSocketServerThread
{
  @Test
  public void testShutdownAloneEndsTheAcceptLoop() throws Exception
  {
    // No client ever connects, so the connection thread is never used; a plain Thread just
    // satisfies the factory method.
    SslSocketServerThread<AggreGateThread> server = new SslSocketServerThread<AggreGateThread>(0, Logger.getLogger(TestSslSocketServerThread.class), "test")
    {
      @Override
      protected Thread createConnectionThread(SSLSocket socket)
      {
        return new Thread();
      }
    };
    // As a daemon, the thread cannot keep the JVM alive if the loop does not end and the assertion
    // fails.
    server.setDaemon(true);
    // The socket is bound before start(), so the loop has a socket to accept on as soon as it
    // runs.
    server.bind();
    server.start();
    Thread.sleep(300); // lets it block in accept()
    
    // the server is neither stopping nor restarting
    server.shutdown();
    // The join waits at most 5 seconds; if the thread is still alive after that, the shutdown did
    // not end the loop.
    server.join(5000);
    
    assertFalse("The accept loop still runs after shutdown", server.isAlive());
  }
}
