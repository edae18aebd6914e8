package com.renretec.linkserver.plugin.context.distributed;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.RemoteDeviceErrorException;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.protocol.RemoteServer;
import com.renretec.aggregate.common.util.BlockingChannel;
import com.renretec.aggregate.common.util.ThreadManager;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.event.EventHelper;

import java.io.IOException;
import java.util.List;

/**
 * Provider controller for a connection the remote provider opened; the channel already exists, so
 * connecting is skipped and the provider is identified at login.
 */
public class IncomingProviderController extends ProviderController
{
  private final List<Provider> incomingProviders;
  private final ThreadManager<IncomingProviderThread> threadManager;
  
  public IncomingProviderController(ThreadManager<IncomingProviderThread> threadManager, List<Provider> incomingProviders,
      RemoteServer server, BlockingChannel channel)
  {
    super(server);
    
    this.threadManager = threadManager;
    this.incomingProviders = incomingProviders;
    
    setDataChannel(channel);
  }
  
  /**
   * We do nothing here because connection already exists.
   */
  protected void checkAndConnect() throws DisconnectionException, IOException, InterruptedException, RemoteDeviceErrorException, ContextException
  {
  }
  
  @Override
  protected boolean loginImpl() throws ContextException
  {
    // If we don't know the provider yet
    if (getProvider() == null)
    {
      // Executing peerInfo function to get provider name
      DataTable peerInfo = callRemoteFunction("", "peerInfo", 
          DistributedContextPlugin.FOFT_PEER_INFO, new DataTable());
      
      // Retrieving provider name
      String providerName = peerInfo.rec().getString("name");
      
      // Closing threads that are already connected to the same provider
      for (IncomingProviderThread providerThread : threadManager)
      {
        // Controllers still set up may have no controller or provider yet, so both are checked for
        // null.
        IncomingProviderController providerController = providerThread.getController();
        
        if (providerController != null && providerController.getProvider() != null &&
            Util.equals(providerName, providerController.getProvider().getName()))
        {
          // Only one connection per provider name is kept; older ones are interrupted in favour of
          // this new one.
          threadManager.interruptThread(providerThread);
        }
      }
      
      // Looking for this provider in the list of available incoming providers 
      for (Provider cur : incomingProviders)
      {
        // If the name of the provider matches some available incoming provider
        if (cur.getName().equals(providerName))
        {
          // Using such provider
          setProvider(cur);
          // The first registered provider with a matching name wins.
          break;
        }
      }
      
      // If no such provider registered
      if (getProvider() == null)
      {
        // Firing administration event
        EventHelper.fireInfoEvent("administration", EventLevel.ERROR, 
            Lres.get().getString("providerNotFound") + providerName);
        
        // Login fails - provider not known
        return false;
      }
    }
    
    // Getting device controller (Server) from base class, and injecting login credentials from the Provider object
    getDevice().setUsername(getProvider().getUsername());
    getDevice().setPassword(getProvider().getPassword());
    
    // Calling login() of base class
    return super.loginImpl();
  }
}
