/*
 * Models a group of server contexts of one member type: static members are paths stored in the
 * members variable, and dynamic members are added and dropped through install and uninstall, with
 * getMembers merging both. Membership changes go through addToGroup and removeFromGroup, which
 * attach or detach the event listeners, notify the member, refresh replication options and
 * recompute status. Auto-replication copies a changed variable from one member to the others, and
 * master copying pushes a common table's value to every member. Group status evaluates one
 * expression per member, caches each result in memberStatusCache, and shows the lowest-priority
 * entry as the group's own status. callerController is only assigned in setupMyself, so the code
 * paths that use it depend on setup having run.
 */
package com.renretec.linkserver.group;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.KeyStroke;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextEventListener;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultRequestController;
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
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.ExpressionUtils;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.GroupContext;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.SearchFilterAction;
import com.renretec.linkserver.action.ServerActionDefinition;
import com.renretec.linkserver.cdata.CommonDataUtils;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.context.MappedChildrenContext;
import com.renretec.linkserver.context.NonInteractiveCallerController;
import com.renretec.linkserver.context.ServerEventListener;
import com.renretec.linkserver.event.EventHelper;
import com.renretec.linkserver.user.UserContext;
import com.renretec.linkserver.util.ValidityListenerInfo;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;

/**
 * The visible children of this context are member paths taken from getMembers, not contexts it
 * creates, so children events are fired by hand whenever membership changes.
 */
public class DefaultGroupContext extends MappedChildrenContext implements GroupContext {

    /**
     * Names of the variables registered in setupMyself; members holds only static member paths,
     * while dynamic members live in dynamicMembers.
     */
    public static final String V_REPLICATION = "replication";
    public static final String V_MEMBERS = "members";
    public static final String V_GROUP_INFO = "groupInfo";
    public static final String V_GROUP_STATUS = "groupStatus";
    public static final String V_MEMBER_STATUS = "memberStatus";

    /**
     * Function names; callF<name> and callF methods below serve them by naming convention.
     */
    static final String F_CALL = "call";
    static final String F_REMOVE = "remove";
    public static final String F_ADD = "add";

    private static final String A_REPLICATE_OR_ADD = "replicateOrAdd";
    private static final String A_PRO_REMOVE_FROM_GROUP = "proRemoveFromGroup";
    private static final String A_CREATE_STATUS_TRACKER = "createStatusTracker";
    private static final String A_FILTER = "filter";
    private static final String A_CONVERT_TO_STATIC = "convertToStatic";

    /**
     * The variable, replicate, useMaster and master fields carry the same names as
     * VariableReplicationOptions properties, which updateReplicationOptions fills from this table.
     */
    public static final String VF_REPLICATION_VARIABLE = "variable";
    public static final String VF_REPLICATION_DESCRIPTION = "description";
    public static final String VF_REPLICATION_REPLICATE = "replicate";
    public static final String VF_REPLICATION_USE_MASTER = "useMaster";
    public static final String VF_REPLICATION_MASTER = "master";

    private static final String VF_MEMBERS_PATH = "path";

    public static final String VF_GROUP_INFO_MEMBER_TYPE = "memberType";

    private static final String FIF_REMOVE_CONTEXT = "context";

    private static final String FIF_ADD_CONTEXT = "context";

    private static final String FIF_CALL_FUNCTION = "function";
    private static final String FIF_CALL_PARAMETERS = "parameters";

    /**
     * One string column holding a member context path per record, in the order the members are
     * listed and reordered.
     */
    private static final TableFormat VFT_MEMBERS = FieldFormat.create("<" + VF_MEMBERS_PATH + "><S>").wrap();

    private static final TableFormat VFT_REPLICATION = new TableFormat();

    /**
     * getVgroupInfo builds a fresh one-record table in this format on every read.
     */
    private static final TableFormat VFT_GROUP_INFO = new TableFormat(1, 1);

    /**
     * Assigned in the static block together with its fields.
     */
    private static final TableFormat VFT_MEMBER_STATUS;

    /**
     * Input of the add function: the path of the context to add.
     */
    private static final TableFormat FIFT_ADD = new TableFormat(1, 1, "<" + FIF_ADD_CONTEXT + "><S>");

    /**
     * Input of the remove function: the path of the member to remove.
     */
    private static final TableFormat FIFT_REMOVE = new TableFormat(1, 1, "<" + FIF_REMOVE_CONTEXT + "><S>");

    /**
     * Input of the call function: a function name plus a nested table of parameters passed to each
     * member.
     */
    private static final TableFormat FIFT_CALL = new TableFormat(1, 1);

    /**
     * Output of the call function: one record per member with its context text, a success flag, an
     * error message and the returned table.
     */
    private static final TableFormat FOFT_CALL;

    /**
     * Colors passed to setStatus when status evaluation is disabled; STATUS_NORMAL is also the
     * color of every error entry stored in the status cache.
     */
    public static final int STATUS_NORMAL = 0;
    public static final int STATUS_AUTO_COPY = 1;

    /**
     * Type every member must be derived from; checked in the constructor, callFadd and install.
     */
    private final String memberType;
    /**
     * When it offers a "create" action, the group adds a create-and-add action and makes it the
     * default.
     */
    private final EditableChildrenContext container;
    /**
     * Rebuilt from the replication table on each updateReplicationOptions call and searched by a
     * linear scan on the variable name.
     */
    private final Set<VariableReplicationOptions> replicationOptions = Collections.synchronizedSet(new HashSet<VariableReplicationOptions>());
    /**
     * Used as the request controller for auto-copy writes when the triggering event has no
     * originator, and for callFcopyToChildren.
     */
    private final RequestController requestController = new DefaultRequestController(this);
    /**
     * Names of variables whose value is currently being auto-copied; guarded by its own lock so an
     * update for the same name arriving during a copy does not start a second copy.
     */
    private final List<String> variablesUnderCopy = new LinkedList<>();
    /**
     * Set in setupMyself from the user context, or unchecked when there is none; used for member
     * lookups during replication.
     */
    private CallerController callerController;
    /**
     * Listens on members for changes of the status variable and re-evaluates that member's status.
     */
    private final ContextEventListener groupStatusUpdateListener = new GroupStatusUpdateListener();
    /**
     * Listens on members for any variable update and copies replicated values to the other
     * members.
     */
    private final ContextEventListener updateListener = new AutoReplicationUpdateListener();
    /**
     * Listens on common tables used as masters and re-copies their value when it changes.
     */
    private final ContextEventListener commonTableUpdateListener = new CommonTableUpdateListener();
    /**
     * Members matched dynamically rather than listed in the members variable; kept in TreeSet
     * order, so getMembers lists them in that order after static members.
     */
    private final Set<ServerContext> dynamicMembers = new TreeSet<>();
    /**
     * Weak keys let members that are no longer referenced drop out; a null value marks a member
     * whose evaluation has started but produced no entry yet.
     */
    private final Map<Context, GroupStatusEntry> memberStatusCache = Collections.synchronizedMap(new WeakHashMap<Context, GroupStatusEntry>());
    /**
     * Status returned by getVgroupStatus when no stored value exists.
     */
    private final GroupStatus defaultStatus;

    static {
        // Replication table columns: variable and description are read-only, the two booleans are
        // editable, and master is a read-only text.
        VFT_REPLICATION.addField("<" + VF_REPLICATION_VARIABLE + "><S><F=RK><D=" + Cres.get().getString("property") + ">");
        VFT_REPLICATION.addField("<" + VF_REPLICATION_DESCRIPTION + "><S><F=R><D=" + Cres.get().getString("description") + ">");
        VFT_REPLICATION.addField("<" + VF_REPLICATION_REPLICATE + "><B><D=" + Lsres.get().getString("grpAutoReplication") + ">");
        VFT_REPLICATION.addField("<" + VF_REPLICATION_USE_MASTER + "><B><D=" + Lsres.get().getString("grpUseMaster") + ">");
        VFT_REPLICATION.addField("<" + VF_REPLICATION_MASTER + "><S><F=R><D=" + Lsres.get().getString("grpMasterValue") + ">");

        // The useMaster cell is enabled only when the row is not auto-replicated and master is
        // non-empty, which getVreplication makes true only when a common table was found.
        String ref = "useMaster#enabled";
        String exp = "{" + VF_REPLICATION_REPLICATE + "} == false && {" + VF_REPLICATION_MASTER + "} != ''";
        VFT_REPLICATION.addBinding(ref, exp);

        VFT_GROUP_INFO.addField("<" + VF_GROUP_INFO_MEMBER_TYPE + "><S>");

        VFT_MEMBER_STATUS = new TableFormat();
        // Member status rows: the member path and the description of its current status entry.
        VFT_MEMBER_STATUS.addField("<member><S><D=" + Cres.get().getString("context") + "><E=context>");
        VFT_MEMBER_STATUS.addField("<status><S><F=N><D=" + Cres.get().getString("status") + ">");

        FIFT_CALL.addField("<" + FIF_CALL_FUNCTION + "><S>");
        FIFT_CALL.addField("<" + FIF_CALL_PARAMETERS + "><T>");

        // Built here because its fields need resource strings.
        FOFT_CALL = new TableFormat();
        FOFT_CALL.addField("<context><S><D=" + Cres.get().getString("context") + ">");
        FOFT_CALL.addField("<successful><B><D=" + Cres.get().getString("successful") + ">");
        FOFT_CALL.addField("<error><S><F=N><D=" + Cres.get().getString("error") + ">");
        FOFT_CALL.addField("<return><T><F=N><D=" + Lsres.get().getString("conRetVal") + ">");
    }

    /**
     * The super call must come first, so the memberType check runs after the base context is
     * built; an invalid type throws IllegalArgumentException.
     */
    public DefaultGroupContext(UserContext userContext, String name, String memberType, EditableChildrenContext container, GroupStatus defaultStatus) {
        super(userContext, name, Logger.getLogger("ag.groups"));

        this.memberType = memberType;
        this.container = container;
        this.defaultStatus = defaultStatus;

        if (!ContextUtils.isValidContextType(memberType)) {
            throw new IllegalArgumentException("Illegal memberType: " + memberType);
        }
    }

    /**
     * Registers the group's variables, functions and actions; callerController is assigned here
     * and later code that reads it relies on this running first.
     */
    @Override
    public void setupMyself() throws ContextException {
        super.setupMyself();

        enableStatus();

        // Members are accessed with the rights of the group's owner when one exists, otherwise
        // without permission checks.
        callerController = getUserContext() != null ? new NonInteractiveCallerController(getUserContext()) : new UncheckedCallerController();
        callerController.getProperties().put("no_update_events", null);

        // The childInfo variable is backed by the Group bean that getGroupObject reads back.
        addChildInfoVariable(Group.FORMAT, false, Group.class, "ls_groups_properties");

        VariableDefinition groupStatus = new VariableDefinition(V_GROUP_STATUS, GroupStatus.FORMAT, true, true, Lsres.get().getString("grpGroupStatus"), "default");
        groupStatus.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        groupStatus.setValueClass(GroupStatus.class);
        addVariableDefinition(groupStatus);

        VariableDefinition replicate = new VariableDefinition(V_REPLICATION, VFT_REPLICATION, true, true, Lsres.get().getString("grpReplicationOptions"), "default");
        replicate.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        replicate.setHelpId("ls_groups_replication_options");
        addVariableDefinition(replicate);

        // The members list is hidden and writable by operators, so adding and removing normally
        // goes through the add and remove functions.
        VariableDefinition vd = new VariableDefinition(V_MEMBERS, VFT_MEMBERS, true, false);
        vd.setHidden(true);
        vd.setWritePermissions(ServerPermissionChecker.getOperatorPermissions());
        addVariableDefinition(vd);

        VariableDefinition groupInfo = new VariableDefinition(V_GROUP_INFO, VFT_GROUP_INFO, true, true, Lsres.get().getString("grpGroupInfo"));
        vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        addVariableDefinition(groupInfo);

        // Computed from memberStatusCache on each read by getVmemberStatus.
        vd = new VariableDefinition(V_MEMBER_STATUS, VFT_MEMBER_STATUS, true, false, Lsres.get().getString("grpMemberStatus"), "status");
        addVariableDefinition(vd);

        FunctionDefinition fd = new FunctionDefinition(F_ADD, FIFT_ADD, TableFormat.EMPTY_FORMAT, Lsres.get().getString("grpAddMember"), "default");
        fd.setPermissions(ServerPermissionChecker.getOperatorPermissions());
        addFunctionDefinition(fd);

        fd = new FunctionDefinition(F_REMOVE, FIFT_REMOVE, TableFormat.EMPTY_FORMAT, Lsres.get().getString("grpRemoveMember"), "default");
        fd.setPermissions(ServerPermissionChecker.getOperatorPermissions());
        addFunctionDefinition(fd);

        fd = new FunctionDefinition(F_CALL, FIFT_CALL, FOFT_CALL, Lsres.get().getString("grpCallFunctionForMembers"), "default");
        fd.setPermissions(ServerPermissionChecker.getOperatorPermissions());
        addFunctionDefinition(fd);

        // True only when a container exists and defines a "create" action.
        boolean canCreateInGroup = container != null && container.getActionDefinition("create") != null;

        // The configure action receives the inverse of canCreateInGroup, while createAndAdd below
        // is marked default when it exists.
        addConfigureAction(!canCreateInGroup);
        addDeleteAction();

        if (canCreateInGroup) {
            ServerActionDefinition createAndAdd = new CreateAndAddToGroupAction(container);
            createAndAdd.setDefault(true);
            addActionDefinition(createAndAdd);
        }

        // Restricted to contexts of the member type.
        ReplicateOrAddToGroupAction replicateOrAdd = new ReplicateOrAddToGroupAction(A_REPLICATE_OR_ADD, Lsres.get().getString("grpReplicateOrAdd"), true);
        replicateOrAdd.setAcceptedContextTypes(memberType);
        replicateOrAdd.setPermissions(ServerPermissionChecker.getOperatorPermissions());
        addActionDefinition(replicateOrAdd);

        ServerActionDefinition filter = new ServerActionDefinition(A_FILTER, SearchFilterAction.class);
        filter.setIcon("cm_system_tree");
        filter.setDescription(Lsres.get().getString("ecSearchFilter"));
        filter.setIndex(-300);
        addActionDefinition(filter);

        ServerActionDefinition createStatusTracker = new ServerActionDefinition(A_CREATE_STATUS_TRACKER, CreateStatusTrackerAction.class);
        createStatusTracker.setDescription(Lsres.get().getString("grpCreateStatusTracker"));
        createStatusTracker.setIcon("st_tracker");
        createStatusTracker.setPermissions(ServerPermissionChecker.getManagerPermissions());
        addActionDefinition(createStatusTracker);

        ServerActionDefinition convertToStatic = new ServerActionDefinition(A_CONVERT_TO_STATIC, ConvertGroupToStatic.class);
        convertToStatic.setDescription(Lsres.get().getString("grpConvertToStatic"));
        convertToStatic.setPermissions(ServerPermissionChecker.getEngineerPermissions());
        // Enabled only when the group has a validity expression; setVchildInfo re-evaluates this
        // after each settings change.
        convertToStatic.setEnabled(getGroupObject().getValidityExpression().length() > 0);
        addActionDefinition(convertToStatic);

        RemoveFromGroupAction removeOp = new RemoveFromGroupAction(A_PRO_REMOVE_FROM_GROUP, Lsres.get().getString("grpRemoveFromGroup"), this);
        // Delete key
        removeOp.setAccelerator(KeyStroke.getKeyStroke(127, 0));
        removeOp.setIcon("cm_remove_from_group");
        removeOp.setHidden(true);
        removeOp.setPermissions(ServerPermissionChecker.getOperatorPermissions());
        // Propagated so it is offered on members; hidden and bound to the accelerator above.
        addPropagatedActionDefinition(removeOp);

        // Member order comes from the members variable, so sorting is off and reordering on;
        // install turns reordering off while dynamic members exist.
        setChildrenSortingEnabled(false);
        setChildrenReorderable(true);

        setIconId("st_group");

        addHelpAction("ls_conref_group");
    }

    /**
     * Computes statuses, refreshes replication and sets the group status, logging rather than
     * throwing on ContextException, then tells each member it belongs to the group.
     */
    @Override
    public void start() {
        super.start();

        try {
            evaluateCustomStatuses();

            if (getGroupObject().isAutoReplication()) {
                updateReplicationOptions(null);
            }

            updateStatus();
        } catch (ContextException ex) {
            Logger.getLogger("ag.groups").error("Error starting group '" + toString() + "'", ex);
        }

        // Notify existing members about being added to the group
        for (String member : getMembers()) {
            // Members that resolve to null or to a context other than BaseServerContext are logged
            // as not available and not notified.
            ServerContext mc = (ServerContext) LinkServer.getContextManager().get(member, getContextManager().getCallerController());
            if ((mc != null) && (mc instanceof BaseServerContext)) {
                mc.addedToGroup(this);
            } else {
                Logger.getLogger("ag.groups").error(Cres.get().getString("conNotAvail") + member);
            }
        }
    }

    /**
     * Moves a member's record to the given index inside the members variable; only static members
     * are listed there, and an unknown member returns null without a change.
     */
    @Override
    public DataTable callFreorder(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
        String member = parameters.rec().getString("child");
        int index = parameters.rec().getInt("index");

        try {
            DataTable childList = getVariable(V_MEMBERS, getContextManager().getCallerController());
            DataRecord record = childList.select(VF_MEMBERS_PATH, member);

            if (record == null) {
                return null;
            }

            childList.reorderRecord(record, index);

            setVariable(V_MEMBERS, getContextManager().getCallerController(), childList);
        } catch (ContextException ex) {
            // Failures of the variable read or write surface as IllegalStateException.
            throw new IllegalStateException(ex);
        }

        return null;
    }

    /**
     * Hidden flags of all members are captured before the new settings are applied and compared
     * afterwards, so each member whose visibility flipped gets a child event on its own parent.
     */
    @Override
    public void setVchildInfo(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
        Group oldGroup = getGroupObject();
        Group newGroup = (Group) DataTableConversion.beanFromTable(value, Group.class, Group.FORMAT, true);

        // Insertion-ordered map of member to its hidden flag under the old settings; unresolvable
        // members are left out and skipped later.
        Map<Context, Boolean> hide = new LinkedHashMap<>();
        for (String member : getMembers()) {
            ServerContext mc = (ServerContext) LinkServer.getContextManager().get(member, getContextManager().getCallerController());
            if (mc != null) {
                hide.put(mc, mc.shouldBeHidden());
            } else {
                Logger.getLogger("ag.groups").warn("Member not available: " + member);
            }
        }

        super.setVchildInfo(def, caller, request, value);

        // An empty validity expression is passed on as null for both the new and the old settings.
        String newValidityExpression = newGroup.getValidityExpression().length() > 0 ? newGroup.getValidityExpression() : null;
        String oldValidityExpression = oldGroup.getValidityExpression().length() > 0 ? oldGroup.getValidityExpression() : null;
        updateValidityExpression(newValidityExpression, oldValidityExpression);
        updateValidityListeners(newGroup.getValidityListeners(), oldGroup.getValidityListeners());

        for (String member : getMembers()) {
            ServerContext mc = (ServerContext) LinkServer.getContextManager().get(member, getContextManager().getCallerController());
            if (mc != null) {
                // Example: a member not hidden before that shouldBeHidden now reports true is
                // announced as removed from its parent's visible children; the opposite flip is
                // announced as added.
                if (mc.shouldBeHidden() && hide.containsKey(mc) && !hide.get(mc)) {
                    ((BaseServerContext) mc.getParent()).fireVisibleChildRemoved(member);
                }

                if (!mc.shouldBeHidden() && hide.containsKey(mc) && hide.get(mc)) {
                    ((BaseServerContext) mc.getParent()).fireVisibleChildAdded(member);
                }
            } else {
                Logger.getLogger("ag.groups").error("Member not available: " + member);
            }
        }

        // Auto-replication needs options loaded and member listeners registered, so they are
        // refreshed whenever it is on.
        if (newGroup.isAutoReplication()) {
            updateReplicationOptions(null);
        }

        updateStatus();

        // Reads the new settings rather than the stored object to decide whether conversion to
        // static is possible.
        getActionDefinition(A_CONVERT_TO_STATIC).setEnabled(newGroup.getValidityExpression().length() > 0);
    }

    public DataTable getVgroupInfo(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        DataTable value = new DataTable(VFT_GROUP_INFO, 1);
        value.rec().setValue(VF_GROUP_INFO_MEMBER_TYPE, memberType);
        return value;
    }

    /**
     * Refreshes options from the stored value, then lists each writable, grouped, replicable
     * variable of the visible members once, merging the stored choices with the common table
     * currently found for it.
     */
    public DataTable getVreplication(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        updateReplicationOptions(executeDefaultGetter(V_REPLICATION, caller));

        DataTable res = new DataTable(def.getFormat().clone());

        // Only the first member defining a variable name contributes its description, because
        // later ones fail the select check.
        for (Context con : getVisibleChildren(callerController)) {
            for (VariableDefinition vd : con.getVariableDefinitions(callerController)) {
                // A variable qualifies when it has a group, is writable and has no format or a
                // replicable one.
                if (vd.getGroup() != null && vd.isWritable() && ((vd.getFormat() == null) || vd.getFormat().isReplicated())) {
                    VariableReplicationOptions vro = getReplicationOptions(vd.getName());

                    if (res.select(VF_REPLICATION_VARIABLE, vd.getName()) == null) {
                        Context cdata = CommonDataUtils.findCommonTable(this, vd.getName());

                        // useMaster shows true only when the stored option asks for it and a
                        // common table exists whose path equals the stored master; otherwise it is
                        // false, including for variables with no option.
                        boolean useMaster = vro != null ? vro.isUseMaster() && cdata != null && cdata.getPath().equals(vro.getMaster()) : false;
                        // Master text is empty when no common table is found, which keeps the
                        // useMaster cell disabled through the binding.
                        String master = cdata != null ? "'" + cdata.getDescription() + "' " + Cres.get().getString("in") + " '" + cdata.getParent().getDescription() + "'" : "";

                        res.addRecord()
                                .addString(vd.getName())
                                .addString(vd.getDescription())
                                .addBoolean(vro != null ? vro.isReplicate() : false)
                                .addBoolean(useMaster)
                                .addString(master);
                    }
                }
            }
        }

        res.fixRecords();

        return res;
    }

    /**
     * Locks the group so it reads the set consistently with updateReplicationOptions; returns null
     * when no option names the variable.
     */
    private synchronized VariableReplicationOptions getReplicationOptions(String variable) {
        for (VariableReplicationOptions vro : replicationOptions) {
            if (vro.getVariable().equals(variable)) {
                return vro;
            }
        }

        return null;
    }

    /**
     * Options are rebuilt before the table is stored, so if that step throws the new value is not
     * saved.
     */
    public void setVreplication(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
        updateReplicationOptions(value);
        executeDefaultSetter(def, caller, value);
    }

    /**
     * Falls back to defaultStatus as a table when the default getter yields null.
     */
    public DataTable getVgroupStatus(VariableDefinition vd, CallerController caller, RequestController request) throws ContextException {
        DataTable value = executeDefaultGetter(vd.getName(), caller, true, defaultStatus == null);
        return value != null ? value : defaultStatus.toDataTable();
    }

    /**
     * After storing, every member is re-evaluated against the new settings and the group status is
     * recomputed.
     */
    public void setVgroupStatus(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
        executeDefaultSetter(def, caller, value);

        evaluateCustomStatuses();
        updateStatus();
    }

    /**
     * Copies the cache under the map lock into one record per cached member; members with a null
     * entry get a null status.
     */
    public DataTable getVmemberStatus(VariableDefinition vd, CallerController caller, RequestController request) throws ContextException {
        DataTable res = new DataTable(vd.getFormat());

        synchronized (memberStatusCache) {
            for (Map.Entry<Context, GroupStatusEntry> entry : memberStatusCache.entrySet()) {
                DataRecord rec = res.addRecord();
                rec.addString(entry.getKey().getPath());
                rec.addString(entry.getValue() != null ? entry.getValue().getDescription() : null);
            }

            return res;
        }
    }

    /**
     * Rebuilds the option set from the table (read from the variable when null), starts or stops
     * master copying per variable, and registers the auto-replication listener for every member
     * path.
     */
    private synchronized void updateReplicationOptions(DataTable value) throws ContextException, DataTableException {
        if (value == null) {
            value = getVariable(V_REPLICATION, getContextManager().getCallerController());
        }

        // The previous set is copied before clearing so each option can be compared with its old
        // state.
        Set<VariableReplicationOptions> oldOptions = new HashSet<>(replicationOptions);
        replicationOptions.clear();
        replicationOptions.addAll(DataTableConversion.beansFromTable(value, VariableReplicationOptions.class, VFT_REPLICATION, true));

        for (VariableReplicationOptions vro : replicationOptions) {
            Context cdata = CommonDataUtils.findCommonTable(this, vro.getVariable());

            if (cdata != null) {
                if (vro.isUseMaster()) {
                    vro.setMaster(cdata != null ? cdata.getPath() : null);

                    VariableReplicationOptions oldVro = getReplicationOptions(oldOptions, vro.getVariable());

                    // Example: first load gives no old option, so tablePathChanged is true and the
                    // value is copied; if the old option already used master with the same path,
                    // nothing is copied or re-registered.
                    boolean tablePathChanged = oldVro == null || !Util.equals(cdata.getPath(), oldVro.getMaster());
                    boolean wasNotUsingMaster = oldVro != null && !oldVro.isUseMaster();

                    if (tablePathChanged || wasNotUsingMaster) {
                        // replicateFromCommonTable itself returns early when the variable is also
                        // set to auto-replicate.
                        replicateFromCommonTable(cdata);
                        addCommonDataListener(cdata);
                    }
                } else {
                    // Options that do not use master stop listening to their common table.
                    removeCommonDataListener(cdata);
                }
            }
        }

        // Register event consumers for auto-replication
        for (String member : getMembers()) {
            getContextManager().addMaskEventListener(member, "updated", updateListener);
        }
    }

    /**
     * Same name search as above but over a given set, here the snapshot taken before rebuilding.
     */
    private VariableReplicationOptions getReplicationOptions(Set<VariableReplicationOptions> set, String variable) {
        for (VariableReplicationOptions vro : set) {
            if (vro.getVariable().equals(variable)) {
                return vro;
            }
        }

        return null;
    }

    /**
     * Ignores a null table; otherwise listens for "updated" events on it.
     */
    private void addCommonDataListener(Context cdata) {
        if (cdata != null) {
            cdata.addEventListener("updated", commonTableUpdateListener);
        }
    }

    private void removeCommonDataListener(Context cdata) {
        if (cdata != null) {
            cdata.removeEventListener("updated", commonTableUpdateListener);
        }
    }

    /**
     * Static members come first in stored order, then dynamic members; a LinkedHashSet keeps that
     * order and drops a path listed both ways.
     */
    private Collection<String> getMembers() {
        try {
            Set<String> members = new LinkedHashSet<>();

            for (DataRecord mr : getVariable(V_MEMBERS, getContextManager().getCallerController())) {
                String path = mr.getString(VF_MEMBERS_PATH);
                members.add(path);
            }

            for (ServerContext member : dynamicMembers) {
                members.add(member.getPath());
            }

            return members;
        } catch (ContextException ex) {
            // Failure to read the members variable becomes IllegalStateException, so callers never
            // see a partial list.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Resolves the path with the group's own caller controller, checks it is reachable and of the
     * member type, then appends it and attaches it; adding a path already listed returns null and
     * changes nothing.
     */
    public DataTable callFadd(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
        String context = parameters.rec().getString(FIF_ADD_CONTEXT);
        ServerContext member = (ServerContext) LinkServer.getContextManager().get(context, callerController);

        if (member == null) {
            throw new ContextException(Lsres.get().getString("grpNoAccessToMember") + context);
        }

        // The error message names the member's Java class, not its context type.
        if (!ContextUtils.isDerivedFrom(member.getType(), memberType)) {
            throw new ContextException(Lsres.get().getString("grpInvalidMemberType") + member.getClass().getName());
        }

        DataTable members = getVariable(V_MEMBERS, getContextManager().getCallerController());

        if (members.select(VF_MEMBERS_PATH, context) != null) {
            return null;
        }

        members.addRecord().addString(context);
        setVariable(V_MEMBERS, getContextManager().getCallerController(), members);

        addToGroup(member);
        return null;
    }

    /**
     * Order matters: visible children are told first, then the member, then listeners are attached
     * so later updates replicate, and finally status is evaluated for this one member before the
     * group status is recomputed.
     */
    private void addToGroup(ServerContext member) throws ContextException, DataTableException {
        fireVisibleChildAdded(member.getPath());
        member.addedToGroup(this);

        // Start auto-replication
        member.addEventListener("updated", updateListener);

        if (getGroupObject().isAutoReplication()) {
            updateReplicationOptions(null);
        }

        evaluateMemberStatus(member, null);
        updateStatus();
    }

    /**
     * Unlike add, the member is resolved with the caller's rights, and removing a member that is
     * only dynamic fails.
     */
    public DataTable callFremove(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
        String context = parameters.rec().getString(FIF_REMOVE_CONTEXT);
        ServerContext member = (ServerContext) LinkServer.getContextManager().get(context, caller);

        removeMember(member, true);

        return null;
    }

    /**
     * Drops the path from the members variable when it is listed; a dynamic member with
     * failIfDynamic true throws, while with false it is still detached; every failure is rethrown
     * as ContextRuntimeException.
     */
    @Override
    public void removeMember(ServerContext member, boolean failIfDynamic) throws ContextException {
        try {
            if (member != null) {
                member.removeEventListener("updated", updateListener);
            }

            DataTable members = getVariable(V_MEMBERS, getContextManager().getCallerController());
            DataRecord memberPath = members.select(VF_MEMBERS_PATH, member.getPath());

            if (memberPath != null) {
                members.removeRecord(memberPath);
                setVariable(V_MEMBERS, getContextManager().getCallerController(), members);
            } else if (failIfDynamic) {
                throw new ContextException(Lsres.get().getString("grpCannotRemoveDynamic"));
            }

            removeFromGroup(member);
        } catch (Exception ex) {
            throw new ContextRuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * Undoes addToGroup: status cache entry, both listeners, the path-based mask listener, the
     * visible child and the member's own group link, then refreshes replication and status.
     */
    private void removeFromGroup(ServerContext member) throws ContextException, DataTableException {
        memberStatusCache.remove(member);
        member.removeEventListener("updated", groupStatusUpdateListener);
        member.removeEventListener("updated", updateListener);
        getContextManager().removeMaskEventListener(member.getPath(), "updated", updateListener);
        fireVisibleChildRemoved(member.getPath());
        member.removedFromGroup(this);

        if (getGroupObject().isAutoReplication()) {
            updateReplicationOptions(null);
        }

        updateStatus();
    }

    /**
     * Calls the named function on every member with the caller's rights and collects one result
     * record per member; a failure on one member is recorded and the loop continues with the next.
     */
    public DataTable callFcall(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
        DataRecord params = parameters.rec();
        DataTable res = new DataTable(def.getOutputFormat());

        for (String member : getMembers()) {
            Context con = getRoot().get(member, caller);
            if (con == null) {
                // An unreachable member is reported by path with no return table.
                res.addRecord().addString(member).addBoolean(false).addString(Cres.get().getString("conNotAvail"));

                continue;
            }

            // Members are reported by description when they have one, else by path.
            String memberContextDesc = con.getDescription() != null ? con.getDescription() : con.getPath();

            FunctionDefinition fd = con.getFunctionDefinition(params.getString(FIF_CALL_FUNCTION));

            if (fd == null) {
                res.addRecord().addString(memberContextDesc).addBoolean(false).addString(Cres.get().getString("conFuncNotAvail"));
            } else {
                try {
                    DataTable ret = con.callFunction(fd.getName(), caller, params.getDataTable(FIF_CALL_PARAMETERS));

                    res.addRecord().addString(memberContextDesc).addBoolean(true).addString(null).addDataTable(ret);
                } catch (Exception ex) {
                    res.addRecord().addString(memberContextDesc).addBoolean(false).addString(ex.getMessage());
                }
            }
        }

        return res;
    }

    /**
     * Delegates to the parent, passing the group's own request controller in place of the incoming
     * one.
     */
    @Override
    public DataTable callFcopyToChildren(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
        return super.callFcopyToChildren(def, caller, requestController, parameters);
    }

    /**
     * When status is disabled the color reflects only auto-replication; otherwise the cached entry
     * with the lowest priority number wins, and the status is normal when none exists.
     */
    private void updateStatus() throws ContextException {
        GroupStatus gs = getGroupStatus();

        if (!gs.isEnabled()) {
            setStatus(getGroupObject().isAutoReplication() ? STATUS_AUTO_COPY : STATUS_NORMAL, null);
            return;
        }

        GroupStatusEntry active = null;

        // The cache is a synchronized WeakHashMap, so it is iterated under the map lock.
        synchronized (memberStatusCache) {
            for (Map.Entry<Context, GroupStatusEntry> entry : memberStatusCache.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }

                // Example: entries with priorities 3 and 1 give 1; with equal priorities the first
                // one iterated is kept because the test is strict.
                if (active == null || entry.getValue().getPriority() < active.getPriority()) {
                    active = entry.getValue();
                }
            }
        }

        if (active != null) {
            setStatus(active.getColor(), active.getDescription());
        } else {
            setStatus(STATUS_NORMAL, null);
        }
    }

    /**
     * Children shown under the group are exactly its members.
     */
    @Override
    protected Collection<String> getVisibleChildrenImpl(CallerController caller) {
        return getMembers();
    }

    /**
     * Reads the stored members list on each call, so it reflects edits made through the members
     * variable.
     */
    private boolean isStaticMember(ServerContext context) throws ContextException {
        if (getVariable(V_MEMBERS, getContextManager().getCallerController()).select(VF_MEMBERS_PATH, context.getPath()) != null) {
            return true;
        }

        return false;
    }

    /**
     * On a real destroy the group detaches every listener it placed and tells each member it left;
     * when moving, all links stay in place.
     */
    @Override
    public void destroy(boolean moving) {
        if (!moving) {
            synchronized (memberStatusCache) {
                for (Map.Entry<Context, GroupStatusEntry> entry : memberStatusCache.entrySet()) {
                    entry.getKey().removeEventListener("updated", groupStatusUpdateListener);
                }
            }

            synchronized (this) {
                for (VariableReplicationOptions vro : replicationOptions) {
                    if (vro.isUseMaster()) {
                        Context cdata = CommonDataUtils.findCommonTable(this, vro.getVariable());
                        removeCommonDataListener(cdata);
                    }
                }
            }

            for (String member : getMembers()) {
                getContextManager().removeMaskEventListener(member, "updated", updateListener);
                ServerContext mc = (ServerContext) LinkServer.getContextManager().get(member, getContextManager().getCallerController());

                if (mc != null) {
                    mc.removedFromGroup(this);
                }
            }
        }

        super.destroy(moving);
    }

    /**
     * Copies the common table's "view" result into the same-named variable of each member, but
     * only when that variable's option uses master and is not auto-replicated.
     */
    private void replicateFromCommonTable(Context cdata) throws ContextException {
        String variable = cdata.getName();

        VariableReplicationOptions vro = getReplicationOptions(variable);

        if (vro == null || !vro.isUseMaster() || vro.isReplicate()) {
            return;
        }

        Logger.getLogger("ag.groups").info("Copying value of variable '" + variable + "' from common table '" + cdata.getPath() + "' to group members");

        // The view is requested once with the group's path and reused for every member.
        DataTable view = cdata.callFunction("view", callerController, getPath());

        for (String member : getMembers()) {
            Context con = getRoot().get(member, callerController);
            if (con == null) {
                continue;
            }

            VariableDefinition rvd = con.getVariableDefinition(variable);
            // Members without the variable or with it read-only are skipped silently.
            if (rvd == null || !rvd.isWritable()) {
                continue;
            }

            EventHelper.fireInfoEvent(this, 1, MessageFormat.format(Lsres.get().getString("grpGroupCopyingFromMaster"), rvd.toString(), cdata.toString(), con.toString()));

            Logger.getLogger("ag.groups").info("Group '" + getPath() + "' is copying value of variable '" + variable + "' from master table '" + cdata.getPath() + "' to '" + con.getPath() + "'");

            DataTable target = con.getVariable(variable, callerController);
            // The member's current value is read and overwritten by replication, then written back
            // through the group's caller controller.
            DataTableReplication.copy(view, target);
            con.setVariable(rvd.getName(), callerController, target);
        }
    }

    /**
     * Settings bean stored in the childInfo variable, read with the context manager's caller
     * controller.
     */
    public Group getGroupObject() {
        return (Group) getVariableObject("childInfo", getContextManager().getCallerController());
    }

    public GroupStatus getGroupStatus() {
        return (GroupStatus) getVariableObject(V_GROUP_STATUS, getContextManager().getCallerController());
    }

    @Override
    public boolean isHidesMembers() {
        return getGroupObject().isHideMembers();
    }

    @Override
    protected String getCurrentValidityExpression() {
        return getGroupObject().getValidityExpression();
    }

    @Override
    protected List<ValidityListenerInfo> getCurrentValidityListeners() {
        return getGroupObject().getValidityListeners();
    }

    /**
     * Called for contexts matching the validity rules; contexts of another type and static members
     * are ignored so nothing is attached twice.
     */
    @Override
    protected void install(ServerContext context) throws ContextException {
        if (!ContextUtils.isDerivedFrom(context.getType(), memberType)) {
            return;
        }

        if (isStaticMember(context)) {
            return;
        }

        // Reordering is disabled as soon as the first dynamic member joins, since only static
        // members can be reordered.
        if (dynamicMembers.size() == 0) {
            setChildrenReorderable(false);
        }

        dynamicMembers.add(context);
        addToGroup(context);
    }

    @Override
    protected void uninstall(ServerContext context, boolean onDestroy) throws ContextException {
        // Removed first, so the replication refresh in removeFromGroup no longer lists it.
        dynamicMembers.remove(context);

        // A context that is also a static member stays in the group and keeps its listeners.
        if (!isStaticMember(context)) {
            removeFromGroup(context);
        }

        // Reordering returns once the last dynamic member is gone.
        if (dynamicMembers.size() == 0) {
            setChildrenReorderable(true);
        }
    }

    /**
     * Clears the cache first, so a disabled status or an unparsable expression leaves no member
     * entries; otherwise the expression is parsed once and one evaluator is shared across all
     * members.
     */
    private void evaluateCustomStatuses() {
        memberStatusCache.clear();
        GroupStatus gs = getGroupStatus();

        if (!gs.isEnabled()) {
            return;
        }

        Expression expression = createGroupExpression(gs);

        if (expression == null) {
            return;
        }

        Evaluator evaluator = new Evaluator(getContextManager(), null, null, getUserContext().getCallerController());

        for (String mc : getMembers()) {
            Context member = getContextManager().get(mc, getUserContext().getCallerController());

            if (member == null) {
                continue;
            }

            evaluateMemberStatus(member, null, gs, expression, evaluator);
        }
    }

    private void evaluateMemberStatus(Context member, DataTable value) {
        evaluateMemberStatus(member, value, null, null, null);
    }

    /**
     * Missing arguments are filled in, so this works both for bulk evaluation and for a single
     * member; value, when given, is the new variable value from an update event and saves a read.
     */
    private void evaluateMemberStatus(Context member, DataTable value, GroupStatus gs, Expression expression, Evaluator evaluator) {
        if (gs == null) {
            gs = getGroupStatus();
        }

        if (!gs.isEnabled()) {
            return;
        }

        if (expression == null) {
            expression = createGroupExpression(gs);
        }

        if (expression == null) {
            return;
        }

        if (evaluator == null) {
            evaluator = new Evaluator(getContextManager(), null, null, getUserContext().getCallerController());
        }

        // A null placeholder lists the member in the cache even if evaluation stops early.
        memberStatusCache.put(member, null);

        // The listener is attached before the checks below, so a member whose status variable
        // later appears or changes is evaluated again.
        member.addEventListener("updated", groupStatusUpdateListener);

        if (member.getVariableDefinition(gs.getVariable(), getUserContext().getCallerController()) == null) {
            // Each failure is stored as a normal-colored entry whose description explains the
            // problem, so it shows in the member status table.
            memberStatusCache.put(member, new GroupStatusEntry(null, STATUS_NORMAL, Cres.get().getString("conVarNotAvail") + gs.getVariable()));
            return;
        }

        if (value == null) {
            try {
                value = member.getVariable(gs.getVariable(), getUserContext().getCallerController());
            } catch (Exception ex) {
                String message = MessageFormat.format(Cres.get().getString("conErrGettingVar"), gs.getVariable(), member.getPath()) + ex.getMessage();
                memberStatusCache.put(member, new GroupStatusEntry(null, STATUS_NORMAL, message));
                Logger.getLogger("ag.groups").warn(message, ex);
                return;
            }
        }

        // The member and its variable value become the defaults the expression resolves against.
        evaluator.getDefaultResolver().setDefaultContext(member);
        evaluator.getDefaultResolver().setDefaultTable(value);

        String status;

        try {
            status = evaluator.evaluateToString(expression);
        } catch (Exception ex) {
            String message = Lsres.get().getString("grpErrEvaluatingStatusExpr") + ex.getMessage();
            memberStatusCache.put(member, new GroupStatusEntry(null, STATUS_NORMAL, message));
            Logger.getLogger("ag.groups").warn(message, ex);
            return;
        }

        // The string result selects the status entry; a result with no matching entry is recorded
        // as an error entry.
        GroupStatusEntry gse = gs.findEntry(status);

        if (gse == null) {
            String message = Lsres.get().getString("grpErrNoStatusEntry") + status;
            Logger.getLogger("ag.groups").warn(message);
            memberStatusCache.put(member, new GroupStatusEntry(null, STATUS_NORMAL, message));
            return;
        }

        memberStatusCache.put(member, gse);
    }

    /**
     * Returns null after logging when the expression fails syntax validation, and callers then
     * skip evaluation.
     */
    private Expression createGroupExpression(GroupStatus gs) {
        try {
            Expression expression = new Expression(gs.getExpression());
            ExpressionUtils.validateSyntax(expression, true);
            return expression;
        } catch (SyntaxErrorException ex) {
            Logger.getLogger("ag.groups").error("Error parsing group status expression: " + ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Bean for one replication table row; equals compares only the variable name.
     */
    public static class VariableReplicationOptions {

        private String variable;
        private boolean replicate;
        private boolean useMaster;
        private String master;

        public String getMaster() {
            return master;
        }

        public void setMaster(String master) {
            this.master = master;
        }

        public void setVariable(String variable) {
            this.variable = variable;
        }

        public void setReplicate(boolean replicate) {
            this.replicate = replicate;
        }

        public void setUseMaster(boolean useMaster) {
            this.useMaster = useMaster;
        }

        public boolean isReplicate() {
            return replicate;
        }

        public String getVariable() {
            return variable;
        }

        public boolean isUseMaster() {
            return useMaster;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof VariableReplicationOptions) {
                return Util.equals(getVariable(), ((VariableReplicationOptions) o).getVariable());
            }

            return false;
        }
    }

    /**
     * Ignores updates of any variable other than the configured status variable and evaluates the
     * member with the value carried by the event.
     */
    private class GroupStatusUpdateListener extends ServerEventListener {

        public void handle(Event ev) {
            String var = ev.getData().rec().getString("variable");

            if (!var.equals(getGroupStatus().getVariable())) {
                return;
            }

            Context member = getContextManager().get(ev.getContext(), getUserContext().getCallerController());
            if (member != null) {
                DataTable value = ev.getData().rec().getDataTable("value");
                evaluateMemberStatus(member, value);
                try {
                    updateStatus();
                } catch (ContextException ex) {
                    // A failed status recomputation is rethrown unchecked from the handler.
                    throw new IllegalStateException(ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * Copies a replicable variable's new value from the updated member to every other member,
     * skipping events this group originated and variables already being copied.
     */
    private class AutoReplicationUpdateListener extends ServerEventListener {

        public void handle(Event ev) {
            String var = ev.getData().rec().getString("variable");

            if (ev.getOriginator() == DefaultGroupContext.this) {
                Logger.getLogger("ag.groups").debug("Group context '" + getPath() + "' skipped auto-copying value of variable '" + var + "': update event was originated by this group");
                return;
            }

            VariableReplicationOptions vro = getReplicationOptions(var);

            // Only variables whose option has replicate set are copied.
            if (vro == null || !vro.isReplicate()) {
                return;
            }

            synchronized (variablesUnderCopy) {
                if (variablesUnderCopy.contains(var)) {
                    Logger.getLogger("ag.groups").info("Group context '" + getPath() + "' skipped auto-copying value of variable '" + var + "': variable is already under copy");
                    return;
                }

                // Marked under the lock so that checking and marking happen as one step.
                variablesUnderCopy.add(var);
            }

            try {
                Context src = getRoot().get(ev.getContext(), DefaultGroupContext.this.callerController);

                if (src == null) {
                    return;
                }

                VariableDefinition svd = src.getVariableDefinition(var);
                // Copying needs a replicable format on the source's definition.
                if (svd == null || !svd.getFormat().isReplicated()) {
                    return;
                }

                Logger.getLogger("ag.groups").info("Group context '" + getPath() + "' started to auto-copy value of variable '" + var + "' from '" + src.getPath() + "' to other group members");

                for (String member : getMembers()) {
                    Context con = getRoot().get(member, DefaultGroupContext.this.callerController);
                    // The source itself and unreachable members are skipped, as are members with a
                    // missing or read-only variable below.
                    if (con == null || con == src) {
                        continue;
                    }

                    VariableDefinition rvd = con.getVariableDefinition(var);
                    if (rvd == null || !rvd.isWritable()) {
                        continue;
                    }

                    EventHelper.fireInfoEvent(DefaultGroupContext.this, 1, MessageFormat.format(Lsres.get().getString("grpGroupAutoreplicating"), rvd.toString(), src.toString(), con.toString()));

                    Logger.getLogger("ag.groups").info("Group '" + getPath() + "' is auto-copying value of variable '" + var + "' from '" + src.getPath() + "' to '" + con.getPath() + "'");

                    DataTable sv = src.getVariable(var, DefaultGroupContext.this.callerController);
                    DataTable rv = con.getVariable(var, DefaultGroupContext.this.callerController);
                    DataTableReplication.copy(sv, rv);
                    // Writes use a request controller built from the event's originator when there
                    // is one, otherwise the group's own.
                    con.setVariable(rvd.getName(), DefaultGroupContext.this.callerController, ev.getOriginator() != null ? new DefaultRequestController(ev.getOriginator()) : requestController, rv);
                }
            } catch (Exception ex) {
                Logger.getLogger("ag.groups").warn("Error copying value variable '" + var + "' to group members", ex);
            } finally {
                // Runs for every exit from the try block, including early returns, so the name is
                // always released.
                variablesUnderCopy.remove(var);
            }
        }
    }

    /**
     * Re-copies master values when a common table's "value" variable changes; other updates are
     * ignored and errors are only logged.
     */
    private class CommonTableUpdateListener extends ServerEventListener {

        public void handle(Event ev) {
            try {
                if (ev.getData().rec().getString("variable").equals("value")) {
                    Context cdata = getContextManager().get(ev.getContext(), DefaultGroupContext.this.callerController);
                    if (cdata != null) {
                        replicateFromCommonTable(cdata);
                    }
                }
            } catch (Exception ex) {
                Logger.getLogger("ag.groups").warn("Error handling common table update event", ex);
            }
        }
    }
}
