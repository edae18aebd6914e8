/*
 * Adds actions that are propagated and children that are mapped to an installable context. Each
 * propagated action is registered as a normal action and also recorded in its own list, and the
 * propagatedActions variable shows that list filtered by the caller's permissions. The optional
 * user context supplies the caller used for installation.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.user.UserContext;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A context that has both installations and mappings.
 */
public abstract class MappedChildrenContext<C extends ServerContext, M extends ServerContextManager> extends InstallableContext<C, M>
{
    /**
     * Filled only by addPropagatedActionDefinition and wrapped as synchronized so concurrent
     * additions are serialized.
     */
    private final List<ServerActionDefinition> propagatedActionDefinitions = Collections.synchronizedList(new LinkedList<>());
    private final UserContext userContext;

    public MappedChildrenContext(UserContext userContext, String name, Logger installationLogger)
    {
        // Copying is disallowed, and without a user context the installation caller is null.
        super(name, false, installationLogger, userContext != null ? userContext.getCallerController() : null);
        this.userContext = userContext;
    }
    
    @Override
    public void setupMyself() throws ContextException
    {
        super.setupMyself();
        // Declared after super.setupMyself, so the validity variable is defined as well.
        addVariableDefinition(new VariableDefinition("propagatedActions", ACTION_DEF_FORMAT, true, false, Lsres.get().getString("acPropagatedActionList")));
        setDynamic(true);
    }
    
    public DataTable getVpropagatedActions(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
    {
        DataTable ans = new SimpleDataTable(def.getFormat());
        
        // One record per definition the caller passes, converted by actDefToDataRecord.
        for (ServerActionDefinition adef : getPropagatedActionDefinitions(caller))
            ans.addRecord(actDefToDataRecord(adef));

        return ans;
    }

    public List<ServerActionDefinition> getPropagatedActionDefinitions(CallerController caller)
    {
        List<ServerActionDefinition> list = new LinkedList<>();
        // Each definition is checked against its own permissions, or this context's when it has
        // none.
        for (ServerActionDefinition d : propagatedActionDefinitions)
            if (checkPermissions(d.getPermissions() != null ? d.getPermissions() : getPermissions(), caller, this, d))
                list.add(d);

        return list;
    }
    
    public List<ActionDefinition> getPropagatedActionDefinitions()
    {
        // Returns getActionDefinitions for a null caller; the propagated list is not consulted.
        return this.getActionDefinitions((CallerController) null);
    }

    protected void addPropagatedActionDefinition(ServerActionDefinition def)
    {
        // Registered as an ordinary action first, then recorded as propagated.
        addActionDefinition(def);
        propagatedActionDefinitions.add(def);
    }
    
    public boolean isMapped()
    {
        // Returns true here, and isUsesMappedChildren follows whatever this returns.
        return true;
    }    
    
    /**
     * The mapped children (a group's members) are the visible ones.
     */
    @Override
    public boolean isUsesMappedChildren()
    {
        return isMapped();
    }
    
    @Override
    public UserContext getUserContext()
    {
        return userContext;
    }    
       
    /**
     * Copies to all mapped children available to the caller.
     */
    public DataTable callFcopyToChildren(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
    {
        // Only the mapped children visible to this caller are passed to copyTo.
        List<C> children = getMappedChildren(caller);
        
        return copyTo(def, caller, request, parameters, children);
    }
}
