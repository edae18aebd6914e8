/*
 * Checks that a client-side proxy of a server user context fires its info-changed event without
 * holding a lock that another proxy user needs. A full server is set up on a free client port, and
 * a remote controller connects and logs in as the owner. The proxy's description is then spoiled
 * and the proxy reinitialized, so the next read must fetch the info again. Inside the listener, a
 * second thread reinitializes the same proxy and is given five seconds to finish. The assertions
 * rely on that listener having run by the time getDescription returns.
 */
package com.renretec.aggregate.common.protocol;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.linkserver.config.DefaultServerConfig;
import com.renretec.linkserver.tests.ServerTestCase;

import java.net.ServerSocket;

/**
 * A proxy of a server context fires its info-changed event, when it reads the server's info, with
 * no lock held: a listener that waits for another thread using the proxy (the client's tree waits
 * for the event thread) does not hang.
 */
public class TestProxyContextInfo extends ServerTestCase
{
  private int clientPort;
  
  private RemoteServerController client;
  
  public TestProxyContextInfo()
  {
    super(SetupType.FULL);
  }
  
  @Override
  protected void patchConfig(DefaultServerConfig config)
  {
    // Port 0 lets the system pick a free port; try-with-resources closes the socket again so the
    // server can bind that number itself.
    try (ServerSocket socket = new ServerSocket(0))
    {
      clientPort = socket.getLocalPort();
    }
    catch (Exception ex)
    {
      throw new IllegalStateException(ex);
    }
    config.setClientPort(clientPort);
    config.setNonSecureClientCommunicationEnabled(false);
  }
  
  @Override
  protected void tearDown() throws Exception
  {
    // The client is null when the test failed before building it; it is disconnected ahead of the
    // base class's teardown.
    if (client != null)
    {
      client.disconnect();
    }
    super.tearDown();
  }
  
  public void testInfoChangedFiredWithNoLockHeld() throws Exception
  {
    client = new RemoteServerController(new RemoteServer("localhost", clientPort, DEFAULT_OWNER, DEFAULT_OWNER), true);
    client.connect();
    client.login();
    
    final ProxyContext proxy = client.getContextManager().get(ContextUtils.userContextPath(DEFAULT_OWNER));
    String description = proxy.getDescription();
    assertNotNull(description);
    // "stale" only changes the local copy; after reinitialize the later equality shows the
    // server's value replaced it.
    proxy.setDescription("stale");
    proxy.reinitialize();
    
    // A one-element array, because the anonymous listener cannot assign a local; the listener
    // writes it and the test thread reads it.
    final boolean[] otherThreadDone = new boolean[1];
    proxy.addEventListener(ProxyContext.E_INFO_CHANGED, new DefaultContextEventListener()
    {
      @Override
      public void handle(Event event) throws EventHandlingException
      {
        // as the client's tree waits for the event thread, which may be reading the proxy
        Thread other = new Thread(new Runnable()
        {
          public void run()
          {
            proxy.reinitialize();
          }
        });
        other.start();
        try
        {
          // If the other thread blocks on a lock held while the event fires, this join returns
          // after 5000 ms with the thread still alive.
          other.join(5000);
        }
        catch (InterruptedException ex)
        {
          throw new EventHandlingException(ex);
        }
        // True only if the other thread finished within the timeout, which is what the second
        // assertion checks.
        otherThreadDone[0] = !other.isAlive();
      }
    });
    
    assertEquals(description, proxy.getDescription());
    assertTrue("the info-changed event was fired holding the proxy's lock", otherThreadDone[0]);
  }
}
