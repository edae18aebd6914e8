/*
 * Maintains an outgoing SSL link to one consumer. Each pass of the outer loop opens a socket from
 * the trusted factory, completes the handshake, wraps it in a BlockingChannel and builds a fresh
 * OutgoingConsumerController, then calls runImpl repeatedly. Any exception from runImpl ends that
 * connection: the socket is closed in a finally block and the thread pauses before the next
 * attempt. The controller field always holds the latest controller and is exposed through
 * getController.
 */
package com.renretec.linkserver.plugin.context.distributed;

import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.protocol.SslHelper;
import com.renretec.aggregate.common.util.AggreGateThread;
import com.renretec.aggregate.common.util.BlockingChannel;
import com.renretec.aggregate.common.util.ThreadManager;
import com.renretec.linkserver.Server;

import java.io.IOException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;

import org.apache.log4j.Logger;

/**
 * Keeps a connection to one consumer alive, reconnecting every RECOVERY_PERIOD ms after any
 * failure until interrupted.
 */
public class OutgoingConsumerThread extends AggreGateThread
{
  /**
   * Set to 30000 ms, so there is a 30-second wait between a dropped connection and the next
   * attempt.
   */
  private static final int RECOVERY_PERIOD = 30000; // ms
  
  private final Consumer consumer;
  private final int timeout;
  
  /**
   * Not cleared when a connection fails, so getController may return the controller of a link that
   * has already closed.
   */
  private OutgoingConsumerController controller;
  
  public OutgoingConsumerThread(ThreadManager threadManager, Consumer consumer, int timeout) throws IOException
  {
    super(threadManager);
    
    this.consumer = consumer;
    this.timeout = timeout;
    
    setName("OutConsumerThread/" + getOriginalName());
  }
  
  @Override
  public void run()
  {
    try
    {
      Logger.getLogger("ag.context.distributed").debug("New outgoing consumer thread started");
      
      // Declared before the loop so the finally block can reach it and close it.
      SSLSocket socket = null;
      
      do
      {
        try
        {
          SocketFactory socketFactory = SslHelper.getTrustedSocketFactory();
          socket = (SSLSocket)socketFactory.createSocket(consumer.getAddress(), consumer.getPort());
          // A read that blocks longer than timeout ms throws SocketTimeoutException, which is an
          // IOException, so a silent consumer leads to a reconnect; a timeout of 0 lets reads
          // block with no limit.
          socket.setSoTimeout(timeout);
          // A failed handshake goes to the outer catch, but the socket is still closed and the
          // pause still follows.
          socket.startHandshake();
          socket.setKeepAlive(true);
          
          Logger.getLogger("ag.context.distributed").debug("SSL handshake complete");
          
          BlockingChannel dataChannel = new BlockingChannel(socket);
          
          controller = new OutgoingConsumerController(consumer, socket.getInetAddress().getHostAddress(), 
              dataChannel, (ContextManager) Server.getContextManager(), Server.getClientThreadsPool(), Server.getFormatCache());
          
          // Runs the controller until an error breaks out, which leads to a reconnect after the
          // pause.
          do
          {
            try
            {
              controller.runImpl();
            } 
            catch (IOException ex)
            {
              // The full stack trace is logged only at debug level, and a one-line summary at
              // info.
              String msg = "I/O error while communicating with remote server";
              Logger.getLogger("ag.context.distributed").debug(msg, ex);
              Logger.getLogger("ag.context.distributed").info(msg + ": " + ex);
              
              break;
            } 
            catch (DisconnectionException ex)
            {
              Logger.getLogger("ag.context.distributed").info("Remote server disconnected: " + ex.getMessage());
              break;
            } 
            catch (Exception ex)
            {
              Logger.getLogger("ag.context.distributed").warn("Error in remote server controller", ex);
              break;
            }
          }
          while (!isInterrupted());
        } 
        catch (Exception ex)
        {
          // Catches failures in socket creation, handshake or controller construction; the loop
          // still goes on to the pause and retries.
          Logger.getLogger("ag.context.distributed").warn("Restarting outgoing consumer thread because of error: " + ex.getMessage(), ex);
        }
        finally
        {
          if (socket != null)
          {
            try
            {
              socket.close();
            }
            catch (IOException ex)
            {
              Logger.getLogger("ag.context.distributed").debug("Error closing consumer socket", ex);
            }
          }
        }
        
        try
        {
          // Also runs after a clean interrupt exit; an interrupt here restores the flag so the
          // outer loop ends.
          sleep(RECOVERY_PERIOD);
        } 
        catch (InterruptedException ex)
        {
          interrupt();
        }
      }
      while (!isInterrupted());
      
      // Reached only once the interrupted flag is set.
      Logger.getLogger("ag.context.distributed").info("Exiting outgoing consumer thread");
    } finally
    {
      // Only the last controller is shut down; earlier ones are replaced on each reconnect.
      if (controller != null) controller.shutdown();
      
      // The thread's own shutdown runs last, after the controller has been shut down.
      shutdown();
    }
  }
  
  public OutgoingConsumerController getController()
  {
    return controller;
  }
}
