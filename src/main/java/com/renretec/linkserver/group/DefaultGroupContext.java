/*
 * Manages a group context whose members are other contexts of one configured type. Members come
 * from two sources: static paths stored as rows of the hidden "members" variable, and dynamic
 * members chosen by the group's validity expression and kept in dynamicMembers under a read-write
 * lock. Membership changes from addMember/removeMember or from install/uninstall go through
 * addToGroup/removeFromGroup. These tell each member and every ancestor group, refresh replication
 * and status, and fire memberCountChanged. Group status is the highest-priority entry in
 * memberStatusCache, which is filled by evaluating a status expression against each member.
 * Auto-replication copies writable variable values from one member, or from a common table, to the
 * other members, and is driven by "updated" listeners.
 */
package com.renretec.linkserver.group;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.KeyStroke;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultRequestController;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.UncheckedCallerController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.ContextEventListener;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.ExpressionUtils;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.GroupContext;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.aggregate.common.util.GisUtils;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.SearchFilterAction;
import com.renretec.linkserver.context.AsyncServerEventListener;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.context.MappedChildrenContext;
import com.renretec.linkserver.context.NonInteractiveCallerController;
import com.renretec.linkserver.context.ServerEventListener;
import com.renretec.linkserver.context.ServerVariableUpdateListener;
import com.renretec.linkserver.event.EventHelper;
import com.renretec.linkserver.user.UserContext;
import com.renretec.linkserver.util.CommonDataUtils;
import com.renretec.linkserver.util.ValidityListenerInfo;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Members are mapped children rather than owned ones: getVisibleChildrenImpl reports the static
 * and dynamic member paths, so members show under the group while their contexts stay at their own
 * place in the tree.
 */
public class DefaultGroupContext<C extends ServerContext, M extends ServerContextManager>
        extends MappedChildrenContext<C, M>
        implements GroupContext<C, M>
{
    /**
     * Format of the hidden members variable: one string column, path, per static member. Row order
     * is the order that callFreorder changes.
     */
    private static final TableFormat VFT_MEMBERS = FieldFormat.create("<path><S>").wrap();

    /**
     * Format of the replication variable: one row per replicable variable, with its description,
     * the replicate and useMaster flags, and a text naming the common table.
     * updateReplicationOptions turns the rows into VariableReplicationOptions beans.
     */
    private static final TableFormat VFT_REPLICATION = new TableFormat();
    static
    {
        VFT_REPLICATION.addField("<variable><S><F=RK><H=" + Lsres.get().getString("grpHelpReplicationProperty") + "><D=" + Cres.get().getString("property") + ">");
        VFT_REPLICATION.addField("<description><S><F=R><H=" + Lsres.get().getString("grpHelpReplicationDescription") + "><D=" + Cres.get().getString("description") + ">");
        VFT_REPLICATION.addField("<replicate><B><H=" + Lsres.get().getString("grpHelpAutoReplication") + "><D=" + Lsres.get().getString("grpAutoReplication") + ">");
        VFT_REPLICATION.addField("<useMaster><B><H=" + Lsres.get().getString("grpHelpReplicationUseMaster") + "><D=" + Lsres.get().getString("grpUseMaster") + ">");
        VFT_REPLICATION.addField("<master><S><F=R><H=" + Lsres.get().getString("grpHelpReplicationMasterValue") + "><D=" + Lsres.get().getString("grpMasterValue") + ">");
        // The useMaster cell is enabled only when replicate is false and the master text is
        // non-empty. getVreplication leaves master as "" when no common table exists, so master
        // use is offered only for variables that have one.
        String ref = "useMaster#enabled";
        String exp = "{replicate} == false && {master} != ''";
        VFT_REPLICATION.addBinding(ref, exp);
    }
    
    /**
     * One-row table holding the member type, returned by getVgroupInfo.
     */
    private static final TableFormat VFT_GROUP_INFO = new TableFormat(1, 1);
    static {
        VFT_GROUP_INFO.addField("<memberType><S>");
    }
    
    /**
     * Editable list of context paths. getVstaticMembers builds its rows from the members variable,
     * keeping only paths the caller can reach.
     */
    public static TableFormat VFT_STATIC_MEMBERS = new TableFormat();
    static
    {
        VFT_STATIC_MEMBERS.addField(FieldFormat.create("context", 'S').setEditor("context"));
    }
    
    /**
     * One row per memberStatusCache entry: member path and the description of its current status
     * entry.
     */
    private static final TableFormat VFT_MEMBER_STATUS = new TableFormat();
    static
    {
        VFT_MEMBER_STATUS.addField("<member><S><D=" + Cres.get().getString("context") + "><E=" + "context" + ">");
        VFT_MEMBER_STATUS.addField("<status><S><F=N><D=" + Cres.get().getString("status") + ">");
    }

    /**
     * One-row table that exposes groupStatusValue. updateStatus fires an "updated" event for it
     * whenever the value changes.
     */
    private static final TableFormat VFT_GROUP_STATUS_VALUE = new TableFormat(1, 1);
    static
    {
        VFT_GROUP_STATUS_VALUE.addField("<status><S><F=N>");
    }
    
    /**
     * Input of the add and remove functions: a single context path.
     */
    private static final TableFormat FIFT_ADD = new TableFormat(1, 1, "<context><S>");
    private static final TableFormat FIFT_REMOVE = new TableFormat(1, 1, "<context><S>");

    /**
     * Input of the call function: the name of the function to call on each member and the
     * parameter table passed through unchanged.
     */
    private static final TableFormat FIFT_CALL = new TableFormat(1, 1);
    static
    {
        FIFT_CALL.addField("<function><S>");
        FIFT_CALL.addField("<parameters><T>");
    }

    /**
     * Output of the call function: one row per member, with the member description, a success
     * flag, an error message when it failed, and the returned table when it succeeded.
     */
    private static final TableFormat FOFT_CALL = new TableFormat();
    static
    {
        FOFT_CALL.addField("<context><S><D=" + Cres.get().getString("context") + ">");
        FOFT_CALL.addField("<successful><B><D=" + Cres.get().getString("successful") + ">");
        FOFT_CALL.addField("<error><S><F=N><D=" + Cres.get().getString("error") + ">");
        FOFT_CALL.addField("<return><T><F=N><D=" + Lsres.get().getString("conRetVal") + ">");
    }

    /**
     * Status codes used by updateStatus when group status evaluation is disabled: 1 marks a group
     * with auto-replication on, 0 every other group.
     */
    public static final int STATUS_NORMAL = 0;
    public static final int STATUS_AUTO_COPY = 1;

    /**
     * Context type that members must derive from. The constructor checks it, and getType builds
     * the group's own type from it.
     */
    private final String memberType;
    private final EditableChildrenContext container;
    /**
     * Replaced wholesale on each updateReplicationOptions call. Lookups scan it linearly by
     * variable name, and compound access is done while synchronized on the group.
     */
    private final Set<VariableReplicationOptions> replicationOptions = Collections.synchronizedSet(new HashSet<VariableReplicationOptions>());
    /**
     * Built around this group. replicateFromMember passes it when an update has no originator of
     * its own.
     */
    private final RequestController requestController = new DefaultRequestController(this);
    /**
     * Names of variables currently being copied between members. replicateFromMember adds and
     * removes them to stop a copy from starting again for the same variable.
     */
    private final List<String> variablesUnderCopy = new LinkedList<String>();
    /**
     * Assigned in setupMyself, so it is null before setup. Used for member lookups, notifications
     * and replication writes done on the group's behalf.
     */
    private CallerController callerController;
    private final ContextEventListener groupStatusUpdateListener = new GroupStatusUpdateListener();
    private final ContextEventListener variableAddedListener = new VariableAddedListener();
    private final ContextEventListener updateListener = new AutoReplicationUpdateListener();
    private final ContextEventListener commonTableUpdateListener = new CommonTableUpdateListener();

    /**
     * Paths of members installed through the validity expression, kept sorted. Every read and
     * write goes through dynamicMembersLock.
     */
    private final Set<String> dynamicMembers = new TreeSet<String>();
    private final ReentrantReadWriteLock dynamicMembersLock = new ReentrantReadWriteLock();
    /**
     * Maps member path to its current status entry. evaluateMemberStatus writes it, updateStatus
     * reads it to pick the group status, and getVmemberStatus lists it.
     */
    private final ConcurrentHashMap<String, GroupStatusEntry> memberStatusCache = new ConcurrentHashMap<String, GroupStatusEntry>();
    /**
     * May be null. getVgroupStatus falls back to it only when no stored value is returned.
     */
    private final GroupStatus defaultStatus;
    /**
     * Copy of the Group object's showMemberCount flag, so getMemberCount can answer without
     * reading childInfo. It is set in start and in setVchildInfo.
     */
    private final AtomicBoolean showMemberCount = new AtomicBoolean();
    /**
     * Status string of the entry chosen by the last updateStatus call, or null when none was
     * chosen.
     */
    private String groupStatusValue;

    /**
     * The memberType check runs after super, so an invalid type throws IllegalArgumentException
     * only once the base context is constructed.
     */
    public DefaultGroupContext(UserContext userContext, String name, String memberType, EditableChildrenContext container, GroupStatus defaultStatus)
    {
        super(userContext, name, Log.GROUPS);
        
        this.memberType = memberType;
        this.container = container;
        this.defaultStatus = defaultStatus;
        
        if (!ContextUtils.isValidContextType(memberType))
        {
            throw new IllegalArgumentException("Illegal memberType: " + memberType);
        }
    }
    
    @Override
    public void setupMyself() throws ContextException
    {
        super.setupMyself();
        
        // Status is enabled before any definitions are added, because updateStatus later calls
        // setStatus.
        enableStatus();
        
        // With a user context, member access runs through that user's non-interactive controller.
        // Without one, an unchecked controller is used.
        callerController = getUserContext() != null ? new NonInteractiveCallerController(getUserContext()) : (CallerController)new UncheckedCallerController();

        callerController.getProperties().put("no_updated_events", null);
        callerController.getProperties().put("no_change_events", null);

        // childInfo holds the Group bean. getGroupObject reads it for the validity expression,
        // auto-replication, hiding and member-count flags.
        addChildInfoVariable(Group.FORMAT, false, Group.class, "ls_groups_properties", Lsres.get().getString("grpHelpProperties"));
        
        // Writable only by managers. setVgroupStatus re-evaluates every member status after each
        // write.
        VariableDefinition groupStatus = new VariableDefinition("groupStatus", GroupStatus.FORMAT, true, true, Lsres.get().getString("grpGroupStatus"), "default");
        groupStatus.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        groupStatus.setValueClass(GroupStatus.class);
        groupStatus.setHelpId("ls_groups_status");
        groupStatus.setHelp(Lsres.get().getString("grpHelpGroupStatus"));
        addVariableDefinition(groupStatus);

        VariableDefinition replicate = new VariableDefinition("replication", VFT_REPLICATION, true, true, Lsres.get().getString("grpReplicationOptions"), "default");
        replicate.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        replicate.setHelpId("ls_groups_replication_options");
        replicate.setHelp(Lsres.get().getString("grpHelpReplicationOptions"));
        addVariableDefinition(replicate);

        // Hidden, and writable with operator permissions. This table is the stored list of static
        // members that addMember, removeMember, renameMember and callFreorder edit through clones.
        VariableDefinition vd = new VariableDefinition("members", VFT_MEMBERS, true, false);
        vd.setHidden(true);
        vd.setWritePermissions(ServerPermissionChecker.getOperatorPermissions());
        addVariableDefinition(vd);

        VariableDefinition groupInfo = new VariableDefinition("groupInfo", VFT_GROUP_INFO, true, true, Lsres.get().getString("grpGroupInfo"));
        vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        addVariableDefinition(groupInfo);
        
        // Read-only view computed from members by getVstaticMembers.
        vd = new VariableDefinition("staticMembers", VFT_STATIC_MEMBERS, true, false, Lsres.get().getString("grpStaticMembers"), "status");
        addVariableDefinition(vd);

        vd = new VariableDefinition("memberStatus", VFT_MEMBER_STATUS, true, false, Lsres.get().getString("grpMemberStatus"), "status");
        addVariableDefinition(vd);
        
        // Read-only. Distributed or nested members expose this variable, and evaluateMemberStatus
        // reads their status from it instead of evaluating the expression.
        vd = new VariableDefinition("groupStatusValue", VFT_GROUP_STATUS_VALUE, true, false);
        addVariableDefinition(vd);

        // The location variable is added only to groups whose path matches the device-groups mask,
        // for example groups created under the device groups branch.
        String devicesGroupMask = ContextUtils.deviceGroupsContextPath("*");
        if (ContextUtils.matchesToMask(devicesGroupMask, getPath(), true, false))
        {
            vd = new VariableDefinition("location", GisUtils.VFT_LOCATION, true, true, Cres.get().getString("location"), "default");
            vd.setIconId("var_location");
            addVariableDefinition(vd);
        }

        // add, remove and call need operator permissions. All three use the same permission object
        // as the propagated remove action.
        FunctionDefinition fd = new FunctionDefinition("add", FIFT_ADD, TableFormat.EMPTY_FORMAT, Lsres.get().getString("grpAddMember"), "default");
        fd.setPermissions(ServerPermissionChecker.getOperatorPermissions());
        addFunctionDefinition(fd);

        fd = new FunctionDefinition("remove", FIFT_REMOVE, TableFormat.EMPTY_FORMAT, Lsres.get().getString("grpRemoveMember"), "default");
        fd.setPermissions(ServerPermissionChecker.getOperatorPermissions());
        addFunctionDefinition(fd);

        fd = new FunctionDefinition("call", FIFT_CALL, FOFT_CALL, Lsres.get().getString("grpCallFunctionForMembers"), "default");
        fd.setPermissions(ServerPermissionChecker.getOperatorPermissions());
        addFunctionDefinition(fd);

        // Carries the context info table. fireEventMemberCountChanged fires it on this group and
        // on every ancestor group.
        EventDefinition ed = new EventDefinition("memberCountChanged", INFO_DEFINITION_FORMAT, Cres.get().getString("conMemberCountChanged"), "status");
        ed.setPermissions(new Permissions());
        addEventDefinition(ed);

        // When the container offers a "create" action, the create-and-add action becomes the
        // default action and the configure action is added as non-default.
        boolean canCreateInGroup = container != null && container.getActionDefinition("create") != null;

        addConfigureAction(!canCreateInGroup);
        addDeleteAction();
        
        if (canCreateInGroup)
        {
            ServerActionDefinition createAndAdd = new CreateAndAddToGroupAction(container);
            createAndAdd.setDefault(true);
            addActionDefinition(createAndAdd);
        }

        addActionDefinition(new CreateNestedGroupAction());
        
        // Accepts both the member type and this group's own type, so items of either kind dropped
        // on the group are handled by this action.
        ReplicateOrAddToGroupAction replicateOrAdd = new ReplicateOrAddToGroupAction("replicateOrAdd", Lsres.get().getString(
                "grpReplicateOrAdd"), true);
        replicateOrAdd.setAcceptedContextTypes(new String[] {memberType, getType()});
        replicateOrAdd.setPermissions(ServerPermissionChecker.getOperatorPermissions());
        addActionDefinition(replicateOrAdd);
                
        ServerActionDefinition filter = new ServerActionDefinition("filter", SearchFilterAction.class);
        filter.setIconId("cm_system_tree");
        filter.setDescription(Lsres.get().getString("ecSearchFilter"));
        filter.setIndex(-300);
        addActionDefinition(filter);

        ServerActionDefinition convertToStatic = new ServerActionDefinition("convertToStatic", ConvertGroupToStatic.class);
        convertToStatic.setDescription(Lsres.get().getString("grpConvertToStatic"));
        convertToStatic.setPermissions(ServerPermissionChecker.getEngineerPermissions());
        // Converting to static makes sense only when a validity expression exists. setVchildInfo
        // recomputes this flag after each configuration change.
        convertToStatic.setEnabled(getGroupObject().getValidityExpression().length() > 0);
        addActionDefinition(convertToStatic);
        
        // Key code 127 is the Delete key. The action is hidden and propagated to the group's
        // children, so it is offered on members.
        RemoveFromGroupAction removeOp = new RemoveFromGroupAction("proRemoveFromGroup", Lsres.get().getString("grpRemoveFromGroup"), this);
        removeOp.setAccelerator(KeyStroke.getKeyStroke(127, 0)); // Delete key
        removeOp.setIconId("cm_remove_from_group");
        removeOp.setHidden(true);
        removeOp.setPermissions(ServerPermissionChecker.getOperatorPermissions());
        addPropagatedActionDefinition(removeOp); 

        // Root-level listeners that track static members disappearing from and reappearing in the
        // tree. destroy detaches them unless the group is being moved.
        getRoot().addEventListener("contextAdded", contextAddedListener);
        getRoot().addEventListener("contextRemoved", contextRemovedListener);

        // Manual ordering of members is allowed while there are no dynamic members. install and
        // removeFromDynamicMembers switch reordering off and back on.
        setChildrenSortingEnabled(false);
        setChildrenReorderable(true);
        
        setIconId("st_group");

        addHelpAction("ls_groups");
    }

    @Override
    public void start()
    {
        // Runs after setup, when variables and the member list can be read.
        super.start();

        showMemberCount.set(getGroupObject().isShowMemberCount());

        try
        {
            // The cache is rebuilt first so that updateStatus below picks the group status from
            // current member entries. Failures here are logged rather than thrown, so members are
            // still notified below.
            evaluateCustomStatuses();

            if (getGroupObject().isAutoReplication())
            {
                updateReplicationOptions(null);
            }
        
            updateStatus();
        }
        catch (ContextException ex)
        {
            Log.GROUPS.error("Error starting group '" + this.toString() + "'", ex);
        }

        // getMembers(true) also yields nested groups and their members, so every context reachable
        // through this group learns that it belongs to it.
        for (String member : getMembers(true))
        {
            ServerContext mc = Server.getContextManager().get(member, getContextManager().getCallerController());
            
            if (mc != null)
            {
                // Uses the group's own caller controller for the notification, not the context
                // manager's.
                mc.addedToGroup(this, callerController);
            }
            else
            {
                Log.GROUPS.debug("Member context not available during group initialization: " + member);
            }
        }
    }

    @Override
    public String getType()
    {
        // The type embeds memberType, so groups with different member types have different context
        // types. addMember also accepts members of exactly this type, which allows nested groups.
        return ContextUtils.createType(GroupContext.class, memberType);
    }
    
    /**
     * Moves one static member row to a new index, for example moving path c to index 0 turns rows
     * a, b, c into c, a, b. An unknown child returns null and changes nothing. Dynamic members are
     * not stored in this table and cannot be reordered.
     */
    @Override
    public DataTable callFreorder(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
    {
        String member = parameters.rec().getString("child");
        int index = parameters.rec().getInt("index");
        DataTable childList;
        
        try
        {
            childList = getVariableClone("members", getContextManager().getCallerController());
            DataRecord record = childList.select("path", member);
            
            if (record == null)
            {
                return null;
            }
            
            childList.reorderRecord(record, index);
            
            setVariable("members", getContextManager().getCallerController(), childList);

            return null;
        }
        catch (ContextException ex)
        {
            // Read and write failures are rethrown unchecked, although the method declares
            // ContextException.
            throw new IllegalStateException(ex);
        }
    }
    
    @Override
    public void setVchildInfo(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
    {
        // Captured before super.setVchildInfo stores the new value, so old and new settings can be
        // compared afterwards.
        Group oldGroup = getGroupObject();
        Group newGroup = DataTableConversion.beanFromTable(value, Group.class, Group.FORMAT, true);
        Map<String, Boolean> hide = new LinkedHashMap<String, Boolean>();
        boolean renaming = !oldGroup.getName().equals(newGroup.getName());
        
        // memberList keeps every reachable member except the dynamic ones, so only stored members
        // are removed and re-added around a rename.
        Collection<String> memberList = getMembers(true);
        memberList.removeAll(getDynamicMembersSnapshot());

        // Records each member's hidden state for this caller before the change. The loop below
        // compares it with the state after the change to fire visibility events.
        for (String member : getMembers(true))
        {
            ServerContext mc = getContextManager().get(member, getContextManager().getCallerController());

            if (mc != null)
            {
                hide.put(mc.getPath(), mc.shouldBeHidden(caller));
            }
            else
            {
                Log.GROUPS.warn("Member not available: " + member);
            }
        }
        
        // During a rename, members are removed while the group still has its old name and re-added
        // after the new name is stored, so their group notifications show the change.
        if (renaming && !memberList.isEmpty())
        {
            for (Iterator<String> memIterRemove = memberList.iterator(); memIterRemove.hasNext();)
            {
                // removeMember is called with failIfDynamic true. Dynamic members are left out of
                // memberList, since the validity expression keeps them.
                this.removeMember(memIterRemove.next(), true);
            }
        }
        
        super.setVchildInfo(def, caller, request, value);
        
        // An empty expression text is turned into null, which makes updateValidityExpression
        // uninstall every dynamic member.
        Expression newValidityExpression = (newGroup.getValidityExpression().length() > 0) ? newGroup.getCachedValidityExpression() : null;
        Expression oldValidityExpression = (oldGroup.getValidityExpression().length() > 0) ? oldGroup.getCachedValidityExpression() : null;

        updateValidityExpression(newValidityExpression, oldValidityExpression);
        // Listeners of the validity expression are swapped from the old list to the new one after
        // the member set is updated.
        updateValidityListeners(newGroup.getValidityListeners(), oldGroup.getValidityListeners());
        
        if (renaming && !memberList.isEmpty())
        {
            for (Iterator<String> memIterAdd = memberList.iterator(); memIterAdd.hasNext();)
            {
                this.addMember(memIterAdd.next());
            }
        }

        // A member that became hidden causes a visible-child-removed event on its own parent, and
        // one that became visible causes a visible-child-added event. Members with no recorded
        // earlier state are left alone.
        for (String member : getMembers(true))
        {
            ServerContext mc = Server.getContextManager().get(member, getContextManager().getCallerController());

            if (mc == null)
            {
                Log.GROUPS.error("Member not available: " + member);
                continue;
            }

            if (mc.shouldBeHidden(caller) && hide.containsKey(mc.getPath()) && !hide.get(mc.getPath()))
            {
                ((BaseServerContext) mc.getParent()).fireVisibleChildRemoved(member);
            }
            
            if (!mc.shouldBeHidden(caller) && hide.containsKey(mc.getPath()) && hide.get(mc.getPath()))
            {
                ((BaseServerContext) mc.getParent()).fireVisibleChildAdded(member);
            }
        }
        
        // Options are reloaded so that a newly enabled auto-replication registers its listeners at
        // once.
        if (newGroup.isAutoReplication())
        {
            updateReplicationOptions(null);
        }
        
        // memberCountChanged fires only when the showMemberCount flag actually changed.
        if (oldGroup.isShowMemberCount() != newGroup.isShowMemberCount())
        {
            fireEventMemberCountChanged();
        }
        
        // The flag copy is updated after the event fires, so getMemberCount follows the new
        // setting from here on.
        showMemberCount.set(newGroup.isShowMemberCount());
        
        updateStatus();
        
        getActionDefinition("convertToStatic").setEnabled(newGroup.getValidityExpression().length() > 0);
    }

    /**
     * Reconciles dynamicMembers with the contexts the expression selects. For example, with
     * dynamic members {a, b} and targets {b, c}, c is installed, a is removed and uninstalled, and
     * b is untouched. All of this runs under the write lock.
     */
    @Override
    protected void updateValidityExpression(Expression newExpression, Expression oldExpression, boolean onDestroy) throws ContextException
    {
        // Target contexts defined by newExpression and contexts that are already installed as members.
        Set<C> newContexts = getTargetContexts(newExpression);
        List<String> newContextsPath = new LinkedList<String>();

        dynamicMembersLock.writeLock().lock();
        try
        {
            for (Context context : newContexts)
            {
                newContextsPath.add(context.getPath());

                if (!dynamicMembers.contains(context.getPath()))
                {
                    // install takes the write lock again and may take the read lock through
                    // getMembers. The reentrant lock allows both while this thread holds the write
                    // lock.
                    performInstall(context);
                }
            }

            Iterator<String> memberIterator = dynamicMembers.iterator();
            
            while (memberIterator.hasNext())
            {
                String member = memberIterator.next();
                
                if (!newContextsPath.contains(member))
                {
                    // The path is removed from the set through the iterator before uninstall runs,
                    // so the iteration stays valid.
                    memberIterator.remove();
                    performUninstall(get(member, getContextManager().getCallerController()), onDestroy);
                }
            }
        }
        finally
        {
            dynamicMembersLock.writeLock().unlock();
        }
    }
    
    public DataTable getVgroupInfo(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
    {
        DataTable value = new SimpleDataTable(VFT_GROUP_INFO, 1);
        value.rec().setValue("memberType", memberType);
        
        return value;
    }

    /**
     * Refreshes options from the stored value, then builds one row per writable variable of a
     * visible child that belongs to a group and has a replicated or null format. Rows are
     * deduplicated by name, so the first child to define a variable supplies its description.
     */
    public DataTable getVreplication(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
    {
        updateReplicationOptions(executeDefaultGetter("replication", caller));

        DataTable res = new SimpleDataTable(def.getFormat().clone());

        for (Context con : getVisibleChildren(callerController))
        {
            List<VariableDefinition> variableDefinitions = con.getVariableDefinitions(callerController);
            
            for (VariableDefinition vd : variableDefinitions)
            {
                if (vd.getGroup() != null && vd.isWritable() && (vd.getFormat() == null || vd.getFormat().isReplicated()))
                {
                    VariableReplicationOptions vro = getReplicationOptions(vd.getName());

                    if (res.select("variable", vd.getName()) == null)
                    {
                        Context cdata = CommonDataUtils.findCommonTable(this, vd.getName());
                        // useMaster shows true only when master use is on and a common table
                        // exists whose path equals the stored master. For example, after the table
                        // moves, the path comparison fails and the box shows false.
                        boolean useMaster = vro != null ? vro.isUseMaster() && cdata != null && cdata.getPath().equals(vro.getMaster()) : false;
                        // The master column shows a readable text, the table's description quoted
                        // with its parent's description. It is "" when there is no common table,
                        // which disables the useMaster cell through the format binding.
                        String master = cdata != null ? "'" + cdata.getDescription() + "' " + Cres.get().getString("in") + " '" + cdata.getParent().getDescription() + "'" : "";
                        
                        res.addRecord().
                                addString(vd.getName()).
                                addString(vd.getDescription()).
                                addBoolean(vro != null ? vro.isReplicate() : false).
                                addBoolean(useMaster).
                                addString(master);
                    }
                }
            }
        }
        
        // Makes the built records conform to the table format before returning.
        res.fixRecords();
        
        return res;
    }

    /**
     * Synchronized on the group, the same lock updateReplicationOptions and destroy hold, so a
     * lookup never sees the set half rebuilt. Returns null for a variable with no options row.
     */
    private synchronized VariableReplicationOptions getReplicationOptions(String variable)
    {
        for (VariableReplicationOptions vro : replicationOptions)
        {
            if (vro.getVariable().equals(variable))
            {
                return vro;
            }
        }

        return null;
    }

    /**
     * Options and listeners are applied from the incoming value before it is stored.
     */
    public void setVreplication(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
    {
        updateReplicationOptions(value);
        executeDefaultSetter(def, caller, value);
    }

    public DataTable getVgroupStatus(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
    {
        // When no value is stored, the configured defaultStatus is converted to a table and
        // returned instead.
        DataTable value = executeDefaultGetter(def.getName(), caller, true, defaultStatus == null);
        
        return value != null ? value : defaultStatus.toDataTable();
    }

    public void setVgroupStatus(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
    {
        // Stores first, then clears and rebuilds the member status cache under the new rules and
        // recomputes the group status.
        executeDefaultSetter(def, caller, value);
        evaluateCustomStatuses();
        updateStatus();
    }

    public DataTable getVstaticMembers(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
    {
        DataTable res = new SimpleDataTable(def.getFormat().clone());
        
        // Rows are read with the server controller, but each path is checked with the caller's
        // controller, so members the caller cannot reach are left out.
        for (DataRecord mr : getVariable("members", Server.getCallerController()))
        {
            String member = mr.getString("path");
            
            if (get(member, caller) == null)
            {
                continue;
            }
            
            DataRecord rec = res.addRecord();
            rec.addString(member);
        }
        
        return res;
    }

    public DataTable getVmemberStatus(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
    {
        // Lists a snapshot of the concurrent cache. Entries that change during iteration may or
        // may not appear.
        DataTable res = new SimpleDataTable(def.getFormat());
        
        for (Map.Entry<String, GroupStatusEntry> entry : memberStatusCache.entrySet())
        {
            DataRecord rec = res.addRecord();
            rec.addString(entry.getKey());
            rec.addString((entry.getValue() != null ? entry.getValue().getDescription() : null));
        }
        
        return res;
    }

    public DataTable getVgroupStatusValue(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
    {
        return new SimpleDataTable(def.getFormat(), new Object[] {groupStatusValue} );
    }

    /**
     * Synchronized on the group. With null input it reloads the stored replication table. It
     * compares the new options with the previous set to decide which common tables to copy from
     * and which to listen to. It also registers the member update listener for every direct
     * member.
     */
    private synchronized void updateReplicationOptions(DataTable value) throws ContextException, DataTableException
    {
        if (value == null)
        {
            value = getVariable("replication", getContextManager().getCallerController());
        }
        
        // The old options are copied before the clear, because the master-change checks below
        // compare against them.
        Set<VariableReplicationOptions> oldOptions = new HashSet<VariableReplicationOptions>(replicationOptions);
        
        replicationOptions.clear();
        replicationOptions.addAll(DataTableConversion.beansFromTable(value, VariableReplicationOptions.class, VFT_REPLICATION, true));
        
        for (VariableReplicationOptions vro : replicationOptions)
        {
            Context cdata = CommonDataUtils.findCommonTable(this, vro.getVariable());

            // Variables without a common table get no master handling, and any listener state for
            // them is left as it was.
            if (cdata == null)
            {
                continue;
            }

            if (vro.isUseMaster())
            {
                // The bean's master is replaced by the common table's path. This path is what the
                // next call compares against to detect a moved table.
                vro.setMaster(cdata != null ? cdata.getPath() : null);
                VariableReplicationOptions oldVro = getReplicationOptions(oldOptions, vro.getVariable());

                if (cdata != null)
                {
                    // Compares cdata's path against the master kept in the previous options, so a
                    // relocated common table is detected.
                    boolean tablePathChanged = oldVro != null && !Util.equals(cdata.getPath(), oldVro.getMaster());
                    boolean wasNotUsingMaster = oldVro != null && !oldVro.isUseMaster();

                    // A variable that already used master in the previous options with the same
                    // common table is skipped, so the common table is copied out and its listener
                    // attached only when master use is switched on or the table has moved.
                    if (oldVro != null && !tablePathChanged && !wasNotUsingMaster)
                    {
                        continue;
                    }
                    
                    // Runs when master use is newly enabled, when the table has moved, or when the
                    // variable had no previous options. The common table value is pushed to all
                    // members before the listener starts tracking further changes.
                    replicateFromCommonTable(cdata, getMembers(false));
                    addCommonDataListener(cdata);
                }
            }
            else
            {
                // Turning master use off detaches the group from that common table's updates.
                removeCommonDataListener(cdata);
            }
        }
        
        // A mask listener per direct member, so AutoReplicationUpdateListener also hears updates
        // of members addressed by path.
        for (String member : getMembers(false))
        {
            getContextManager().addMaskEventListener(member, "updated", updateListener);
        }
    }

    /**
     * Same lookup as the synchronized overload, but over a given set, such as the old options
     * snapshot.
     */
    private VariableReplicationOptions getReplicationOptions(Set<VariableReplicationOptions> set, String variable)
    {
        for (VariableReplicationOptions vro : set)
        {
            if (vro.getVariable().equals(variable))
            {
                return vro;
            }
        }

        return null;
    }

    private void addCommonDataListener(Context cdata)
    {
        if (cdata != null)
        {
            cdata.addEventListener("updated", commonTableUpdateListener);
        }
    }

    private void removeCommonDataListener(Context cdata)
    {
        if (cdata != null)
        {
            cdata.removeEventListener("updated", commonTableUpdateListener);
        }
    }
    
    /**
     * Returns null when the Group object hides the count. Otherwise it counts members without
     * nested group paths, as getMembers(false) reports them.
     */
    @Override
    public Integer getMemberCount(CallerController cc)
    {
        if (!showMemberCount.get())
        {
            return null;
        }
        
        return getMembers(false, cc).size();
    }
    
    /**
     * Uses the context manager's controller, so the result is not limited by any particular user's
     * access.
     */
    public Collection<String> getMembers(boolean includeSubgroups)
    {
        return getMembers(includeSubgroups, getContextManager().getCallerController());
    }
    
    @Override
    public Collection<String> getMembers(boolean includeSubgroups, CallerController cc)
    {
        return getMembers(includeSubgroups, true, cc);
    }

    /**
     * Static rows are read first and dynamic members second. The LinkedHashSet keeps that order
     * and drops duplicates, such as a path that is both static and dynamic. A path that would
     * close a nesting loop is logged and skipped. Read failures are rethrown as
     * IllegalStateException.
     */
    @Override
    public Collection<String> getMembers(boolean includeSubgroups, boolean detectNestedLoop, CallerController cc)
    {
        try
        {
            Set<String> members = new LinkedHashSet<String>();
            
            for (DataRecord mr : getVariable("members", cc))
            {
                String path = mr.getString("path");
                                
                if (detectNestedLoop && loopedNestingDetected(path))
                {
                    Log.GROUPS.warn("Looped nesting detected while trying to get members '" + toDetailedString());
                    continue;
                }
                
                // Each member contributes whatever getMembersRecursive returns, which includes the
                // nested group's own members.
                members.addAll(getMembersRecursive(path, includeSubgroups, detectNestedLoop, cc));
            }
            
            dynamicMembersLock.readLock().lock();
            try
            {
                for (String member : dynamicMembers)
                {
                    members.addAll(getMembersRecursive(member, includeSubgroups, detectNestedLoop, cc));
                }
            }
            finally
            {
                dynamicMembersLock.readLock().unlock();
            }
            
            return members;
        }
        catch (ContextException ex)
        {
            throw new IllegalStateException(ex);
        }
    }

    
    /**
     * A path the controller cannot resolve contributes nothing. With includeSubgroups true the
     * context's own path is added. In every case the context's own getMembers result is added,
     * which for a nested group expands its members further.
     */
    private Set<String> getMembersRecursive(String path, boolean includeSubgroups, boolean detectNestedLoop, CallerController cc)
    {
        Set<String> members = new LinkedHashSet<String>();
        
        ServerContext<ServerContext, ServerContextManager> con = getContextManager().get(path, cc);
        
        if (con != null)
        {
            if (includeSubgroups)
            {
                members.add(con.getPath());
            }

            for (String member : con.getMembers(includeSubgroups, detectNestedLoop, cc))
            {
                members.add(member);
            }
        }

        return members;
    }

    /**
     * Adds the path taken from the input. Errors from addMember reach the caller as
     * ContextException.
     */
    public DataTable callFadd(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
    {
        String path = parameters.rec().getString("context");
        
        addMember(path);
        
        return null;
    }

    /**
     * Checks access with the group's controller, checks the type (memberType or this group's type)
     * and checks for nesting loops. A path already in the table returns quietly, before any
     * notification. Otherwise it stores a cloned table with the new row, then runs addToGroup.
     */
    public void addMember(String path) throws ContextException, DataTableException
    {
        ServerContext member = Server.getContextManager().get(path, callerController);
        
        if (member == null)
        {
            throw new ContextException(Lsres.get().getString("grpNoAccessToMember") + path);
        }

        if (!ContextUtils.isDerivedFrom(member.getType(), memberType) && !ContextUtils.isDerivedFrom(member.getType(), getType()))
        {
            throw new ContextException(Lsres.get().getString("grpInvalidMemberType") + member.getType());
        }

        // Rejects the group itself and any of its ancestor groups as a member, for example adding
        // a parent group to its own child.
        if (loopedNestingDetected(path))
        {
            throw new ContextException(Lsres.get().getString("grpLoopedNesting"));
        }
        
        DataTable members = getVariableClone("members", getContextManager().getCallerController());

        if (members.select("path", path) != null)
        {
            return;
        }

        members.addRecord().addString(path);
        
        setVariable("members", getContextManager().getCallerController(), members);

        addToGroup(member);
    }

    /**
     * Notifies the member and its nested contexts of membership in this group and every ancestor
     * group, then registers leaf members for status and replication. After that it refreshes
     * replication, recomputes status and fires memberCountChanged.
     */
    private void addToGroup(ServerContext member) throws ContextException, DataTableException
    {
        CallerController caller = getUserContext() != null ? getUserContext().getCallerController() : getContextManager().getCallerController();
        
        member.addedToGroup(this, caller);

        for (GroupContext gc : getGroups())
        {
            member.addedToGroup(gc, caller);
        }

        fireVisibleChildAdded(member.getPath());

        // With subgroups included, nested group contexts also learn that they now sit under this
        // group and its ancestors.
        Collection<String> members = member.getMembers(true, getContextManager().getCallerController());
        
        for (String recursiveMemberPath : members)
        {
            ServerContext recursiveMember = Server.getContextManager().get(recursiveMemberPath, caller);

            if (recursiveMember == null)
            {
                continue;
            }

            recursiveMember.addedToGroup(this, caller);
            
            for (GroupContext gc : getGroups())
            {
                recursiveMember.addedToGroup(gc, caller);
            }
        }

        // Without subgroups, only the members that nested groups expand to are passed to
        // memberAdded. This attaches the update listener and evaluates their status here and in
        // each ancestor.
        members = member.getMembers(false, getContextManager().getCallerController());
        
        for (String recursiveMemberPath : members)
        {
            ServerContext recursiveMember = Server.getContextManager().get(recursiveMemberPath, caller);

            if (recursiveMember == null)
            {
                continue;
            }

            memberAdded(recursiveMember);
            
            for (GroupContext gc : getGroups())
            {
                gc.memberAdded(recursiveMember);
            }
        }

        // Options are reloaded before copying, so replicateToNewMember sees listeners and masters
        // for the group's current members.
        if (getGroupObject().isAutoReplication())
        {
            updateReplicationOptions(null);
            replicateToNewMember(member.getPath());
        }
        
        updateStatus();

        fireEventMemberCountChanged();
    }

    /**
     * Attaches the auto-replication listener and evaluates this member's status. The true flag
     * recomputes the group status at once.
     */
    @Override
    public void memberAdded(ServerContext recursiveMember) throws ContextException
    {
        recursiveMember.addEventListener("updated", updateListener);
        
        evaluateMemberStatus(recursiveMember, null, null, null, null, null, true);
    }

    /**
     * failIfDynamic is true, so removing a member held by the validity expression fails with a
     * ContextException.
     */
    public DataTable callFremove(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
    {
        String path = parameters.rec().getString("context");
        
        removeMember(path, true);
        
        return null;
    }

    /**
     * An unreachable member only logs a warning. With failIfDynamic set, a dynamic path is
     * refused. Otherwise the path is dropped from the dynamic set, its static row is deleted if
     * present, the listener is detached and removeFromGroup runs. Any exception, including that
     * refusal, is rethrown as ContextRuntimeException.
     */
    @Override
    public void removeMember(String path, boolean failIfDynamic) throws ContextException
    {
        try
        {
            ServerContext member = getContextManager().get(path, getContextManager().getCallerController());
            if (member == null)
            {
                Log.GROUPS.warn("Member not available for removal: " + path);
                return;
            }
            
            dynamicMembersLock.readLock().lock();
            try
            {
                if (failIfDynamic && dynamicMembers.contains(path))
                {
                    throw new ContextException(Lsres.get().getString("grpCannotRemoveDynamic"));
                }
            }
            finally
            {
                dynamicMembersLock.readLock().unlock();
            }
            
            // Runs even when the path was static only. Removing a path that is not in the set
            // changes nothing, but may turn reordering back on.
            removeFromDynamicMembers(member);

            DataTable members = getVariableClone("members", getContextManager().getCallerController());
            DataRecord memberPath = members.select("path", path);
            
            if (memberPath != null)
            {
                members.removeRecords(memberPath);
                setVariable("members", getContextManager().getCallerController(), members);
            }
            
            member.removeEventListener("updated", updateListener);
            
            removeFromGroup(member);
        }
        catch (Exception ex)
        {
            throw new ContextRuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * Rewrites the stored path and moves the status cache entry to the new key. It then re-sends
     * removal and addition notifications to the renamed context so it records the membership under
     * its new path.
     */
    @Override
    public void renameMember(String oldPath, String newPath) throws ContextException
    {
        DataTable members = getVariableClone("members", getContextManager().getCallerController());
        DataRecord memberPath = members.select("path", oldPath);
        
        if (memberPath != null)
        {
            memberPath.setValue("path", newPath);
            setVariable("members", getContextManager().getCallerController(), members);
            
            fireVisibleChildAdded(newPath);
        }
        
        if (memberStatusCache.containsKey(oldPath))
        {
            memberStatusCache.put(newPath, memberStatusCache.remove(oldPath));
        }
        
        ServerContext memberContext = getContextManager().get(newPath, getContextManager().getCallerController());

        memberContext.removedFromGroup(this, callerController);
        memberContext.addedToGroup(this, callerController);
    }

    /**
     * Mirrors addToGroup in reverse order. Leaf members are unregistered from status and
     * replication here and in ancestor groups first. Then nested contexts and the member are told
     * they left. Finally the visible child is removed, replication is refreshed, status is
     * recomputed and the count event fires.
     */
    private void removeFromGroup(ServerContext member) throws ContextException, DataTableException
    {
        CallerController caller = getUserContext() != null ? getUserContext().getCallerController() : getContextManager().getCallerController();
        
        Collection<String> members = member.getMembers(false, getContextManager().getCallerController());
        // Parent groups are sent memberRemoved too, and each keeps the member if it still holds it.
        for (String recursiveMemberPath : members)
        {
            ServerContext recursiveMember = Server.getContextManager().get(recursiveMemberPath, caller);

            if (recursiveMember == null)
            {
                continue;
            }

            memberRemoved(recursiveMember);
            
            for (GroupContext gc : getGroups())
            {
                gc.memberRemoved(recursiveMember);
            }
        }

        members = member.getMembers(true, getContextManager().getCallerController());
        
        for (String recursiveMemberPath : members)
        {
            ServerContext recursiveMember = Server.getContextManager().get(recursiveMemberPath, caller);

            if (recursiveMember == null)
            {
                continue;
            }

            recursiveMember.removedFromGroup(this, callerController);
            
            for (GroupContext gc : getGroups())
            {
                recursiveMember.removedFromGroup(gc, callerController);
            }
        }

        // The member itself is notified last, after its nested contexts.
        member.removedFromGroup(this, callerController);

        for (GroupContext gc : getGroups())
        {
            member.removedFromGroup(gc, callerController);
        }

        fireVisibleChildRemoved(member.getPath());

        if (getGroupObject().isAutoReplication())
        {
            updateReplicationOptions(null);
        }

        updateStatus();

        fireEventMemberCountChanged();
    }

    /**
     * Keeps everything for a path that is still reachable another way. For example, if d1 is both
     * a static member and a member of removed subgroup S, d1 stays, because its static row is
     * still present. Otherwise it drops the cache entry and all listeners and recomputes status.
     */
    @Override
    public void memberRemoved(ServerContext recursiveMember) throws ContextException
    {
        if (getMembers(false).contains(recursiveMember.getPath()))
        {
            return;
        }
        
        memberStatusCache.remove(recursiveMember.getPath());

        recursiveMember.removeEventListener("updated", groupStatusUpdateListener);
        recursiveMember.removeEventListener("variableAdded", variableAddedListener);
        recursiveMember.removeEventListener("updated", updateListener);
        // Also removes the mask listener that updateReplicationOptions registered for this path.
        getContextManager().removeMaskEventListener(recursiveMember.getPath(), "updated", updateListener);

        updateStatus();
    }

    /**
     * Calls the named function on each member with the caller's rights and collects one result row
     * per member. A missing member, a missing function or an exception becomes a failed row
     * instead of stopping the loop.
     */
    public DataTable callFcall(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
    {
        DataRecord params = parameters.rec();

        DataTable res = new SimpleDataTable(def.getOutputFormat());

        for (String member : getMembers(false))
        {
            Context con = getRoot().get(member, caller);

            if (con == null)
            {
                res.addRecord().
                        addString(member).
                        addBoolean(false).
                        addString(Cres.get().getString("conNotAvail"));
                continue;
            }

            // Rows name the member by description and fall back to its path when there is none.
            String memberContextDesc = con.getDescription() != null ? con.getDescription() : con.getPath();
            FunctionDefinition fd = con.getFunctionDefinition(params.getString("function"));

            if (fd == null)
            {
                res.addRecord().
                        addString(memberContextDesc).
                        addBoolean(false).
                        addString(Cres.get().getString("conFuncNotAvail"));
                continue;
            }

            try
            {
                DataTable ret = con.callFunction(fd.getName(), caller, params.getDataTable("parameters"));
                res.addRecord().
                        addString(memberContextDesc).
                        addBoolean(true).
                        addString(null).
                        addDataTable(ret);
            }
            catch (Exception ex)
            {
                res.addRecord().
                        addString(memberContextDesc).
                        addBoolean(false).
                        addString(ex.getMessage());
            }
        }

        return res;
    }

    @Override
    public DataTable callFcopyToChildren(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
    {
        // Delegates to the base implementation but passes this group's requestController in place
        // of the incoming request.
        return super.callFcopyToChildren(def, caller, requestController, parameters);
    }

    /**
     * When group status is disabled, the color is 1 for auto-replicating groups and 0 otherwise.
     * When enabled, it takes the cached entry with the smallest priority number. For example,
     * entries with priority 2 and priority 1 give priority 1's color and description. With no
     * entries the status is normal and the value is null.
     */
    private void updateStatus() throws ContextException
    {
        GroupStatus gs = getGroupStatus();

        if (!gs.isEnabled())
        {
            setStatus(getGroupObject().isAutoReplication() ? STATUS_AUTO_COPY : STATUS_NORMAL, null);
            return;
        }

        GroupStatusEntry active = null;

        CallerController caller = getUserContext() != null ? getUserContext().getCallerController() : getContextManager().getCallerController();

        for (Map.Entry<String, GroupStatusEntry> entry : memberStatusCache.entrySet())
        {
            // Entries for contexts the caller can no longer reach are removed from the cache.
            // Iterating a ConcurrentHashMap while removing from it does not throw.
            Context con = get(entry.getKey(), caller);

            if (con == null)
            {
                memberStatusCache.remove(entry.getKey());
            }

            if (entry.getValue() != null && (active == null || entry.getValue().getPriority() < active.getPriority()))
            {
                active = entry.getValue();
            }
        }

        String oldGroupStatusValue = groupStatusValue;

        if (active != null)
        {
            setStatus(active.getColor(), active.getDescription());
            groupStatusValue = active.getStatus();
        }
        else
        {
            setStatus(STATUS_NORMAL, null);
            groupStatusValue = null;
        }

        // The "updated" event fires only when the status string changed, so repeated recomputation
        // with the same result stays silent.
        if (!Util.equals(groupStatusValue, oldGroupStatusValue))
        {
            fireEvent("updated", "groupStatusValue", getVariable("groupStatusValue", getContextManager().getCallerController()));
        }
    }

    /**
     * Children are the static paths in stored order followed by sorted dynamic paths, without
     * duplicates. Nested group contents are not expanded. The caller argument does not filter this
     * list.
     */
    @Override
    protected Collection<String> getVisibleChildrenImpl(CallerController caller)
    {
        try
        {
            Set<String> members = new LinkedHashSet<String>();
            
            for (DataRecord mr : getVariable("members", getContextManager().getCallerController()))
            {
                String path = mr.getString("path");
                members.add(path);
            }
            
            dynamicMembersLock.readLock().lock();
            try
            {
                for (String member : dynamicMembers)
                {
                    members.add(member);
                }
            }
            finally
            {
                dynamicMembersLock.readLock().unlock();
            }

            return members;
        }
        catch (ContextException ex)
        {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * A path counts as static when it has a row in members, whatever its dynamic state. Read
     * failures become ContextRuntimeException.
     */
    private boolean isStaticMember(String path)
    {
        try
        {
            return getVariable("members", getContextManager().getCallerController()).select("path", path) != null;
        }
        catch (Exception ex)
        {
            throw new ContextRuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * Returns a copy, so callers can change or iterate it without holding the lock.
     */
    private Set<String> getDynamicMembersSnapshot()
    {
        dynamicMembersLock.readLock().lock();
        try
        {
            return new HashSet<String>(dynamicMembers);
        }
        finally
        {
            dynamicMembersLock.readLock().unlock();
        }
    }

    /**
     * A move keeps every listener and membership link. A real destroy detaches root, member,
     * common-table and mask listeners and tells every reachable member it left this group before
     * the base destroy runs.
     */
    @Override
    public void destroy(boolean moving)
    {
        if (!moving)
        {
            getRoot().removeEventListener("contextAdded", contextAddedListener);
            getRoot().removeEventListener("contextRemoved", contextRemovedListener);

            CallerController caller = getUserContext() != null ? getUserContext().getCallerController(): getContextManager().getCallerController();

            for (Map.Entry<String, GroupStatusEntry> entry : memberStatusCache.entrySet())
            {
                Context con = get(entry.getKey(), caller);

                if (con != null)
                {
                    con.removeEventListener("updated", groupStatusUpdateListener);
                    con.removeEventListener("variableAdded", variableAddedListener);
                }
            }

            // Held while iterating, so updateReplicationOptions cannot rebuild the set during the
            // loop.
            synchronized (this)
            {
                for (VariableReplicationOptions vro : replicationOptions)
                {
                    if (vro.isUseMaster())
                    {
                        Context cdata = CommonDataUtils.findCommonTable(this, vro.getVariable());
                        
                        removeCommonDataListener(cdata);
                    }
                }
            }

            for (String member : getMembers(false))
            {
                getContextManager().removeMaskEventListener(member, "updated", updateListener);
            }

            for (String member : getMembers(true))
            {
                ServerContext mc = Server.getContextManager().get(member, getContextManager().getCallerController());
                
                if (mc != null)
                {
                    mc.removedFromGroup(this, callerController);
                }
            }
        }

        super.destroy(moving);
    }

    /**
     * For each replicated variable, copies from the first mapped child into the new member.
     * replicateFromMember skips a target equal to the source, so this copies nothing if the new
     * member is itself first. For master-backed variables, it copies from the common table
     * instead.
     */
    private void replicateToNewMember(String member) throws ContextException
    {
        for (VariableReplicationOptions vro : replicationOptions)
        {
            if (vro.isReplicate())
            {
                List<C> members = getMappedChildren(callerController);
                Context firstMember = members.size() > 0 ? members.get(0) : null;

                if (firstMember != null)
                {
                    replicateFromMember(firstMember, vro.getVariable(), Collections.singletonList(member), null);
                }
            }
            else if (vro.isUseMaster())
            {
                Context cdata = CommonDataUtils.findCommonTable(this, vro.getVariable());

                if (cdata == null)
                {
                    continue;
                }
                
                replicateFromCommonTable(cdata, Collections.singletonList(member));
            }
        }
    }

    /**
     * The source context's name is used as the variable name. Copying happens only when that
     * variable's options use the master and do not auto-replicate. The table's "view" function is
     * called with this group's path, and the result is copied into a clone of each writable target
     * variable, which is then written back.
     */
    private void replicateFromCommonTable(Context source, Collection<String> targets) throws ContextException
    {
        String variable = source.getName();
        VariableReplicationOptions vro = getReplicationOptions(variable);
        
        if (vro != null && vro.isUseMaster() && !vro.isReplicate())
        {
            Log.GROUPS.info("Copying value of variable '" + variable + "' from common table '" + source.getPath() + "' to group members");
            
            DataTable view = source.callFunction("view", callerController, new Object[] {getPath()});
            
            for (String member : targets)
            {
                Context con = getRoot().get(member, callerController);
                
                if (con != null)
                {
                    VariableDefinition rvd = con.getVariableDefinition(variable);
                    
                    if (rvd != null && rvd.isWritable())
                    {
                        EventHelper.fireInfoEvent(this, EventLevel.NOTICE, MessageFormat.format(Lsres.get().getString("grpGroupCopyingFromMaster"), rvd.toString(), source.toString(), con.toString()));
                        Log.GROUPS.info("Group '" + getPath() + "' is copying value of variable '" + variable + "' from master table '" + source.getPath() + "' to '" + con.getPath() + "'");

                        DataTable target = con.getVariableClone(variable, callerController);

                        DataTableReplication.copy(view, target);
                        con.setVariable(rvd.getName(), callerController, target);
                    }
                }
            }            
        }
    }

    /**
     * Guards per variable: if a copy of the same variable is already running, for example when an
     * update caused by this copy comes back, the call is skipped. The source variable must have a
     * replicated format. Each writable target other than the source receives a copy. Errors are
     * logged, and the guard is always released in the finally block.
     */
    private void replicateFromMember(Context source, String variable, Collection<String> targets, Object originator)
    {
        synchronized (variablesUnderCopy)
        {
            if (variablesUnderCopy.contains(variable))
            {
                Log.GROUPS.info("Group context '" + getPath() + "' skipped auto-copying value of variable '" + variable + "': variable is already under copy");
                return;
            }

            variablesUnderCopy.add(variable);
        }

        try
        {
            VariableDefinition svd = source.getVariableDefinition(variable);
            
            if (svd != null && svd.getFormat().isReplicated())
            {
                Log.GROUPS.info("Group context '" + getPath() + "' started to auto-copy value of variable '" + variable + "' from '" + source.getPath() + "' to other group members");
                
                for (String member : targets)
                {
                    Context con = getRoot().get(member, callerController);
                    
                    if (con != null && con != source)
                    {
                        VariableDefinition rvd = con.getVariableDefinition(variable);
                        
                        if (rvd != null && rvd.isWritable())
                        {
                            EventHelper.fireInfoEvent(this, EventLevel.NOTICE, MessageFormat.format(Lsres.get().getString("grpGroupAutoreplicating"), rvd.toString(), source.toString(), con.toString()));
                            Log.GROUPS.info("Group '" + getPath() + "' is auto-copying value of variable '" + variable + "' from '" + source.getPath() + "' to '" + con.getPath() + "'");

                            DataTable sv = source.getVariable(variable, callerController);
                            DataTable rv = con.getVariableClone(variable, callerController);

                            DataTableReplication.copy(sv, rv);
                            // The originating event's originator is carried into the write when
                            // one exists. Otherwise requestController, built around this group, is
                            // used. AutoReplicationUpdateListener skips events whose originator is
                            // this group.
                            con.setVariable(rvd.getName(), callerController, originator != null ? new DefaultRequestController(originator) : requestController, rv);
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Log.GROUPS.warn("Error copying value variable '" + variable + "' to group members", ex);
        }
        finally
        {
            variablesUnderCopy.remove(variable);
        }
    }

    /**
     * Fires on this group and then recursively on each ancestor, casting each one to
     * DefaultGroupContext, so counts shown higher up stay current.
     */
    public void fireEventMemberCountChanged()
    {
        fireEvent("memberCountChanged", createContextInfoTable());

        for (GroupContext gc : getGroups())
        {
            ((DefaultGroupContext) gc).fireEventMemberCountChanged();
        }
    }

    /*
     * Indicates whether specified path is this group or one of its parent groups.
     */
    private boolean loopedNestingDetected(String path)
    {
        // Collects every ancestor group path, walking up through each group's own groups.
        Set<String> parents = getParentGroups(this, new HashSet<String>());

        return (parents.contains(path) || (getPath().equals(path)));
    }

    /**
     * Adds each parent, then that parent's ancestors, into the shared storage set. The recursion
     * ends at groups that belong to no group.
     */
    private static Set<String> getParentGroups(ServerContext<? extends Context, ? extends ServerContextManager> group, Set<String> storage)
    {
        for (GroupContext parent : group.getGroups())
        {
            storage.add(parent.getPath());
            storage.addAll(getParentGroups(parent, storage));
        }
        
        return storage;
    }

    /**
     * Called for each context the validity expression selects. Contexts must derive from
     * memberType itself, so nested groups are not picked up dynamically. Loops are logged and
     * skipped. A context that is also a static member is only recorded as dynamic, without a
     * second addToGroup.
     */
    @Override
    protected void install(ServerContext context) throws ContextException
    {
        if (!ContextUtils.isDerivedFrom(context.getType(), memberType))
        {
            return;
        }

        if (loopedNestingDetected(context.getPath()))
        {
            Log.GROUPS.warn("Looped nesting detected while trying to add dynamic member '" + context.toDetailedString() + "' to group: " + toDetailedString());
            return;
        }

        dynamicMembersLock.writeLock().lock();
        try
        {
            // The first dynamic member turns off manual reordering, because dynamic members have
            // no stored position.
            if (dynamicMembers.size() == 0)
            {
                setChildrenReorderable(false);
            }
            
            dynamicMembers.add(context.getPath());
        }
        finally
        {
            dynamicMembersLock.writeLock().unlock();
        }

        if (!isStaticMember(context.getPath()))
        {
            addToGroup(context);
        }
    }

    /**
     * Drops the dynamic entry. A context that is still a static member stays in the group without
     * removal notifications.
     */
    @Override
    protected void uninstall(ServerContext context, boolean onDestroy) throws ContextException
    {
        removeFromDynamicMembers(context);

        if (!isStaticMember(context.getPath()))
        {
            removeFromGroup(context);
        }
    }

    /**
     * When the last dynamic member leaves, the group becomes reorderable again.
     */
    private void removeFromDynamicMembers(ServerContext context) throws ContextException
    {
        dynamicMembersLock.writeLock().lock();
        try
        {
            dynamicMembers.remove(context.getPath());

            if (dynamicMembers.size() == 0)
            {
                setChildrenReorderable(true);
            }
        }
        finally
        {
            dynamicMembersLock.writeLock().unlock();
        }
    }

    /**
     * Reads childInfo with the context manager's controller each time, so it reflects the latest
     * stored configuration.
     */
    public Group getGroupObject()
    {
        return (Group) getVariableObject("childInfo", getContextManager().getCallerController());
    }
    
    public GroupStatus getGroupStatus()
    {
        return (GroupStatus) getVariableObject("groupStatus", getContextManager().getCallerController());
    }

    @Override
    public boolean isHidesMembers()
    {
        return getGroupObject().isHideMembers();
    }

    @Override
    protected Expression getCurrentValidityExpression()
    {
        // Used by the base class to evaluate dynamic membership.
        return getGroupObject().getCachedValidityExpression();
    }
    
    @Override
    protected List<ValidityListenerInfo> getCurrentValidityListeners()
    {
        return getGroupObject().getValidityListeners();
    }

    /**
     * Clears the cache and, when status is enabled and the expression parses, evaluates every
     * member with one shared evaluator. The group status is recomputed only once, by the caller.
     * Disabled status or a bad expression leaves the cache empty, so updateStatus falls back to
     * the normal state.
     */
    private void evaluateCustomStatuses()
    {
        memberStatusCache.clear();

        GroupStatus gs = getGroupStatus();

        if (!gs.isEnabled())
        {
            return;
        }

        Expression expression = createMemberStatusExpression(gs);
        
        if (expression == null)
        {
            return;
        }
        
        // The caller is null when there is no user context, so member lookups and the evaluator
        // run without a user controller.
        CallerController caller = getUserContext() != null ? getUserContext().getCallerController() : null;
        Evaluator evaluator = new Evaluator(getContextManager(), null, null, caller);

        for (String mc : getMembers(false))
        {
            Context member = getContextManager().get(mc, caller);

            if (member == null)
            {
                continue;
            }

            evaluateMemberStatus(member, null, null, gs, expression, evaluator, false);
        }
    }

    /**
     * Parameters may be null and are filled in as needed: value, status, gs, expression and
     * evaluator. A known status skips evaluation. Every failure stores an error entry rather than
     * throwing. The finally block recomputes the group status when requested, even after an early
     * return.
     */
    private void evaluateMemberStatus(Context member, DataTable value, String status, GroupStatus gs, Expression expression, Evaluator evaluator, boolean updateGroupStatus)
    {
        try
        {
            if (gs == null)
            {
                gs = getGroupStatus();
            }
    
            if (!gs.isEnabled())
            {
                return;
            }
            
            if (expression == null)
            {
                expression = createMemberStatusExpression(gs);
            }
            
            if (expression == null)
            {
                return;
            }
            
            // The entry is null here, so the cache is left unchanged and the previous status stays
            // until a new entry is stored.
            updateMemberStatusCache(member.getPath(), null);
            // Listeners for value changes and for a status variable added later let the member's
            // entry be refreshed by events.
            member.addEventListener("updated", groupStatusUpdateListener);
            member.addEventListener("variableAdded", variableAddedListener);
    
            if (status == null)
            {
                // Members that expose groupStatusValue, such as nested groups, report their status
                // string directly. Other members have the group's status variable evaluated
                // against the expression.
                if (member.getVariableDefinition("groupStatusValue") == null)
                {
                    CallerController caller = getUserContext() != null ? getUserContext().getCallerController() : null;
                    
                    if (evaluator == null)
                    {
                        evaluator = new Evaluator(getContextManager(), null, null, caller);
                    }
                    
                    if (member.getVariableDefinition(gs.getVariable(), caller) == null)
                    {
                        // Failures are stored as an entry with no status color (STATUS_NORMAL),
                        // so a member with an error still appears in memberStatus with the error
                        // description.
                        updateMemberStatusCache(member.getPath(), new GroupStatusEntry(null, STATUS_NORMAL, Cres.get().getString("conVarNotAvail") + gs.getVariable()));    
                        return;
                    }
                    
                    // A value taken from an update event is used as given. Otherwise the member's
                    // variable is read now.
                    if (value == null)
                    {
                        try
                        {
                            value = member.getVariable(gs.getVariable(), caller);
                        }
                        catch (Exception ex)
                        {
                            String message = MessageFormat.format(Cres.get().getString("conErrGettingVar"), gs.getVariable(), member.getPath()) + ex.getMessage();
                            
                            updateMemberStatusCache(member.getPath(), new GroupStatusEntry(null, STATUS_NORMAL, message));
                            Log.GROUPS.warn(message, ex);
                            
                            return;
                        }
                    }
                    
                    // Makes references in the expression resolve against this member and this
                    // variable value.
                    evaluator.getDefaultResolver().setDefaultContext(member);
                    evaluator.getDefaultResolver().setDefaultTable(value);
                    
                    try
                    {
                        status = evaluator.evaluateToString(expression);
                    }
                    catch (Exception ex)
                    {
                        String message = Lsres.get().getString("grpErrEvaluatingStatusExpr") + ex.getMessage();
                        
                        updateMemberStatusCache(member.getPath(), new GroupStatusEntry(null, STATUS_NORMAL, message));
                        Log.GROUPS.warn(message, ex);
    
                        return;
                    }
                }
                else
                {
                    try
                    {
                        status = member.getVariable("groupStatusValue").rec().getString("status");
                    }
                    catch (Exception ex)
                    {
                        String message = Lsres.get().getString("grpErrEvaluatingStatusExpr") + ex.getMessage();
                        
                        updateMemberStatusCache(member.getPath(), new GroupStatusEntry(null, STATUS_NORMAL, message));
                        Log.GROUPS.warn(message, ex);
                        
                        return;
                    }
                }
            }
    
            // The status string must match an entry in the group status configuration. An unknown
            // string is stored as an error entry with the normal color.
            GroupStatusEntry gse = gs.findEntry(status);
    
            if (gse == null)
            {
                String message = Lsres.get().getString("grpErrNoStatusEntry") + status;
                
                Log.GROUPS.warn(message + " (" + toDetailedString() + ")");
                
                updateMemberStatusCache(member.getPath(), new GroupStatusEntry(null, STATUS_NORMAL, message));
    
                return;
            }
    
            updateMemberStatusCache(member.getPath(), gse);
        }
        finally
        {
            if (updateGroupStatus)
            {
                try
                {
                    updateStatus();
                }
                catch (ContextException ex)
                {
                    throw new ContextRuntimeException(ex);
                }
            }
        }
    }

    /**
     * Null paths or entries are ignored, so a null entry never clears an existing cache value.
     */
    private void updateMemberStatusCache(String memberPath, GroupStatusEntry entry)
    {
        if (memberPath != null && entry != null)
        {
            memberStatusCache.put(memberPath, entry);
        }
    }

    /**
     * Returns a syntax-checked expression, or null after logging a parse error. Callers treat null
     * as "do not evaluate".
     */
    private Expression createMemberStatusExpression(GroupStatus gs)
    {
        try
        {
            Expression expression = new Expression(gs.getExpression());
            ExpressionUtils.validateSyntax(expression, true);
            
            return expression;
        }
        catch (SyntaxErrorException ex)
        {
            Log.GROUPS.error("Error parsing member status expression: " + ex.getMessage(), ex);
        }
        
        return null;
    }

    /**
     * Re-evaluates a member's status when it is updated. Distributed members are handled through
     * their groupStatusValue variable and others through the configured status variable. The
     * second lookup with the group's controller drops members the group's user cannot reach.
     */
    private class GroupStatusUpdateListener extends AsyncServerEventListener
    {
        @Override
        public void handle(Event ev)
        {
            Context member = (Context) getContextManager().get(ev.getContext(), getContextManager().getCallerController());
            
            if (member == null)
            {
                return;
            }
            
            DataRecord rec = ev.getData().rec();
            String variable = rec.getString("variable");
            
            if (member.isDistributed())
            {
                if (!variable.equals("groupStatusValue"))
                {
                    return;
                }
                
                if (getContextManager().get(ev.getContext(), callerController) == null)
                {
                    return;
                }
                
                // The status string is taken straight from the event value, so no expression is
                // evaluated for distributed members.
                String status = rec.getDataTable("value").rec().getString("status");

                evaluateMemberStatus(member, null, status, null, null, null, true);
            }
            else
            {
                if (!variable.equals(getGroupStatus().getVariable()))
                {
                    return;
                }
                
                if (getContextManager().get(ev.getContext(), callerController) == null)
                {
                    return;
                }
    
                DataTable value = rec.getDataTable("value");
                
                evaluateMemberStatus(member, value, null, null, null, null, true);
            }
        }
    };
    
    /**
     * Handles a member gaining the configured status variable after joining. The new value is read
     * and the member is evaluated then. Errors are wrapped in EventHandlingException.
     */
    private class VariableAddedListener extends AsyncServerEventListener
    {
        @Override
        public void handle(Event ev) throws EventHandlingException
        {
            try
            {
                Context member = (Context) getContextManager().get(ev.getContext(), getContextManager().getCallerController());
                
                if (member == null)
                {
                    return;
                }
                
                DataRecord rec = ev.getData().rec();
                String variable = rec.getString("name");

                if (!variable.equals(getGroupStatus().getVariable()))
                {
                    return;
                }
    
                if (getContextManager().get(ev.getContext(), callerController) == null)
                {
                    return;
                }
    
                DataTable value = member.getVariable(variable, callerController);
                
                evaluateMemberStatus(member, value, null, null, null, null, true);
            }
            catch (Exception e)
            {
                throw new EventHandlingException(e);
            }
        }
    }

    /**
     * Copies a member's updated variable to all other members when that variable is set to
     * auto-replicate. Updates originated by this group are ignored, and so are variables without
     * replicate set.
     */
    private class AutoReplicationUpdateListener extends ServerEventListener
    {
        @Override
        public void handle(Event ev)
        {
            String variable = ev.getData().rec().getString("variable");
            
            if (ev.getOriginator() == DefaultGroupContext.this)
            {
                Log.GROUPS.debug("Group context '" + getPath() + "' skipped auto-copying value of variable '" + variable + "': update event was originated by this group");
                return;
            }

            VariableReplicationOptions vro = getReplicationOptions(variable);
            
            if (vro == null || !vro.isReplicate())
            {
                return;
            }
            
            Context source = getRoot().get(ev.getContext(), callerController);
            
            if (source == null)
            {
                return;
            }

            replicateFromMember(source, variable, getMembers(false), ev.getOriginator());
        }
    }

    /**
     * Re-copies the common table value to all direct members when the table updates. Errors are
     * logged so the event chain is not broken.
     */
    private class CommonTableUpdateListener extends ServerVariableUpdateListener
    {
        public CommonTableUpdateListener()
        {
            super("value");
        }

        @Override
        public void handleUpdate(Event ev, DataTable variableValue)
        {
            try
            {
                Context cdata = (Context) getContextManager().get(ev.getContext(), callerController);
                
                if (cdata != null)
                {
                    replicateFromCommonTable(cdata, getMembers(false));
                }
            }
            catch (Exception ex)
            {
                Log.GROUPS.warn("Error handling common table update event", ex);
            }
        }
    }
    
    /**
     * When a context appears at a path stored as a static member, for example one recreated after
     * deletion, it rejoins the group through addToGroup.
     */
    private final ServerEventListener contextAddedListener = new AsyncServerEventListener()
    {
        @Override
        public void handle(Event ev)
        {
            String path = ev.getData().rec().getString("context");
            
            ServerContext con = (ServerContext) get(path, callerController);
            
            if (con != null && isStaticMember(con.getPath()))
            {
                try
                {
                    addToGroup(con);
                }
                catch (Exception ex)
                {
                    Log.GROUPS.error("Error processing re-addition of a static member context to context tree", ex);
                }
            }
        }
    };

    /**
     * When a static member's context disappears, its row stays in members. The group only hides
     * it, drops its status entry and recomputes status, so the member can return through
     * contextAddedListener.
     */
    private final ServerEventListener contextRemovedListener = new AsyncServerEventListener()
    {
        @Override
        public void handle(Event ev)
        {
            String path = ev.getData().rec().getString("context");
            
            if (isStaticMember(path))
            {
                fireVisibleChildRemoved(path);
                memberStatusCache.remove(path);
                
                try
                {
                    updateStatus();
                }
                catch (ContextException ex)
                {
                    Log.GROUPS.info("Error updating status of group: " + toDetailedString(), ex);
                }
            }
        }
    };
    
    /**
     * Bean filled from replication rows by DataTableConversion. Equality compares only the
     * variable name.
     */
    public static class VariableReplicationOptions
    {
        private String variable;
        private boolean replicate;
        private boolean useMaster;
        /**
         * Read from the master column, then replaced with the common table's path by
         * updateReplicationOptions when master use is on.
         */
        private String master;
        
        public String getMaster()
        {
            return master;
        }

        public void setMaster(String master)
        {
            this.master = master;
        }

        public void setVariable(String variable)
        {
            this.variable = variable;
        }
        
        public void setReplicate(boolean replicate)
        {
            this.replicate = replicate;
        }

        public void setUseMaster(boolean useMaster)
        {
            this.useMaster = useMaster;
        }

        public boolean isReplicate()
        {
            return replicate;
        }

        public String getVariable()
        {
            return variable;
        }
        
        public boolean isUseMaster()
        {
            return useMaster;
        }
        
        @Override
        public boolean equals(Object o)
        {
            if (o instanceof VariableReplicationOptions)
            {
                return Util.equals(getVariable(), ((VariableReplicationOptions) o).getVariable());
            }
            
            return false;
        }
    }
}
