/*
 * Presents a branch of a remote server's context tree as local proxies placed under a mount point,
 * tracking both the local position (mount point plus mount name) and the remote path. Child
 * proxies are built from their parent by extending its remote path with the child name. They
 * inherit the same mount point, mount name, remote root, controller and listener-management flag.
 * Visible-child changes go to the base class first and are then announced as events. The grouping,
 * alert, statistics and mapping hooks of ServerContext are empty or return fixed answers, so a
 * proxy acts as an ungrouped, never-hidden member of no group.
 */
package com.renretec.linkserver.plugin.context.distributed;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.ContextVisitor;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.protocol.AggreGateDeviceController;
import com.renretec.aggregate.common.protocol.ProxyContext;
import com.renretec.aggregate.common.server.GroupContext;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.ServerContextManager;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

/**
 * Extension of the standard ProxyContext for a remote branch mounted under a local mount point.
 */
public class DistributedProxyContext extends ProxyContext<ServerContext, ServerContextManager> implements ServerContext<ServerContext, ServerContextManager> {
    private final Context mountPoint;
    private final String mountName;
    private final String remoteRoot;
    
    public DistributedProxyContext(Context mountPoint, String mountName, String name, String remoteRoot,
            String remotePath, AggreGateDeviceController controller) {
        super(name, controller);
        
        this.mountPoint = mountPoint;
        this.mountName = mountName;
        this.remoteRoot = remoteRoot;
        
        // The null check runs after super and the field assignments but before setRemotePath. A
        // child built from a parent whose remote path is null therefore fails here.
        if (remotePath == null){
            throw new IllegalArgumentException("Remote path not specified");
        }
        
        setRemotePath(remotePath);
    }
    
    public void accept(ContextVisitor visitor) throws ContextException {
        visitor.visit(this);
    }

    @Override
    protected DistributedProxyContext createChildContextProxy(String name){
        String remotePath = getRemotePath();
        String newRemotePath = null;
        
        // A null parent remote path leaves newRemotePath null, which the constructor rejects.
        if (remotePath != null){
            // An empty remote path marks the remote root, so a child named "users" gets the remote
            // path "users". Otherwise ContextUtils.createName joins the parent's path with the
            // name.
            if (("").equals(remotePath)){
                newRemotePath = name;
            } else {
                newRemotePath = ContextUtils.createName(remotePath, name);
            }
        }

        DistributedProxyContext proxy =
                new DistributedProxyContext(mountPoint, mountName, name, remoteRoot, newRemotePath, getController());

        // The child copies the parent's listener-management flag so the whole mounted branch
        // handles remote listeners the same way.
        proxy.setNotManageRemoteListeners(isNotManageRemoteListeners());
        
        return proxy;
    }
    
    /**
     * Produces the local path followed by the remote path in parentheses, so log and error text
     * shows both sides of the mapping.
     */
    protected String getPathDescription() {
        return getPath() + " (" + getPeerPath() + ")";
    }
    
    public Context getMountPoint() {
        return mountPoint;
    }
    
    public String getMountName() {
        return (mountName);
    }
    
    /**
     * The local root is built from the mount point's path and the mount name, not from this
     * proxy's own path. Every proxy in one branch therefore returns the same value.
     */
    public String getLocalRoot() {
        String localRoot = ContextUtils.createName(mountPoint.getPath(), mountName);
        
        // A leading dot is stripped, so ".branch" becomes "branch".
        if (localRoot.startsWith(".")){
            localRoot = localRoot.substring(1);
        }
        
        return localRoot;
    }
    
    public String getRemoteRoot() {
        return remoteRoot;
    }
    
    protected String getLocalVisiblePath(String remoteFullPath) {
        return getLocalPath(remoteFullPath);
    }
    
    protected String getPeerPath() {
        return getRemotePath();
    }
    
    public boolean isDistributed() {
        return true;
    }
    
    /**
     * Builds a table in the definition's format with one string record per child visible to the
     * caller, holding that child's path. It returns an empty table when no children are visible.
     */
    public DataTable getVvisibleChildren(VariableDefinition def, CallerController caller, RequestController request)
            throws ContextException {
        DataTable res = new DataTable(def.getFormat());
        
        for (Context con : getVisibleChildren(caller)){
            res.addRecord().addString(con.getPath());
        }
        
        return res;
    }
    
    public void addVisibleChild(String localVisiblePath) {
        // The base class records the child before the event fires, so listeners see the updated
        // state.
        super.addVisibleChild(localVisiblePath);
        fireEvent("visibleChildAdded", new Object[]{localVisiblePath});
    }
    
    public void removeVisibleChild(String localVisiblePath) {
        // The base class drops the child before "visibleChildRemoved" is fired with the same path.
        super.removeVisibleChild(localVisiblePath);
        fireEvent("visibleChildRemoved", new Object[]{localVisiblePath});
    }
    
    protected void addLocalFunctionDefinitions() {
        // intentionally adds no local function definitions
    }
    
    public boolean shouldBeHidden(CallerController caller) {
        return false;
    }
    
    public boolean isMapped() {
        return false;
    }
    
    public void addedToGroup(GroupContext gc, CallerController caller) {
        
    }
    
    public void removedFromGroup(GroupContext gc, CallerController caller) {
        
    }
    
    public Set<GroupContext> getGroups() {
        return Collections.emptySet();
    }
    
    /**
     * Both flags are ignored, and the result always holds only this proxy's own path.
     */
    public Collection<String> getMembers(boolean includeSubgroups, CallerController caller) {
        return Collections.singleton(getPath());
    }
    
    public Collection<String> getMembers(boolean includeSubgroups, boolean detectNestedLoop, CallerController caller) {
        // The nested-loop flag is dropped, since a single-member result has no nesting to detect.
        return getMembers(includeSubgroups, caller);
    }
    
    public void alertActivated(Event alert, Integer type) {
    }
    
    public void alertDeactivated(Event alert) {
    }
    
    public void eventAcknowledged(Event ev, Date date, String author, String comment) throws ContextException {
    }
    
    public void createDefaultStatisticsChannels(VariableDefinition vd) {
    }
    
    /**
     * No shorter form exists, so the full description is returned.
     */
    public String getShortDescription() {
        return getDescription();
    }
    
    public void removeVariableValue(String name) {
    }
}
