/*
 * Serves one SSL connection opened to this server by a provider. After the handshake it builds a
 * RemoteServer with no address and the given command timeout, and wraps the existing channel in an
 * IncomingProviderController. The controller then connects and logs in. The thread polls every
 * CHECK_PERIOD milliseconds until it is interrupted or the controller is disconnected or logged
 * out. Finally the controller is disconnected and the socket closed, with any error logged, and
 * the thread is shut down.
 */
package com.renretec.linkserver.plugin.context.distributed;

import com.renretec.aggregate.common.protocol.RemoteServer;
import com.renretec.aggregate.common.util.AggreGateThread;
import com.renretec.aggregate.common.util.BlockingChannel;
import com.renretec.aggregate.common.util.ThreadManager;

import java.util.List;

import javax.net.ssl.SSLSocket;

import org.apache.log4j.Logger;

public class IncomingProviderThread extends AggreGateThread
{
  /**
   * Polling interval, in milliseconds, for the connection state check.
   */
  private static final int CHECK_PERIOD = 100;
  
  private final SSLSocket socket;
  private final long commandTimeout;
  private final List<Provider> incomingProviders;
  
  private IncomingProviderController controller;
  
  public IncomingProviderThread(List<Provider> incomingProviders, ThreadManager threadManager, SSLSocket socket, long commandTimeout)
  {
    super(threadManager);
    
    this.incomingProviders = incomingProviders;
    this.socket = socket;
    this.commandTimeout = commandTimeout;
    
    setName("IncomingProviderThread/" + socket.getInetAddress().getHostAddress() + "/" + getOriginalName());
  }
  
  @Override
  public void run()
  {
    Logger.getLogger("ag.context.distributed").debug("New incoming provider thread started");
    
    try
    {
      socket.startHandshake();
      socket.setKeepAlive(true);
      
      BlockingChannel dataChannel = new BlockingChannel(socket);
      
      RemoteServer server = new RemoteServer();
      // No address is set because the connection already exists on the accepted socket; the
      // controller's checkAndConnect opens nothing.
      server.setAddress(null);
      server.setCommandTimeout(commandTimeout);
      
      // The thread manager and provider list let login resolve the provider by name and interrupt
      // other threads already connected to the same provider.
      controller = new IncomingProviderController(getThreadManager(), incomingProviders, server, dataChannel);
      controller.connect();
      controller.login();
      
      while (!Thread.currentThread().isInterrupted() && controller.isConnected() && controller.isLoggedIn())
      {
        // An interrupt during sleep throws InterruptedException, which is caught below and ends
        // the thread.
        Thread.currentThread().sleep(CHECK_PERIOD);
      }
      
      Logger.getLogger("ag.context.distributed").debug("Exiting incoming provider thread");
    } 
    catch (Exception ex)
    {
      Logger.getLogger("ag.context.distributed").info("Interrupting incoming provider thread: " + ex.getMessage(), ex);
    } 
    finally
    {
      try
      {
        if (controller != null) controller.disconnect();
        // The socket is closed as well as the controller being disconnected; both steps sit in one
        // try, so a failed disconnect skips the close.
        if (socket != null && socket.isConnected()) socket.close();
      } 
      catch (Exception ex)
      {
        Logger.getLogger("ag.context.distributed").warn("Error terminating connection to incoming provider", ex);
      }
      
      shutdown();
    }
  }
  
  public IncomingProviderController getController()
  {
    return controller;
  }
}
