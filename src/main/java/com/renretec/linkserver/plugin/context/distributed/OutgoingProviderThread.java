package com.renretec.linkserver.plugin.context.distributed;

import com.renretec.aggregate.common.protocol.RemoteServer;
import com.renretec.aggregate.common.util.AggreGateThread;
import com.renretec.aggregate.common.util.ThreadManager;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Establishes a connection to the provider and makes the following actions: 1) connects, retrying the connection in case of
 * failure; 2) logs in using the provider's credentials; 3) keeps the connection while the controller stays connected and logged in.
 */
public class OutgoingProviderThread extends AggreGateThread
{
  /**
   * Pause between reconnect attempts: 30000 ms, so a provider that is down is retried twice a
   * minute.
   */
  private static final long RECOVERY_PERIOD = 30000; // ms
  /**
   * Poll interval in ms for checking connection and login state.
   */
  private static final int CHECK_PERIOD = 100;
  
  private final Provider provider;
  private final long commandTimeout;
  
  private OutgoingProviderController controller;
  
  public OutgoingProviderThread(ThreadManager threadManager, Provider provider, long commandTimeout) throws IOException
  {
    super(threadManager);
    
    this.provider = provider;
    this.commandTimeout = commandTimeout;
    
    setName("OutgoingProviderThread/" + provider.toString());
  }
  
  @Override
  public void run()
  {

    try
    {
      Logger.getLogger("ag.context.distributed").debug("New outgoing provider thread started");
    
      do
      {
        try
        {
          // Describing the provider's remote server
          RemoteServer server = new RemoteServer(provider.getAddress(), provider.getPort(), provider.getUsername(), provider.getPassword());
          server.setCommandTimeout(commandTimeout);
          
          // Creating controller and establishing connection  
          controller = new OutgoingProviderController(provider, server);
          controller.connect();
          
          // Logging in
          controller.login();
          
          // Checking the controller regularly to detect possible termination (disconnection from the provider)
          while (!Thread.currentThread().isInterrupted() && controller.isConnected() && controller.isLoggedIn())
          {
            try
            {
              Thread.currentThread().sleep(CHECK_PERIOD);
            } 
            catch (InterruptedException e)
            {
              // Restores the interrupt flag so the loop condition sees it and the thread exits.
              Thread.currentThread().interrupt();
            }
          }
        } 
        catch (Exception ex)
        {
          Logger.getLogger("ag.context.distributed").info("Error in outgoing provider thread: " + ex.getMessage(), ex);
        }
        
        try
        {
          // Disconnects after every attempt, whether it failed or ended normally, before the
          // pause.
          if (controller != null) controller.disconnect();
        } catch (Exception ex)
        {
          Logger.getLogger("ag.context.distributed").warn("Error terminating connection to outgoing provider", ex);
        }
        
        try
        {
          // If we got here, it means that the connection has failed, so we need to wait and retry.
          Thread.currentThread().sleep(RECOVERY_PERIOD);
        } 
        catch (InterruptedException e)
        {
          Thread.currentThread().interrupt();
        }
        
      }
      while (!Thread.currentThread().isInterrupted());
      
      Logger.getLogger("ag.context.distributed").info("Exiting outgoing provider thread");
  
    } finally
    {
      shutdown();
    }

  }
  
  public OutgoingProviderController getController()
  {
    return controller;
  }
}
