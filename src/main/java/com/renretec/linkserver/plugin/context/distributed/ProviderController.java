/*
 * Ties a Provider to a remote server connection by attaching distributed contexts to the local
 * context tree while the connection is logged in. loginImpl attaches a primary context under the
 * mount context, then one context per configured mount point, recording each in mounts.
 * disconnectImpl detaches what primaryMount and mounts record, and getProxyContexts looks a path
 * up through those same contexts. Those fields and provider are the state the three methods share,
 * so login must run before the other two find anything.
 */
package com.renretec.linkserver.plugin.context.distributed;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.protocol.ProxyContext;
import com.renretec.aggregate.common.protocol.RemoteServer;
import com.renretec.aggregate.common.protocol.RemoteServerController;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.event.EventHelper;

import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;

public abstract class ProviderController extends RemoteServerController
{

  /**
   * Settings source, set by the two-argument constructor or setProvider; when it is null,
   * disconnectImpl skips all detaching.
   */
  private Provider provider;

  /**
   * Context added under mount by loginImpl and named after the provider; null until login.
   */
  private DistributedServerContext primaryMount;

  /**
   * Per-mount-point contexts in the order loginImpl attached them, which is also the order
   * getProxyContexts queries them.
   */
  private final List<DistributedServerContext> mounts = new LinkedList<DistributedServerContext>();
  
  public ProviderController(RemoteServer device)
  {
    super(device, true, false, Log.COMMANDS_DISTRIBUTED);
    setResetTimeoutsOnData(true);
  }

  public ProviderController(Provider provider, RemoteServer device)
  {
    this(device);
    this.provider = provider;
  }

  @Override
  protected boolean loginImpl() throws ContextException
  {
    // Base login runs first; its result is ignored, so the mounting below goes ahead either way.
    super.loginImpl();

    ServerContext primaryMountPoint = Server.getContextManager().get("mount", Server.getCallerController()); // NOI18N
    // The primary context takes the provider name twice and empty paths, while the mount point
    // contexts below take the mount name and its remote path.
    primaryMount = new DistributedServerContext(null, primaryMountPoint, provider.getName(), provider.getName(), "", "", this);

    Context existing = primaryMountPoint.getChild(primaryMount.getName(), Server.getCallerController());
    // A same-named distributed child, left by an earlier session, is replaced; a non-distributed
    // child of that name is not removed before addChild.
    if (existing != null && existing.isDistributed())
    {
      primaryMountPoint.removeChild(primaryMount.getName());
    }
    
    primaryMountPoint.addChild(primaryMount);

    for (MountPoint mountPoint : provider.getMountPoints())
    {
      // Each local path is resolved with the caller's controller; null means the context is absent
      // or cannot be reached.
      ServerContext mountPointContext = Server.getContextManager().get(mountPoint.getLocalPath(),
          Server.getCallerController());

      if (mountPointContext == null)
      {
        EventHelper.fireInfoEvent("administration", EventLevel.ERROR, MessageFormat.format(
            Lres.get().getString("mountPointNotAvail"), provider.getName()) + mountPoint.getLocalPath());
        // Stops at the first missing path: mounts attached before it stay attached and listed in
        // mounts, and primaryMount stays in place.
        return false;
      }

     
      DistributedServerContext mount = new DistributedServerContext(primaryMount, mountPointContext, mountPoint.getName(), mountPoint.getName(),
              mountPoint.getRemotePath(), mountPoint.getRemotePath(), this);

      Context existingMount = mountPointContext.getChild(mount.getName(), Server.getCallerController());
      // A stale distributed mount is removed from both the child and the visible-child lists,
      // matching the two additions below.
      if (existingMount != null && existingMount.isDistributed())
      {
        mountPointContext.removeChild(mount.getName());
        mountPointContext.removeVisibleChild(mount.getPath());
      }

      mountPointContext.addChild(mount);
      mountPointContext.addVisibleChild(mount.getPath());
      // Recorded so that disconnectImpl and getProxyContexts can reach it later.
      mounts.add(mount);

      EventHelper.fireInfoEvent("administration", EventLevel.INFO, MessageFormat.format(
          Lres.get().getString("connectedRemoteProvider"), mount.getRemoteRoot()) + mountPointContext.getPath());
    }

    return true;
  }

  @Override
  protected void disconnectImpl()
  {
    // Without a provider this controller mounted nothing, so only the base disconnect runs.
    if (provider != null)
    {
      if (primaryMount != null)
      {
        primaryMount.getParent().removeChild(primaryMount.getName());
      }
      
      for (DistributedServerContext mount : mounts)
      {       
        // Detaches through the parent each mount was added to and also drops it from the visible
        // list, since loginImpl added it to both.
        mount.getParent().removeChild(mount.getName());
        ((ServerContext)mount.getParent()).removeVisibleChild(mount.getPath());

        EventHelper.fireInfoEvent("administration", EventLevel.INFO, MessageFormat.format(
            Lres.get().getString("disconnectedRemoteProvider"), mount.getRemoteRoot()) + mount.getParent().getPath());
      }
    }
    
    // Base disconnect runs last, after the local contexts are detached.
    super.disconnectImpl();
  }

  /**
   * Maps one path into every attached context's proxy manager: each context converts it with
   * getLocalPath, and its context manager looks the result up. Results come primary first, then
   * mounts in attach order. Contexts without a manager and lookups that return null are skipped,
   * so the list is empty before login.
   */
  protected List<ProxyContext> getProxyContexts(String path)
  {
    List<ProxyContext> res = new LinkedList<ProxyContext>();

    if (primaryMount != null && primaryMount.getContextManager() != null)
    {
      ContextManager<ProxyContext> pcm = primaryMount.getContextManager();
      ProxyContext proxy = pcm.get(primaryMount.getLocalPath(path), Server.getCallerController());
      if (proxy != null)
      {
        res.add(proxy);
      }
    }
    
    for (DistributedServerContext mount : mounts)
    {
      if (mount != null && mount.getContextManager() != null)
      {
        ContextManager<ProxyContext> mcm = mount.getContextManager();
        ProxyContext proxy = mcm.get(mount.getLocalPath(path), Server.getCallerController());
        if (proxy != null)
        {
          res.add(proxy);
        }
      }
    }

    return res;
  }
  
  protected Provider getProvider()
  {
    return provider;
  }

  protected void setProvider(Provider provider)
  {
    this.provider = provider;
  }
}
