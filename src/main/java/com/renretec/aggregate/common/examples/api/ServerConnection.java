/*
 * Wraps one RemoteServerController that the constructor creates and this object owns for its
 * lifetime. connect() must run before any lookup: it opens the link and then logs in, in that
 * order. get() resolves a path through the controller's context manager, using the controller's
 * caller controller. waitForRemoval() polls get() until the context vanishes or time runs out.
 */
package com.renretec.aggregate.common.examples.api;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.protocol.RemoteServer;
import com.renretec.aggregate.common.protocol.RemoteServerController;

/**
 * How a program works with a server through its client port: connect, log in, reach the
 * server's contexts by path, disconnect.
 */
public class ServerConnection
{
  public static final String DEFAULT_USERNAME = "admin";
  public static final String DEFAULT_PASSWORD = "admin";
  
  /**
   * Pause between lookups in waitForRemoval, in milliseconds; a 10000 ms timeout allows about
   * 10000 / 50 = 200 checks.
   */
  private static final long REMOVAL_CHECK_PERIOD = 50;
  
  private final RemoteServerController controller;
  
  public ServerConnection(String address, int port, String username, String password)
  {
    controller = new RemoteServerController(new RemoteServer(address, port, username, password), true);
  }
  
  /**
   * The server of this host, on its default client port, as the default administrator.
   */
  public ServerConnection()
  {
    this(RemoteServer.DEFAULT_ADDRESS, RemoteServer.DEFAULT_PORT, DEFAULT_USERNAME, DEFAULT_PASSWORD);
  }
  
  public void connect() throws Exception
  {
    controller.connect();
    // Login needs an open link, so it comes after connect().
    controller.login();
  }
  
  public void disconnect()
  {
    controller.disconnect();
  }
  
  public RemoteServerController getController()
  {
    return controller;
  }
  
  public CallerController getCallerController()
  {
    return controller.getCallerController();
  }
  
  /**
   * @return the context of this path, or null if the server has none the user may see
   */
  public Context get(String path) throws ContextException
  {
    return controller.getContextManager().get(path, getCallerController());
  }
  
  /**
   * The contexts of the connection follow the server's tree by the events it sends, which may come
   * after the reply to the call that changed the tree: this waits up to timeout ms for the context
   * of this path to be gone.
   * 
   * @return null once the context is gone, else the context still there after timeout ms
   */
  public Context waitForRemoval(String path, long timeout) throws ContextException, InterruptedException
  {
    // The deadline is fixed before the first lookup, so a timeout of 0 still does one lookup and
    // returns its result.
    long end = System.currentTimeMillis() + timeout;
    Context con = get(path);
    // A context that is already gone returns null at once, without sleeping. The sleep is never
    // shortened, so the last lookup can come up to 50 ms after the deadline.
    while (con != null && System.currentTimeMillis() < end)
    {
      Thread.sleep(REMOVAL_CHECK_PERIOD);
      con = get(path);
    }
    return con;
  }
}
