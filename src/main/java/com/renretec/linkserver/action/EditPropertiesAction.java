/*
 * Defines a server action that opens a window for viewing or editing properties of one target
 * context, chosen either by an explicit property list or by a properties group. The outer class
 * holds the configuration, set through constructors and setters. The nested implementation reads
 * that configuration at run time through getActionDefinition. When the action runs in a batch made
 * up only of this action type, it marks every entry performed and passes the other entries'
 * distinct target contexts as extra paths, so one window covers them all. Editable actions with
 * grouping enabled report an execution group keyed by the action name.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.BatchContext;
import com.renretec.aggregate.common.action.BatchEntry;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GroupIdentifier;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionContext;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;

import java.util.LinkedList;
import java.util.List;

/**
 * An action invoking a window with the list of properties of a given context.
 * Allows viewing and editing.
 */

public class EditPropertiesAction extends ServerActionDefinition
{
    public static final String NAME = "EditPropertiesAction";
    
    /**
     * Implementation class passed to every constructor's super call; execute and haveProperties
     * cast getActionDefinition to EditPropertiesAction to read the settings of the definition that
     * owns this instance.
     */
    public static class EditPropertiesActionImpl extends ServerAction
    {
        protected CallerController callerController;
        
        @Override
        public ActionResult execute(ServerActionInput parameters) throws ContextException
        {
            EditPropertiesAction def = (EditPropertiesAction) getActionDefinition();
            
            // The location table is optional; when it is absent, location stays null and
            // editProperties receives null.
            DataTable locationData = getParameter(parameters, "location");
            
            WindowLocation location = locationData != null ? new WindowLocation(locationData.rec()) : null;
            
            // force=true makes getTargetContext throw a ContextException for an unresolved path
            // instead of returning null.
            Context con = def.getTargetContext(getCallerController(), true);
            
            if (con == null)
            {
                return null;
            }
            
            List<String> slaves = null;
            List<Context> slaveContexts = null;
            
            BatchContext batchContext = getActionContext().getBatchContext();
            
            if (batchContext != null)
            {
                // Batch entries are merged only if every one of them is an EditPropertiesAction; a
                // single entry of another type leaves slaves and slaveContexts null, so only this
                // action's own context is edited.
                boolean isAllActionsSame = true;
                
                final List<BatchEntry> entries = batchContext.getEntries();
                
                for (BatchEntry entry : entries)
                {
                    if (!(entry.getActionContext().getActionDefinition() instanceof EditPropertiesAction))
                    {
                        isAllActionsSame = false;
                        break;
                    }
                }
                
                if (isAllActionsSame)
                {
                    slaveContexts = new LinkedList<Context>();
                    slaves = new LinkedList<String>();
                    
                    for (BatchEntry entry : entries)
                    {
                        EditPropertiesAction ep = (EditPropertiesAction) entry.getActionContext().getActionDefinition();
                        
                        // Every entry is marked performed, including those whose context is then
                        // skipped because it is null or equals this action's target.
                        batchContext.markAsPerfomed(entry);
                        
                        ServerActionContext actionContext = (ServerActionContext) entry.getActionContext();
                        
                        // force=false lets an unresolved entry yield null, so it is skipped rather
                        // than failing the whole batch.
                        Context slave = ep.getTargetContext(actionContext.getCallerController(), false);
                        
                        // Comparing against this definition's own target keeps the primary
                        // context, including this action's own batch entry, out of the slave list
                        // so it is not listed twice.
                        if (slave != null && !Util.equals(slave, def.getTargetContext(getCallerController(), false)))
                        {
                            slaveContexts.add(slave);
                            slaves.add(slave.getPath());
                        }
                    }
                }
            }
            
            // The availability check runs only when a message is configured; without one, the
            // window opens even when the context has no matching properties.
            if (def.noPropertiesMessage != null)
            {
                if (!haveProperties(con))
                {
                    getProcessor().showMessage(Lsres.get().getString("acNoAvailProps"), def.noPropertiesMessage);
                    
                    return null;
                }
            }
            
            // For example, a header of "Properties" outside a batch gives "Properties - " followed
            // by con.toDetailedString(); inside a merged batch, the printed slave contexts are
            // appended after a comma.
            String fullHeader = def.header
                    + " - "
                    + con.toDetailedString() + (slaveContexts != null ? ", " + StringUtils.print(slaveContexts) : "");
            
            String code;
            
            // An explicit property list takes precedence over the group; each constructor sets
            // only one of them, but setProperties and setPropertiesGroup can leave both set.
            if (def.properties != null)
            {
                code = getProcessor().editProperties(fullHeader, def.readOnly, def.dynamic, def.useDockableFrame, def.singleWindowMode, con.getPath(), slaves, location,
                                                     def.properties);
            } else
            {
                code = getProcessor().editProperties(fullHeader, def.readOnly, def.dynamic, def.useDockableFrame, def.singleWindowMode, con.getPath(), slaves, location,
                                                     def.propertiesGroup);
            }
            
            return new EditPropertiesResult(code);
        }
        
        /**
         * With a property list, returns true as soon as any listed name has a variable definition
         * in con, and false for an empty list or when none match; otherwise it is true when the
         * caller sees at least one variable definition in propertiesGroup.
         */
        private boolean haveProperties(Context con)
        {
            EditPropertiesAction def = (EditPropertiesAction) getActionDefinition();
            
            if (def.properties != null)
            {
                for (String property : def.properties)
                {
                    if (con.getVariableDefinition(property) != null)
                    {
                        return true;
                    }
                }
                
                return false;
            } else
            {
                if (con.getVariableDefinitions(getCallerController(), def.propertiesGroup).size() > 0)
                {
                    return true;
                }
                
                return false;
            }
        }
    }
    
    /**
     * Each constructor sets exactly one of context and contextPath; getTargetContext uses the
     * fixed context when present and otherwise resolves the path for the caller.
     */
    private Context context;
    private String contextPath;
    private boolean useDockableFrame;
    private String header;
    private String noPropertiesMessage;
    
    private String propertiesGroup;
    private String[] properties;
    private boolean readOnly;
    /**
     * Single-window mode and execution grouping are on by default; readOnly, dynamic and
     * useDockableFrame start false.
     */
    private boolean singleWindowMode = true;
    private boolean dynamic;
    private boolean enableGrouping = true;
    
    public EditPropertiesAction(String name, String header, String descriptionKey, Context context, String propertiesGroup)
    {
        super(name, EditPropertiesActionImpl.class);
        
        setDescription(descriptionKey);
        
        this.header = header;
        this.context = context;
        this.propertiesGroup = propertiesGroup;
        
        // Each constructor ends with this call, so a new definition starts without the location
        // command.
        setUseDockableFrame(false);
    }
    
    public EditPropertiesAction(String name, String header, String descriptionKey, Context context, List<String> properties)
    {
        super(name, EditPropertiesActionImpl.class);
        
        setDescription(descriptionKey);
        
        this.header = header;
        this.context = context;
        // The list is copied into a new array, so later changes to the caller's list are not seen;
        // a null list throws NullPointerException here.
        this.properties = properties.toArray(new String[0]);
        
        setUseDockableFrame(false);
    }
    
    public EditPropertiesAction(String name, String header, String descriptionKey, String contextPath, String propertiesGroup)
    {
        super(name, EditPropertiesActionImpl.class);
        
        setDescription(descriptionKey);
        
        this.header = header;
        this.contextPath = contextPath;
        this.propertiesGroup = propertiesGroup;
        
        setUseDockableFrame(false);
    }
    
    public EditPropertiesAction(String name, String header, String descriptionKey, String contextPath, List<String> properties)
    {
        super(name, EditPropertiesActionImpl.class);
        
        setDescription(descriptionKey);
        
        this.header = header;
        this.contextPath = contextPath;
        this. properties = properties.toArray(new String[0]);
        
        setUseDockableFrame(false);
    }    
    
    /**
     * Resolves the target on every call, so a path-based action follows whatever the context
     * manager currently returns for that path and caller. With force=true an unresolved path
     * throws ContextException with the path appended to the message; with force=false it returns
     * null.
     */
    private Context getTargetContext(CallerController caller, boolean force) throws ContextException
    {
        Context con = context != null ? context : Server.getContextManager().get(contextPath, caller);
        
        if (con == null && force)
        {
            throw new ContextException(Cres.get().getString("conNotAvail") + contextPath);
        }
        
        return con;
    }
    
    /**
     * Keeps the registered commands in step with the flag: true registers a "location" command
     * whose default value is a fresh WindowLocation table, and false removes it.
     */
    public void setUseDockableFrame(boolean useDockableFrame)
    {
        this.useDockableFrame = useDockableFrame;
        
        if (useDockableFrame)
        {
            registerCommand(new GenericActionCommand("location", Lsres.get().getString("acWindowLocation"), new WindowLocation().toDataTable()));
        } else
        {
            unregisterCommand("location");
        }
    }
    
    /**
     * Replaces the whole header used before " - " in the window title; it does not append to it.
     */
    public void setSubHeading(String subHeading)
    {
        header = subHeading;
    }
    
    public void setPropertiesGroup(String propertiesGroup)
    {
        this.propertiesGroup = propertiesGroup;
    }
    
    /**
     * Rejects null, so once set, a property list cannot be cleared through this setter and stays
     * in effect over any group.
     */
    public void setProperties(String[] properties)
    {
    	if (properties == null)
        {
        	throw new IllegalArgumentException("Properties arg is null");
        }
        this.properties = properties;
    }
    
    public void setReadOnly(boolean readOnly)
    {
        this.readOnly = readOnly;
    }
    
    public void setSingleWindowMode(boolean singleWindowMode)
    {
        this.singleWindowMode = singleWindowMode;
    }
    
    public void setDynamic(boolean dynamic)
    {
        this.dynamic = dynamic;
    }
    
    public void setNoPropertiesMessage(String noPropertiesMessage)
    {
        this.noPropertiesMessage = noPropertiesMessage;
    }
    
    public void setEnableGrouping(boolean enableGrouping)
    {
        this.enableGrouping = enableGrouping;
    }

    /**
     * Editable actions with grouping enabled get a group named after the action, e.g. name
     * "EditProps" gives "EditPropertiesAction/EditProps". Read-only actions, or those with
     * grouping disabled, use the superclass group.
     */
    @Override
    public GroupIdentifier getExecutionGroup()
    {
        if(!readOnly && enableGrouping)
        {
            return new GroupIdentifier("EditPropertiesAction/" + getName());
        }
        else
        {
            return super.getExecutionGroup();
        }
    }
}
