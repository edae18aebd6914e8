/*
 * Serves one accepted SSL consumer connection. It completes the handshake, wraps the socket in a
 * BlockingChannel and runs an IncomingConsumerController built with the server-wide context
 * manager, client thread pool and format cache. controller.run is called again until it returns
 * false or the thread is interrupted. The finally block always releases the connection, through
 * the controller or by closing the socket, and then shuts the thread down.
 */
package com.renretec.linkserver.plugin.context.distributed;

import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.util.AggreGateThread;
import com.renretec.aggregate.common.util.BlockingChannel;
import com.renretec.aggregate.common.util.ThreadManager;
import com.renretec.linkserver.Server;

import javax.net.ssl.SSLSocket;

import org.apache.log4j.Logger;

public class IncomingConsumerThread extends AggreGateThread
{
  private final SSLSocket socket;
  private IncomingConsumerController controller;
  
  public IncomingConsumerThread(ThreadManager threadManager, SSLSocket socket)
  {
    super(threadManager);
    
    // The thread name includes the original name, so that each connection thread can be told
    // apart.
    setName("InConsumerThread/" + getOriginalName());
    
    this.socket = socket;
  }
  
  @Override
  public void run()
  {
    Logger.getLogger("ag.context.distributed").debug("New incoming consumer thread started");
    
    try
    {
      socket.startHandshake();
      socket.setKeepAlive(true);
      Logger.getLogger("ag.context.distributed").debug("SSL handshake complete");
      
      BlockingChannel dataChannel = new BlockingChannel(socket);
      
      // The client address recorded by the controller is the remote peer's IP address.
      controller = new IncomingConsumerController(socket.getInetAddress().getHostAddress(), 
          dataChannel, (ContextManager) Server.getContextManager(), Server.getClientThreadsPool(), Server.getFormatCache());
      
      // Each controller.run call handles one unit of work; the empty body only repeats it.
      while (controller.run() && !isInterrupted())
      {
      }
      
      Logger.getLogger("ag.context.distributed").debug("Exiting consumer thread");
    } catch (Exception ex)
    {
      // Any failure, including a handshake error, ends this connection's thread after being
      // logged.
      Logger.getLogger("ag.context.distributed").info("Interrupting consumer thread: ", ex);
    } finally
    {
      // Clearing the interrupted status before shutting down
      Thread.interrupted();
      
      // Controller is null if the handshake or setup failed, so only the socket needs closing.
      if (controller != null) controller.shutdown();
      else
      {
        try
        {
          socket.close();
        } catch (Exception ignored)
        {
        }
      }
      
      // The thread is shut down only after the connection has been released.
      shutdown();
    }
  }
  
  public IncomingConsumerController getController()
  {
    return controller;
  }
}
