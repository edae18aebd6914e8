/*
 * Proxy for a server context that lives on a remote peer and is mounted locally under a mount
 * point and mount name. Child proxies made by createChildContextProxy carry the same primary
 * mount, mount point, mount name, remote root and controller, and extend the remote path by the
 * child name. Group membership, alert tracking and hiding decisions go to a ServerContextDelegate
 * held by each proxy. Events are rewritten before the superclass fires them: child paths are
 * mapped to local paths, and info events get mount and root fields.
 */
package com.renretec.linkserver.plugin.context.distributed;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.event.FireEventRequestController;
import com.renretec.aggregate.common.protocol.AbstractAggreGateDeviceController;
import com.renretec.aggregate.common.protocol.ProxyContext;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.GroupContext;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.linkserver.context.ServerContextDelegate;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

public class DistributedServerContext<C extends ServerContext> extends ProxyContext<C, ServerContextManager> implements ServerContext<C, ServerContextManager>
{
  /**
   * Observer permissions, shared by every instance and applied in setupPermissions.
   */
  private static Permissions DEFAULT_PERMISSIONS = ServerPermissionChecker.getObserverPermissions();
  
  private final Context primaryMount;
  private final Context mountPoint;
  private final String mountName;
  private final String remoteRoot;
  private final ServerContextDelegate delegate;
  
  public DistributedServerContext(Context primaryMount, Context mountPoint, String mountName, String name, String remoteRoot, String remotePath, 
      AbstractAggreGateDeviceController controller)
  {
    super(name, controller);
    
    this.primaryMount = primaryMount;
    this.mountPoint = mountPoint;
    this.mountName = mountName;
    this.remoteRoot = remoteRoot;
    
    // Each proxy gets its own delegate, which keeps the group and alert state used by the
    // membership, alert and hiding methods below.
    delegate = new ServerContextDelegate(this);
    
    // A null remote path is rejected. createChildContextProxy passes null when its own remote path
    // is null, so in that case creating the child throws IllegalArgumentException.
    if (remotePath == null) {
      throw new IllegalArgumentException("Remote path not specified");
    }
    
    setRemotePath(remotePath);
  }
  
  @Override
  public void setupPermissions()
  {
    super.setupPermissions();
    
    // This is set after the superclass setup, so the default permissions are the last value set
    // here.
    setPermissions(DEFAULT_PERMISSIONS);
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    // Permission checks are turned on only after the superclass has finished setting up this
    // context.
    setPermissionCheckingEnabled(true);
  }
  
  @Override
  protected DistributedServerContext createChildContextProxy(String name)
  {
    String remotePath = getRemotePath();
    // An empty parent path yields just the child name, which avoids the leading separator that
    // joining an empty element can produce (getLocalRoot strips that dot). For example, "" and
    // "dev1" give "dev1"; a non-empty path is joined with the name by ContextUtils.createName.
    String newRemotePath =  remotePath != null ? 
        ("".equals(remotePath) ? name : ContextUtils.createName(new String[]{remotePath, name})) : null;
    
    DistributedServerContext proxy = new DistributedServerContext(primaryMount, mountPoint, mountName, name, remoteRoot, newRemotePath, getController());
    // The child copies the parent's remote-listener management flag, so a whole proxied subtree
    // follows the same setting.
    proxy.setNotManageRemoteListeners(isNotManageRemoteListeners());
    return proxy;
  }
  
  protected String convertRemoteDescription(String remoteDescription)
  {
    // The mount name is appended, so "Device" mounted as "east" is shown as "Device - east".
    return remoteDescription + " - " + mountName;
  }
  
  protected String getPathDescription()
  {
    // Local path followed by the remote path in parentheses, for use in messages.
    return getPath() + " (" + getPeerPath() + ")";
  }
  
  public Context getMountPoint()
  {
    return mountPoint;
  }
  
  public String getMountName()
  {
    return mountName;
  }
  
  public String getLocalRoot()
  {
    // When the mount point is the root, its empty path can make the joined name start with ".",
    // which is removed so the result is a plain relative name.
    String localRoot = ContextUtils.createName(new String[]{mountPoint.getPath(), mountName});
    if (localRoot.startsWith("."))
    {
      localRoot = localRoot.substring(1);
    }
    return localRoot;
  }
  
  public String getRemoteRoot()
  {
    return remoteRoot;
  }
  
  public String getRemotePrimaryRoot()
  {
    // Null when the proxy was built without a primary mount.
    return primaryMount != null ? primaryMount.getPath() : null;
  }
  
  protected String getLocalVisiblePath(String remoteFullPath)
  {
    // Returns the superclass's local path mapping. fireEvent drops visible-child events when this
    // returns null.
    return getLocalPath(remoteFullPath);
  }
  
  protected String getPeerPath()
  {
    return getRemotePath();
  }
  
  @Override
  public boolean isDistributed()
  {
    return true;
  }

  /**
   * Builds a one-column table in the definition's format, with one record holding the path of each
   * child that is visible to the caller.
   */
  public DataTable getVvisibleChildren(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    DataTable res = new DataTable(def.getFormat());
    
    for (Context con : getVisibleChildren(caller))
    {
      res.addRecord().addString(con.getPath());
    }
    
    return res;
  }

  public DataTable getVgroupMembership(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    // The delegate's local rows come first. Each row of the remote value is then copied after them
    // with its location field set to 1, so the result has local plus remote rows.
    DataTable res = delegate.getGroupMembershipTable();
    
    DataTable remote = getVariableImpl(def, caller, request);
    for (DataRecord remoteRec : remote)
    {
      DataRecord newRec = res.addRecord();
      DataTableReplication.copyRecord(remoteRec, newRec);
      newRec.setValue("location", 1);
    }
    
    return res;
  }

  public DataTable getVactiveAlerts(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    // Same merge as for group membership: local alert rows from the delegate, followed by copies
    // of the remote rows with location set to 1.
    DataTable res = delegate.getActiveAlertsTable();
    
    DataTable remote = getVariableImpl(def, caller, request);
    for (DataRecord remoteRec : remote)
    {
      DataRecord newRec = res.addRecord();
      DataTableReplication.copyRecord(remoteRec, newRec);
      newRec.setValue("location", 1);
    }
    
    return res;
  }
  
  public void removeVariableValue(String name)
  {
  }
  
  protected void addLocalFunctionDefinitions()
  {
  }
  
  @Override  
  protected Event fireEvent(EventDefinition ed, DataTable data, int level, Long id, Date creationtime, Integer listener, 
      CallerController caller, FireEventRequestController request, Permissions permissions)
  {
    // Remote child paths are translated to local ones. If there is no local equivalent, the event
    // is not fired and null is returned.
    if (ed.getName().equals("visibleChildAdded"))
    {
      String converted = getLocalVisiblePath(data.rec().getString("path"));
      if (converted == null) return null;
      data.rec().setValue("path", converted);
    }
    
    if (ed.getName().equals("visibleChildRemoved"))
    {
      String converted = getLocalVisiblePath(data.rec().getString("path"));
      if (converted == null) return null;
      data.rec().setValue("path", converted);
    }
    
    // Info change events are filled with this mount's local root, remote root, remote path and
    // primary root before firing.
    if (ed.getName().equals("infoChanged"))
    {
      data.rec().setValue("localRoot", getLocalRoot());
      data.rec().setValue("remoteRoot", getRemoteRoot());
      data.rec().setValue("remotePath", getRemotePath());
      data.rec().setValue("remotePrimaryRoot", getRemotePrimaryRoot());
    }
    
    return super.fireEvent(ed, data, level, id, creationtime, listener, caller, request, permissions);
  }
  
  public Collection<String> getMembers(boolean includeSubgroups, CallerController caller)
  {
    // Members are only this context's own path, whatever includeSubgroups is.
    return Collections.singleton(getPath());
  }
  
  public Collection<String> getMembers(boolean includeSubgroups, boolean detectNestedLoop, CallerController caller)
  {
    // detectNestedLoop has no effect here; the call goes to the two-argument overload.
    return getMembers(includeSubgroups, caller);
  }
  
  public boolean shouldBeHidden(CallerController caller)
  {
    return delegate.shouldBeHidden(caller);
  }

  public boolean isMapped()
  {
    // Always reports that the context is not mapped.
    return false;
  }

  public void addedToGroup(GroupContext groupContext, CallerController caller)
  {
    delegate.addedToGroup(groupContext, caller);
  }

  public void removedFromGroup(GroupContext groupContext, CallerController caller)
  {
    delegate.removedFromGroup(groupContext, caller);
  }

  public Set<GroupContext> getGroups()
  {
    return delegate.getGroups();
  }

  public void alertActivated(Event alert, Integer type)
  {
    delegate.alertActivated(alert, type);
  }

  public void alertDeactivated(Event alert)
  {
    delegate.alertDeactivated(alert);
  }
  
  public void createDefaultStatisticsChannels(VariableDefinition vd)
  {
  }
  
  public void eventAcknowledged(Event ev, Date date, String author, String comment) throws ContextException
  {
  }

  @Override
  public int compareTo(Context o)
  {
    return 0;
  }

  public String getShortDescription()
  {
    // The short description is the full description.
    return getDescription();
  }
}
