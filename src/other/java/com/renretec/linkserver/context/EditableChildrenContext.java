/*
 * Keeps a set of editable child contexts in step with a hidden childList variable, whose rows
 * (name, readonly, type) are the lasting record of which children exist. setupMyself registers the
 * create, delete and makeCopy functions and the related actions. setupChildren rebuilds every
 * listed child through the abstract buildChild. createChild and destroyChild change both the
 * context tree and childList, holding the variable's write lock while they rewrite the list.
 * callFmakeCopy builds a new child from another context's childInfo, then moves its data across
 * with the source's getCopyData and the clone's copy functions. Subclasses supply buildChild and
 * may override getChildTypeByChildInfo, which returns null here.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.CompatibilityConverter;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableData;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.util.UniqueNameMaker;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.linkserver.action.CreateAction;
import com.renretec.linkserver.action.CreateFromTemplateAction;
import com.renretec.linkserver.action.ExportAction;
import com.renretec.linkserver.action.ImportAction;
import com.renretec.linkserver.action.SearchFilterAction;
import com.renretec.linkserver.action.ServerActionDefinition;
import com.renretec.linkserver.event.EventHelper;
import com.renretec.linkserver.group.GroupsContext;
import com.renretec.linkserver.user.UserContext;

import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public abstract class EditableChildrenContext extends BaseServerContext
{
    /**
     * Name of the hidden variable listing the children. setupChildren rebuilds the tree from it,
     * and createChild, destroyChild and reorderChild rewrite it.
     */
    public static final String V_CHILD_LIST = "childList";
    
    public static final String F_CREATE = "create";
    public static final String F_MAKE_COPY = "makeCopy";
    
    public static final String A_CREATE_FROM_TEMPLATE = "createFromTemplate";
    
    public static final String A_FILTER = "filter";
    public static final String A_IMPORT = "import";
    public static final String A_EXPORT = "export";
    
    public static final String FIF_MAKE_COPY_CONTEXT = "context";
    public static final String FIF_MAKE_COPY_NAME = "name";
    public static final String FIF_MAKE_COPY_DESCRIPTION = "description";
    
    public static final String FIF_DELETE_NAME = "name";
    
    public static final String VF_CHILD_LIST_NAME = "name";
    public static final String VF_CHILD_LIST_READONLY = "readonly";
    public static final String VF_CHILD_LIST_TYPE = "type";
    
    /**
     * Input format for makeCopy: the path of the source context plus a name and description.
     * callFmakeCopy derives the name and description itself when they are null.
     */
    private final static TableFormat FIFT_MAKE_COPY;
    private final static TableFormat FIFT_DELETE;
    private final static TableFormat VFT_CHILD_LIST;
    
    protected final static TableFormat FORMAT_COPY_DATA_RECIPIENTS;
    
    public static final String COPY_SUFFIX = "_copy";
    
    static
    {
        FIFT_MAKE_COPY = new TableFormat(1, 1);
        FIFT_MAKE_COPY.addField("<" + FIF_MAKE_COPY_CONTEXT + "><S>");
        FIFT_MAKE_COPY.addField("<" + FIF_MAKE_COPY_NAME + "><S><F=N>");
        FIFT_MAKE_COPY.addField("<" + FIF_MAKE_COPY_DESCRIPTION + "><S><F=N>");
        
        // Input format for delete: a single name, which callFdelete reads from the first record.
        FIFT_DELETE = new TableFormat(1, 1, "<" + FIF_DELETE_NAME + "><S>");
        
        VFT_CHILD_LIST = new TableFormat();
        VFT_CHILD_LIST.addField("<" + VF_CHILD_LIST_NAME + "><S>");
        VFT_CHILD_LIST.addField("<" + VF_CHILD_LIST_READONLY + "><B>");
        VFT_CHILD_LIST.addField("<" + VF_CHILD_LIST_TYPE + "><S><F=N>");
        
        // One string column, "recipient". callFmakeCopy fills it with the clone's path and passes
        // it to the source's getCopyData.
        FORMAT_COPY_DATA_RECIPIENTS = FieldFormat.create("<recipient><S>").wrap();
    }
    
    private final String objectName;
    
    /**
     * Read only in setupMyself, so it must be set before that runs. When false, neither makeCopy
     * nor createFromTemplate is registered.
     */
    private boolean allowMakeCopy = true;
    /**
     * Read only in setupChildren. When true, a groups context is added to this context's parent
     * before the children are built.
     */
    private boolean allowGrouping = true;
    
    /**
     * Parameter format of the create function. When null, create is not registered, so a create
     * action added through addCreateAction has no function to call.
     */
    private final TableFormat childInfoFormat;
    private final String childType;
    
    /**
     * Resolves the child type string from the class and hands off to the other constructor.
     */
    public EditableChildrenContext(String name, String objectName, Class<? extends EditableChildContext> childClass, TableFormat childInfoFormat)
    {
        this(name, objectName, ContextUtils.getTypeForClass(childClass), childInfoFormat);
    }
    
    @SuppressWarnings("unchecked")
    public EditableChildrenContext(String name, String objectName, String childType, TableFormat childInfoFormat)
    {
        super(name);
        
        this.objectName = objectName;
        this.childType = childType;
        this.childInfoFormat = childInfoFormat;
        
        setChildrenConcurrencyEnabled(true);
    }
    
    @Override
    public void setupMyself() throws ContextException
    {
        super.setupMyself();
        
        setDynamic(true);
        
        FunctionDefinition fd;
        
        // The create parameters use the child-info format, so callFcreate can pass them straight
        // to createChild as the child's settings.
        if (childInfoFormat != null)
        {
            fd = new FunctionDefinition(F_CREATE, childInfoFormat, TableFormat.EMPTY_FORMAT, Cres.get().getString("create"), "default");
            fd.setPermissions(ServerPermissionChecker.getManagerPermissions());
            addFunctionDefinition(fd);
        }
        
        fd = new FunctionDefinition("delete", FIFT_DELETE, TableFormat.EMPTY_FORMAT, Cres.get().getString("delete"), "default");
        fd.setPermissions(ServerPermissionChecker.getManagerPermissions());
        addFunctionDefinition(fd);
        
        // Writes need admin permissions, while create and delete need only manager permissions.
        // Those functions therefore rewrite the list from inside the context, using the context
        // manager's caller.
        VariableDefinition vd = new VariableDefinition(V_CHILD_LIST, VFT_CHILD_LIST, true, true, "Child List");
        vd.setHidden(true);
        vd.setWritePermissions(ServerPermissionChecker.getAdminPermissions());
        
        // Upgrades a stored list whose format still has a "parameters" column. Each new row's type
        // is filled in from getChildTypeByChildInfo applied to that row's old parameters table.
        // Either way the new value is returned.
        vd.addCompatibilityConverter(new CompatibilityConverter()
            {
                public DataTable convert(DataTable oldValue, DataTable newValue)
                {
                    if (oldValue.getFormat().hasField("parameters"))
                    {
                        // Only rows present in both tables are touched. For example, 3 old rows
                        // and 2 new rows give types to rows 0 and 1 only.
                        for (int i = 0; i < Math.min(oldValue.getRecordCount(), newValue.getRecordCount()); i++)
                        {
                            newValue.getRecord(i).setValue(VF_CHILD_LIST_TYPE, getChildTypeByChildInfo(oldValue.getRecord(i).getDataTable("parameters")));
                        }
                        return newValue;
                    }
                    
                    return newValue;
                }
                
                
            });
        
        addVariableDefinition(vd);
        
        // The template action only accepts contexts of the child type. Its index of -200 sets it
        // apart from the -300 used by import, export and filter.
        if (allowMakeCopy)
        {
            fd = new FunctionDefinition(F_MAKE_COPY, EditableChildrenContext.FIFT_MAKE_COPY, TableFormat.EMPTY_FORMAT, Lsres.get().getString("ecMakeCopy"), "default");
            fd.setPermissions(ServerPermissionChecker.getManagerPermissions());
            addFunctionDefinition(fd);
            
            ServerActionDefinition createFromTemplate = new ServerActionDefinition(A_CREATE_FROM_TEMPLATE, CreateFromTemplateAction.class);
            createFromTemplate.setIcon("cm_make_copy");
            createFromTemplate.setDescription(Lsres.get().getString("ecCreateFromTemplate"));
            createFromTemplate.setAcceptedContextTypes(getChildType());
            createFromTemplate.setIndex(-200);
            createFromTemplate.setPermissions(ServerPermissionChecker.getManagerPermissions());
            
            addActionDefinition(createFromTemplate);
        }
        
        addReplicateAction(true, getChildType());
        
        // Import, export and filter are registered whatever the flags are.
        ImportAction importAction = new ImportAction(this);
        importAction.setIcon("cm_import");
        importAction.setIndex(-300);
        importAction.setPermissions(ServerPermissionChecker.getManagerPermissions());
        addActionDefinition(importAction);
        
        ServerActionDefinition exportAction = new ServerActionDefinition(A_EXPORT, Cres.get().getString("export"), ExportAction.class);
        exportAction.setIcon("cm_export");
        exportAction.setIndex(-300);
        exportAction.setPermissions(ServerPermissionChecker.getManagerPermissions());
        addActionDefinition(exportAction);
        
        ServerActionDefinition filter = new ServerActionDefinition(A_FILTER, SearchFilterAction.class);
        filter.setIcon("cm_system_tree");
        filter.setDescription(Lsres.get().getString("ecSearchFilter"));
        filter.setIndex(-300);
        
        addActionDefinition(filter);
    }
    
    @Override
    public void setupChildren() throws ContextException
    {
        setVisibleChildrenAutoManagement(true);
        
        // Grouping is enabled before any child is built, so the groups context exists when the
        // children are added.
        if (allowGrouping)
        {
            enableGrouping();
        }
        
        // Read with the context manager's caller controller, because no request caller exists
        // during setup.
        final DataTable members = getVariable(V_CHILD_LIST, getContextManager().getCallerController());
        
        List<Callable<Object>> tasks = new LinkedList<Callable<Object>>();
        
        // One task per row. Each task builds and adds its own child, and the tasks are handed to
        // executeTasks together.
        for (DataRecord rec : members)
        {
            {
                // Captured as a final local so the anonymous task and its error message can use
                // it.
                final String cname = rec.getString(VF_CHILD_LIST_NAME);
                
                Callable<Object> task = new Callable<Object>()
                {
                    public Object call() throws Exception
                    {
                        try
                        {
                            EditableChildContext child = buildChild(cname, rec.getBoolean(VF_CHILD_LIST_READONLY), rec.getString(VF_CHILD_LIST_TYPE));
                            addChild(child);
                        }
                        catch (Throwable ex)
                        {
                            // Any failure is logged with the child's name and this context's path,
                            // and then swallowed. The task still returns null, the other rows are
                            // still processed, and the failed row stays in childList.
                            Logger.getLogger("ag.context.children").error(
                                    "Error creating child '" + cname + "' of context '" + getPath() + "': " +
                                            ex.getMessage(), ex);
                        }
                        
                        return null;
                    }
                };
                
                tasks.add(task);
            }
        }
        
        executeTasks(tasks);
    }
    
    public String getObjectName()
    {
        return objectName;
    }
    
    /**
     * Shorthand with no custom description and no help id.
     */
    protected void addCreateAction(boolean redirectToConfigure)
    {
        addCreateAction(redirectToConfigure, null, null);
    }
    
    protected void addCreateAction(boolean redirectToConfigure, String description)
    {
        addCreateAction(redirectToConfigure, description, null);
    }
    
    /**
     * Builds an action that calls F_CREATE after showing a parameters dialog titled "<properties>
     * - objectName". Without a description it falls back to the standard create label. With
     * redirectToConfigure, the call is wrapped in a CreateAction that goes on to "configure", and
     * that wrapper becomes the default action. Otherwise the call action itself becomes the
     * default. Either way it needs manager permissions.
     */
    protected void addCreateAction(boolean redirectToConfigure, String description, String helpId)
    {
        String header = Cres.get().getString("properties") + " - " + getObjectName();
        
        CallFunctionAction addOp = new CallFunctionAction(F_CREATE, description != null ? description : Cres.get().getString("create"), this, F_CREATE);
        addOp.setIcon("cm_create");
        addOp.setShowParamsDialog(true);
        addOp.setParamsDialogHeader(header);
        addOp.setHelpId(helpId);
        
        if (redirectToConfigure)
        {
            CreateAction ca = new CreateAction(addOp, "configure");
            ca.setDefault(true);
            ca.setPermissions(ServerPermissionChecker.getManagerPermissions());
            addActionDefinition(ca);
        }
        else
        {
            addOp.setDefault(true);
            addOp.setPermissions(ServerPermissionChecker.getManagerPermissions());
            addActionDefinition(addOp);
        }
    }
    
    /**
     * The groups context is added to this context's parent, not to this context, and is then made
     * visible here by its path. The parent must already be set: the null check below only decides
     * the user context.
     */
    private void enableGrouping()
    {
        String name = getGroupsContextName();
        
        // The user context is the parent only when the parent is a UserContext; otherwise it is
        // null.
        UserContext userContext = getParent() != null && getParent() instanceof UserContext ? (UserContext) getParent() : null;
        
        GroupsContext groups = buildGroupsContext(name, userContext);
        
        getParent().addChild(groups);
        
        addVisibleChild(groups.getPath(), true);
    }
    
    /**
     * Overridable factory. The groups context gets this context and the child type.
     */
    protected GroupsContext buildGroupsContext(String name, UserContext userContext)
    {
        return new GroupsContext(userContext, name, Lsres.get().getString("grpGroups"), this, getChildType());
    }
    
    public String getGroupsContextName()
    {
        return ContextUtils.globalGroupsContextName(getName());
    }
    
    public String getChildType()
    {
        return childType;
    }
    
    /**
     * Builds the child for the given name, read-only flag and type. It is called from
     * setupChildren and createChild, which then add the child to the tree themselves.
     */
    protected abstract EditableChildContext buildChild(String cname, boolean readOnly, String type) throws ContextException;
    
    /**
     * Derives the type from childInfo and always starts the new child.
     */
    public EditableChildContext createChild(CallerController caller, String cname, boolean readOnly, DataTable childInfo) throws ContextException
    {
        return createChild(caller, cname, readOnly, getChildTypeByChildInfo(childInfo), childInfo, true);
    }
    
    /**
     * Rejects an empty name or a name already in use. It then builds the child, marks its creation
     * as in progress and sets its description from childInfo. Next it adds the child to the tree
     * and appends a row to childList. Finally it copies childInfo into the child's own "childInfo"
     * variable, starts the child if asked, and fires info events on both this context and the
     * child.
     */
    public EditableChildContext createChild(CallerController caller, String cname, boolean readOnly, String type, DataTable childInfo, boolean start) throws ContextException
    {
        if (cname == null || cname.length() == 0)
        {
            throw new ContextException(Lsres.get().getString("ecNameIsRequired"));
        }
        
        // The duplicate check uses the context manager's caller controller, not the caller passed
        // in.
        Context existing = getChild(cname, getContextManager().getCallerController());
        
        if (existing != null)
        {
            throw new ContextException(MessageFormat.format(Lsres.get().getString("ecAlreadyExists"), getObjectName()) + cname);
        }
        
        EditableChildContext child = buildChild(cname, readOnly, type);
        child.setCreationInProgress(true);
        
        // childInfo may be null. The description is copied only when a first record exists and its
        // format has a "description" field.
        if (childInfo != null && childInfo.rec() != null && childInfo.getFormat().hasField("description"))
        {
            child.setDescription(childInfo.rec().getString("description"));
        }
        
        addChild(child);
        
        VariableData vdata = getVariableData(V_CHILD_LIST);
        // The lock covers the whole read, modify and write, so concurrent createChild and
        // destroyChild calls cannot overwrite each other's rows.
        vdata.getReadWriteLock().writeLock().lock();
        
        try
        {
            DataTable childList = getVariable(V_CHILD_LIST, getContextManager().getCallerController());
            
            // The values go in the column order of VFT_CHILD_LIST: name, readonly, type.
            childList.addRecord().
                    addString(cname).
                    addBoolean(readOnly).
                    addString(type);
            
            if (isChildrenSortingEnabled())
            {
                childList.sort("name", true);
            }
            
            setVariable(V_CHILD_LIST, getContextManager().getCallerController(), childList);
        }
        finally
        {
            vdata.getReadWriteLock().writeLock().unlock();
        }
        
        // Only children that define a "childInfo" variable get their settings. The values are
        // copied into a new table in that variable's own format.
        VariableDefinition vd = child.getVariableDefinition("childInfo");
        
        if (vd != null)
        {
            DataTable settings = new DataTable(vd.getFormat());
            
            DataTableReplication.copy(childInfo, settings, true, true, true);
            
            child.setVariable(vd.getName(), getContextManager().getCallerController(), settings);
        }
        
        // Passing start as false leaves starting the child to the caller.
        if (start)
        {
            child.start();
        }
        
        EventHelper.fireInfoEvent(this, 2, MessageFormat.format(Lsres.get().getString("ecCreatedNew"), getObjectName()) + child.toString());
        EventHelper.fireInfoEvent(child, 2, Cres.get().getString("creation"));
        
        return child;
    }
    
    /**
     * Moves the child's row in childList and the child itself in the tree. The index is reduced by
     * one first, so both moves use it: an index of 3 moves the row to 2 and calls
     * super.reorderChild(child, 2). A missing row, or a ContextException from the variable,
     * becomes an IllegalStateException.
     */
    @Override
    protected void reorderChild(Context child, int index)
    {
        try
        {
            index--;
            
            DataTable childList = getVariable(V_CHILD_LIST, getContextManager().getCallerController());
            DataRecord record = childList.select("name", child.getName());
            
            if (record == null)
            {
                throw new IllegalStateException("Record not found for child: " + child.getName());
            }
            
            childList.reorderRecord(record, index);
            
            setVariable(V_CHILD_LIST, getContextManager().getCallerController(), childList);
        }
        catch (ContextException ex)
        {
            throw new IllegalStateException(ex);
        }
        
        super.reorderChild(child, index);
    }
    
    /**
     * An unknown name is ignored. A read-only row raises a ContextException, which reaches the
     * caller as a ContextRuntimeException. The row is removed under the write lock, and only then
     * is the child detached from the tree.
     */
    public void destroyChild(String cname)
    {
        try
        {
            DataTable childList = getVariable(V_CHILD_LIST, getContextManager().getCallerController());
            DataRecord rec = childList.select("name", cname);
            
            if (rec != null)
            {
                Context child = getChild(cname, getContextManager().getCallerController());
                
                if (rec.getBoolean("readonly"))
                {
                    throw new ContextException(Lsres.get().getString("ecUnableToDeleteReadonlyCon") + child.toString());
                }
                
                VariableData vdata = getVariableData(V_CHILD_LIST);
                vdata.getReadWriteLock().writeLock().lock();
                
                try
                {
                    // Reread under the lock, so the removal works on the current list and not on
                    // the copy read before the lock was taken.
                    childList = getVariable(V_CHILD_LIST, getContextManager().getCallerController());
                    rec = childList.select("name", cname);
                    
                    childList.removeRecord(rec);
                    setVariable(V_CHILD_LIST, getContextManager().getCallerController(), childList);
                }
                finally
                {
                    vdata.getReadWriteLock().writeLock().unlock();
                }
                
                // Child may already have been detached from the tree
                if (child != null && child.getParent() != null)
                {
                    super.destroyChild(child, false);
                }
                
                // Uses the child's string form, or just the name when no child object was found.
                EventHelper.fireInfoEvent(this, 2, MessageFormat.format(Lsres.get().getString("ecDestroyed"), getObjectName()) + (child != null ? child.toString() : cname));
            }
        }
        catch (ContextException ex)
        {
            throw new ContextRuntimeException(ex.getMessage(), ex);
        }
    }
    
    /**
     * The name comes from the first parameter record. The child is never read-only, is always
     * started, and the function returns no data.
     */
    public DataTable callFcreate(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
    {
        createChild(caller, parameters.rec().getString("name"), false, getChildTypeByChildInfo(parameters), parameters, true);
        return null;
    }
    
    public DataTable callFdelete(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
    {
        destroyChild(parameters.rec().getString("name"));
        return null;
    }
    
    /**
     * Looks up the source by path with the caller's rights and requires its type to derive from
     * the child type. A copy made inside the source's own parent gets a base name of name +
     * COPY_SUFFIX (for example "sensor" becomes "sensor_copy") and the "copy of" description. A
     * copy from elsewhere keeps the source's name and description. Either base is then made
     * unique, unless the caller gave explicit values.
     */
    public DataTable callFmakeCopy(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
    {
        String cname = parameters.rec().getString(FIF_MAKE_COPY_CONTEXT);
        
        Context context = getRoot().get(cname, caller);
        
        if (context == null)
        {
            throw new ContextException(Cres.get().getString("conNotAvail") + cname);
        }
        
        if (!ContextUtils.isDerivedFrom(context.getType(), getChildType()))
        {
            throw new ContextException("Type mismatch: " + getChildType() + " and " + context.getType());
        }
        
        String newName = parameters.rec().getString("name");
        
        String newNameSource = getPath().equals(context.getParent().getPath()) ? context.getName() + COPY_SUFFIX : context.getName();
        
        newName = newName != null ? newName : generateChildName(newNameSource);
        
        String newDescription = parameters.rec().getString("description");
        
        String newDescSource = getPath().equals(context.getParent().getPath()) ? MessageFormat.format(Lsres.get().getString("ecCopyOf"), context.getDescription()) : context.getDescription();
        
        newDescription = newDescription != null ? newDescription : newDescSource;
        
        // The clone exists and has been started before any data is copied into it.
        EditableChildContext clone = makeCopy(context, newName, newDescription, caller);
        
        DataTable recipients = new DataTable(FORMAT_COPY_DATA_RECIPIENTS);
        recipients.addRecord().addString(clone.getPath());
        
        // The recipients table tells the source that the clone's path is the target of the copy
        // data.
        DataTable copyData = context.callFunction("getCopyData", caller, new Object[]{null, recipients});
        
        // Every returned row is marked for replication before the rows are handed to the clone's
        // copy function.
        for (DataRecord rec : copyData)
        {
            rec.setValue("replicate", true);
        }
        
        clone.callFunction("copy", caller, copyData);
        
        EventHelper.fireInfoEvent(this, 2, MessageFormat.format(Lsres.get().getString("ecCreatedCopy"), context.toString()));
        
        return null;
    }
    
    /**
     * Reuses the source's childInfo, overwriting name and description only where the format has
     * those fields, and creates a child that is not read-only and is started.
     */
    protected EditableChildContext makeCopy(Context context, String newName, String newDescription, CallerController caller) throws ContextException
    {
        DataTable childInfo = context.getVariable("childInfo", caller);
        if (childInfo.getFormat().hasField("name"))
        {
            childInfo.rec().setValue("name", newName);
        }
        
        if (childInfo.getFormat().hasField("description"))
        {
            childInfo.rec().setValue("description", newDescription);
        }
        
        return createChild(caller, newName, false, getChildTypeByChildInfo(childInfo), childInfo, true);
    }
    
    /**
     * Uses the child type itself as the base name.
     */
    public String generateChildName()
    {
        return generateChildName(getChildType());
    }
    
    public String generateChildName(String base)
    {
        return new UniqueChildNameMaker().makeUniqueName(base);
    }
    
    /**
     * Default gives no type. createChild(caller, …), callFcreate, makeCopy and the childList
     * converter all call this, so subclasses override it to derive the type from the settings.
     */
    protected String getChildTypeByChildInfo(DataTable childInfo)
    {
        return null;
    }
    
    protected void setAllowMakeCopy(boolean allowMakeCopy)
    {
        this.allowMakeCopy = allowMakeCopy;
    }
    
    protected void setAllowGrouping(boolean allowGrouping)
    {
        this.allowGrouping = allowGrouping;
    }
    
    // Helper class
    private class UniqueChildNameMaker extends UniqueNameMaker
    {
        /**
         * A name counts as taken when this context has a child of that name visible to the context
         * manager's caller controller.
         */
        @Override
        protected boolean exists(String name)
        {
            if (getChild(name, getContextManager().getCallerController()) != null)
            {
                return true;
            }
            
            return false;
        }
    }
}
