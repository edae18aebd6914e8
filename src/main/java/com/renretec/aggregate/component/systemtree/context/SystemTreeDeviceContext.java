/*
 * Mirrors one remote proxy context as a node in a Swing system tree. Loading subscribes to the
 * remote context's events and copies its description, type, flags, icon and status into the node.
 * It also turns the remote "actions" table into menu, keyboard, default and drop operations, and
 * matches child nodes to the remote visible children. After that, event listeners keep the node
 * current: action, child, info and status events update it in place, and a destroyed event tears
 * it down. Drops are handled by inverting the type-to-operation map, filtering it by each dropped
 * context's type, and then running one operation or offering a popup menu.
 */
package com.renretec.aggregate.component.systemtree.context;

import com.renretec.aggregate.client.action.ActionExecutor;
import com.renretec.aggregate.client.operation.InvokeActionOperation;
import com.renretec.aggregate.client.operation.InvokeActionsOperation;
import com.renretec.aggregate.client.operation.Operation;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionUtils;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextEventListener;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.protocol.AggreGateDeviceController;
import com.renretec.aggregate.common.protocol.ProxyContext;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.util.UserSettings;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.systemtree.SystemTree;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

/**
 * Serves as the ActionExecutor of every InvokeActionOperation it creates, holding their
 * interruption listeners until the node is destroyed in the primary tree.
 */
public class SystemTreeDeviceContext extends SystemTreeContext implements ActionExecutor {

    /**
     * Shared with every child node and handed to each operation built here, so the whole subtree
     * talks to one device.
     */
    private final AggreGateDeviceController deviceController;

    /**
     * Stays null after the name-only constructor until setRemoteContext is called;
     * updateRemoteData and the listeners dereference it without a check, so it must be set before
     * load.
     */
    private ProxyContext remoteContext;

    /**
     * Set at the end of load; refresh only asks the remote side to reinitialize once this is true.
     */
    private boolean loaded;

    /**
     * When true, load skips the first updateRemoteData call, so listeners and remote data are only
     * pulled by a later refresh.
     */
    private boolean delayedInitialization;

    /**
     * Last "comment" field read from the contextStatus variable or event; getTooltip adds a status
     * line only while this is non-null.
     */
    private String remoteContextStatusComment;

    /**
     * Built from the last action record flagged "default" and run on double-click; it is an
     * instance separate from the menu operation with the same name.
     */
    private InvokeActionOperation defaultAction;

    /**
     * Insertion order is kept, so bindings list copy, then paste, then remote accelerators; one
     * key stroke may map to several operations.
     */
    private final Map<KeyStroke, Set<Operation>> keyBindings = new LinkedHashMap<KeyStroke, Set<Operation>>();

    /**
     * Maps a context type mask from an action's dropSources to the operations that accept drops of
     * contexts of that type; the mask "*" matches any type.
     */
    private final Map<String, Set<Operation>> acceptActions = new HashMap<String, Set<Operation>>();

    /**
     * Guarded by synchronizing on the list itself in the add, remove and clear paths.
     */
    private final List<Runnable> actionInterruptionListeners = new LinkedList<>();

    public SystemTreeDeviceContext(SystemTree systemTree, AggreGateDeviceController deviceController, String name) {
        super(systemTree, name);
        this.deviceController = deviceController;
    }

    /**
     * The node name is derived from the remote path by contextPathToContextName, so siblings are
     * keyed by that name in getChild lookups.
     */
    public SystemTreeDeviceContext(SystemTree systemTree, AggreGateDeviceController deviceController, ProxyContext remoteContext) {
        super(systemTree, ContextUtils.contextPathToContextName(remoteContext.getPath()));

        setRemoteContext(remoteContext);

        this.deviceController = deviceController;
    }

    /**
     * Listener removal is skipped while the global stop flag is set; contextStatusChanged is
     * removed only when the remote context defines that event.
     */
    public void stop() {
        try {
            if (remoteContext != null && !ComponentHelper.isStopFlag()) {
                if (remoteContext.getEventDefinition("contextStatusChanged") != null)
                    remoteContext.removeEventListener("contextStatusChanged", statusChangedListener);

                remoteContext.removeEventListener("destroyed", destroyedListener);
                remoteContext.removeEventListener("infoChanged", infoChangedListener);

                remoteContext.removeEventListener("actionAdded", actionAddedListener);
                remoteContext.removeEventListener("actionRemoved", actionRemovedListener);
                remoteContext.removeEventListener("actionStateChanged", actionStateListener);

                remoteContext.removeEventListener("visibleChildAdded", visibleChildAddedListener);
                remoteContext.removeEventListener("visibleChildRemoved", visibleChildRemovedListener);
            }
        } catch (Exception ex) {
            // Removal failures are only logged at debug level so that super.stop still runs.
            Logger.getLogger("ag.system_tree").debug("Error removing listeners", ex);
        }

        super.stop();
    }

    /**
     * Remote data comes first so that isDynamic reflects the remote "dynamic" flag before deciding
     * whether to refresh; a static node is then refreshed without remote reinitialization.
     */
    public void load() {
        Logger.getLogger("ag.system_tree").debug("Loading " + getPath());

        if (!delayedInitialization)
            updateRemoteData(false);

        if (!isDynamic()) {
            refresh(false, false);
        }

        // Set last, so the refresh above never triggers the remote localReinitialize call.
        loaded = true;
    }

    /**
     * Any ContextException stops the remaining steps, leaving the node partly updated, and is
     * logged as a warning rather than thrown.
     */
    protected void updateRemoteData(boolean refreshChildren) {
        try {
            Logger.getLogger("ag.system_tree").debug("Updating context data for " + getPath());

            remoteContext.addEventListener("destroyed", destroyedListener);
            remoteContext.addEventListener("infoChanged", infoChangedListener);

            remoteContext.addEventListener("actionAdded", actionAddedListener);
            remoteContext.addEventListener("actionRemoved", actionRemovedListener);
            remoteContext.addEventListener("actionStateChanged", actionStateListener);

            remoteContext.addEventListener("visibleChildAdded", visibleChildAddedListener);
            remoteContext.addEventListener("visibleChildRemoved", visibleChildRemovedListener);

            setDescription(remoteContext.getDescription());
            setType(remoteContext.getType());

            // The visibleInfo record supplies the dynamic, childrenReorderable and expanded flags
            // that shape how the tree shows this node.
            DataRecord visibleInfo = remoteContext.getVariable("visibleInfo").rec();

            setDynamic(visibleInfo.getBoolean("dynamic"));
            setChildrenReorderable(visibleInfo.getBoolean("childrenReorderable"));

            if (visibleInfo.getBoolean("expanded"))
                expand();

            setIconId(remoteContext.getIconId());

            // Contexts with a contextStatus variable get a per-status icon plus a status
            // subscription; others use the plain icon id.
            if (hasStatus())
                enableIconUpdateOnStatusChange();
            else
                setIcon(ResourceManager.getImageIcon(remoteContext.getIconId()));

            setupOperations(remoteContext.getVariable("actions"));

            // Dynamic nodes keep their children untouched until loadChildren has fetched them
            // once, so their children load lazily on expansion.
            if (!isDynamic() || isChildrenLoaded())
                updateChildren(remoteContext.getVisibleChildren(), refreshChildren);
            Logger.getLogger("ag.system_tree").debug("Updated context data for " + getPath());
        } catch (ContextException ex) {
            Logger.getLogger("ag.system_tree").warn("Error updating context data", ex);
        }
    }

    @Override
    public void loadChildren() {
        // A dynamic node fetches its visible children only the first time; updateChildren then
        // marks them loaded, so later calls add nothing here.
        super.loadChildren();

        if (!isChildrenLoaded() && isDynamic())
            updateChildren(getRemoteContext().getVisibleChildren(), false);
    }

    /**
     * Builds a key stroke from the event's code and modifiers and passes it to the tree's popup
     * logic, anchored at the selected row's bottom-right corner.
     */
    public void processKeyEvent(KeyEvent e) {
        KeyStroke eventKeyStroke = KeyStroke.getKeyStroke(e.getKeyCode(), e.getModifiers());

        JTree jTree = getSystemTree().getTree();
        TreePath selection = jTree.getSelectionPath();

        if (selection == null)
            return;

        Rectangle rect = jTree.getPathBounds(selection);

        // getPathBounds returns null when the row is not visible, for example under a collapsed
        // parent, so no popup is attempted.
        if (rect == null)
            return;

        // Subtracting one keeps the anchor point inside the row's bounds rather than on its outer
        // edge.
        getSystemTree().maybeShowPopup(jTree, rect.x + rect.width - 1, rect.y + rect.height - 1, eventKeyStroke, true);
    }

    /**
     * Shows a popup next to this node's own row, which need not be the selected row, as during a
     * drop.
     */
    private void showMenu(final JPopupMenu menu) {
        final JTree jTree = getSystemTree().getTree();

        LinkedList<TreeNode> l = new LinkedList<TreeNode>();
        SystemTreeContext ctx = this;

        // getPathBounds needs the full path from the root, so the nodes are collected by walking
        // up the parents and inserting each at the front.
        do {
            l.add(0, ctx.getTreeNode());
            ctx = (SystemTreeContext) ctx.getParent();
        } while (ctx != null);

        Rectangle rect = jTree.getPathBounds(new TreePath(l.toArray()));

        // If the row is not currently displayed, the menu is simply not shown.
        if (rect != null)
            menu.show(jTree, rect.x + rect.width, rect.y + rect.height);
    }

    public void destroy(boolean moving) {
        // Running operations are interrupted only when this node belongs to the primary tree.
        if (getSystemTree().isPrimary())
            interruptActionOperations();

        super.destroy(moving);
    }

    public void onDoubleClick() {
        // Does nothing when no remote action record is flagged as default.
        if (defaultAction != null)
            defaultAction.execute();
    }

    /**
     * Rebuilds all operation state from scratch: operations, key bindings, default action and
     * accept types. It shares the instance monitor with updateChildren and refresh.
     */
    protected synchronized void setupOperations(DataTable actions) throws ContextException {
        clearOperations();
        keyBindings.clear();

        // Copy and paste are always present and always bound to Ctrl+C and Ctrl+V, even when the
        // remote context is null.
        Operation copy = new CopyOperation();
        addOperation(copy);
        registerKeyboardOperation(copy, KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK));

        Operation paste = new PasteOperation();
        addOperation(paste);
        registerKeyboardOperation(paste, KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK));

        defaultAction = null;
        acceptActions.clear();

        if (remoteContext != null) {
            Context parentContext = getParent();
            Context remoteParentContext = null;

            // Only a parent that is itself a device node has a remote context whose propagated
            // actions can apply here.
            if (parentContext instanceof SystemTreeDeviceContext)
                remoteParentContext = ((SystemTreeDeviceContext) parentContext).getRemoteContext();

            if (remoteParentContext != null) {

                VariableDefinition propagatedActions = remoteParentContext.getVariableDefinition("propagatedActions");

                if (propagatedActions != null) {
                    DataTable pActions = remoteParentContext.getVariable(propagatedActions.getName());
                    // Parent actions are added with a default parameter table holding this node's
                    // remote path, so each one acts on this child; they are added before the
                    // node's own actions.
                    addActionOperations(remoteParentContext, pActions, new DataTable(ActionUtils.FORMAT_PROPAGATED_ACTION, new Object[] {remoteContext.getPath()}));
                }

            }

            // Own actions get no default parameters and are registered after any propagated ones.
            addActionOperations(remoteContext, actions, null);
        }

    }

    /**
     * Turns each action record into an operation with its key binding and drop types;
     * actionAddedListener uses it too, for actions added later.
     */
    private void addActionOperations(Context remoteContext, DataTable actions, DataTable defaultParameters) {
        for (DataRecord actionRec : actions) {
            String name = actionRec.getString("name");
            String description = actionRec.getString("description");
            String iconId = actionRec.getString("iconId");
            String group = actionRec.getString("group");
            boolean enabled = actionRec.getBoolean("enabled");
            String executionGroup = actionRec.getString("executionGroup");
            boolean isDefault = actionRec.getBoolean("default");
            String keyStroke = actionRec.getString("accelerator");
            DataTable resourceMasks = actionRec.getDataTable("dropSources");
            // Opening HTML bold makes Swing render the default action's label in bold; both the
            // default and the menu instance get this description.
            if (isDefault) {
                description = "<html><b>" + description;
            }

            if (isDefault)
                defaultAction = createInvokeActionOperation(remoteContext, name, description, iconId, group, enabled, executionGroup);

            // The menu operation is a second instance, separate from defaultAction, built with the
            // same arguments.
            InvokeActionOperation op = createInvokeActionOperation(remoteContext, name, description, iconId, group, enabled, executionGroup);
            op.setDefaultParameters(defaultParameters);

            if (keyStroke != null) {
                // The accelerator text is parsed by KeyStroke.getKeyStroke(String), so it must use
                // that method's key stroke syntax.
                registerKeyboardOperation(op, KeyStroke.getKeyStroke(keyStroke));

            }

            if (resourceMasks != null && resourceMasks.getRecordCount() > 0) {
                for (DataRecord rec : resourceMasks) {
                    // Each resourceMask becomes an accept type; an invalid type makes
                    // addAcceptAction throw IllegalArgumentException out of this loop.
                    addAcceptAction(rec.getString("resourceMask"), op);
                }

            }
            addOperation(op);
        }
    }

    private InvokeActionOperation createInvokeActionOperation(Context remoteContext, String name, String description, String iconId, String group, boolean enabled, String executionGroup) {
        // Receives both the context that owns the action, which may be the parent for propagated
        // actions, and this node's own remote context.
        InvokeActionOperation op = new InvokeActionOperation(name, description, iconId, group, remoteContext, getRemoteContext(), getDeviceController().getSettings());

        op.setEnabled(enabled);
        // Actions with the same executionGroup string share one group id, for example two with
        // "backup" both get "backup".hashCode(); without a group, the operation's own hash code
        // puts it in a group of its own.
        op.setExecutionGroup(executionGroup != null ? executionGroup.hashCode() : op.hashCode());
        op.setExecutor(this);
        op.setDeviceController(deviceController);

        return op;
    }

    /**
     * The LinkedHashSet ignores a repeated operation under the same stroke and keeps the order of
     * registration.
     */
    private void registerKeyboardOperation(Operation op, KeyStroke keyStroke) {
        Set<Operation> ops;

        if (keyBindings.containsKey(keyStroke)) {
            ops = keyBindings.get(keyStroke);

        } else {
            ops = new LinkedHashSet<Operation>();
            keyBindings.put(keyStroke, ops);
        }

        ops.add(op);
    }

    /**
     * False at once for null or empty references or when no drop types are registered; otherwise
     * true if at least one operation survives the type filter.
     */
    public boolean willAccept(Reference[] references) {
        if (references == null || references.length == 0 || acceptActions.size() == 0)
            return false;

        Map<Operation, Set<String>> actionTypes = getAcceptActions(references);
        return !actionTypes.isEmpty();
    }

    /**
     * Starts from every drop-capable operation and narrows the set with each referenced context. A
     * self-drop or a foreign server empties it, and an unresolvable context stops the loop with
     * the set filtered so far.
     */
    private Map<Operation, Set<String>> getAcceptActions(Reference[] references) {
        Map<Operation, Set<String>> actionTypes = revertMap(acceptActions);

        // The loop also ends at the first reference without a context path, so later references
        // are not checked.
        for (int i = 0; i < references.length && references[i].getContext() != null; i++) {

            // Prevent dropping a context onto itself
            if (Util.equals(references[i].getContext(), getRemoteContext().getPath())) {
                actionTypes.clear();
                break;
            }
            // References must name the same server as this node's device; one from another server
            // rules out every operation.
            if (!Util.equals(references[i].getServer(), getDeviceController().getDevice().getName())) {
                actionTypes.clear();
                break;
            }

            // The dropped context is looked up through this node's remote context so its type can
            // be compared with the accepted types.
            Context remoteContext = getRemoteContext().get(references[i].getContext());

            if (remoteContext == null)
                break;

            filterActionsForContext(remoteContext, actionTypes);

            // Once nothing is left there is no point checking further references.
            if (actionTypes.isEmpty())
                break;
        }

        return actionTypes;
    }

    /**
     * Keeps an operation if any of its types is "*" or is a type that the context's type derives
     * from, and removes the others through the iterator.
     */
    private void filterActionsForContext(Context con, Map<Operation, Set<String>> actionTypes) {
        Iterator j = actionTypes.entrySet().iterator();

        while (j.hasNext()) {
            Map.Entry<InvokeActionOperation, Set<String>> entry = (Map.Entry) j.next();
            boolean acceptContext = false;

            for (Iterator k = entry.getValue().iterator(); k.hasNext();) {
                String acceptedContextType = (String) k.next();

                if ("*".equals(acceptedContextType)) {
                    acceptContext = true;

                    break;
                }

                if (ContextUtils.isDerivedFrom(con.getType(), acceptedContextType)) {
                    acceptContext = true;

                    break;
                }
            }

            if (!acceptContext)
                j.remove();
        }
    }

    /**
     * Inverts the type-to-operations map into operation-to-types, for example {"a": {op1}, "b":
     * {op1, op2}} becomes {op1: [a, b], op2: [b]}; a fresh map is built each time, so filtering it
     * leaves acceptActions intact.
     */
    public Map<Operation, Set<String>> revertMap(Map<String, Set<Operation>> acceptActions) {
        Map<Operation, Set<String>> actionTypes = new LinkedHashMap<Operation, Set<String>>();

        for (Map.Entry<String, Set<Operation>> entry : acceptActions.entrySet()) {
            for (Operation op : entry.getValue()) {
                String type = entry.getKey();

                Set<String> types;

                if (actionTypes.containsKey(op)) {
                    types = actionTypes.get(op);

                } else {
                    types = new LinkedHashSet<String>();

                    actionTypes.put(op, types);
                }

                types.add(type);
            }
        }

        return actionTypes;
    }

    /**
     * Runs a drop: with several matching operations it offers a popup menu of them, and with one
     * it runs it at once through a synthetic ActionEvent.
     */
    public void accept(Reference[] references) {
        if (!isSetupComplete()) // It's too early to "drop" to this context (e.g.
            // over "wave" of initial selection)
            return;

        Map<Operation, Set<String>> actionTypes = getAcceptActions(references);

        if (actionTypes.isEmpty())
            return;

        final Set<Operation> dropActions = actionTypes.keySet();
        // These are resolved from the remote root, and references that resolve to nothing are
        // dropped, so the array may be shorter than references.
        Context[] remoteContexts = getRemoteContexts(references);

        if (remoteContexts.length == 0)
            return;
        if (dropActions.size() > 1) {
            final JPopupMenu menu = new JPopupMenu();

            for (final Operation op : dropActions) {
                ActionListener operationListener = prepareDropAction(this, remoteContexts, op, deviceController);
                // An operation whose listener cannot be built, as when a batch lacks the utilities
                // context, is left out of the menu.
                if (operationListener == null)
                    continue;

                JMenuItem item = new JMenuItem(op.getDescription(), ResourceManager.getImageIcon(op.getIconId()));

                item.setEnabled(op.isEnabled());
                item.addActionListener(operationListener);
                menu.add(item);
            }

            showMenu(menu);
            return;
        }

        if (dropActions.size() == 1) {
            Operation op = dropActions.iterator().next();
            ActionListener operationListener = prepareDropAction(this, remoteContexts, op, deviceController);
            if (operationListener != null)
                operationListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
        }

    }

    protected static ActionListener prepareDropAction(SystemTreeDeviceContext target, Context[] remoteContexts, Operation op, AggreGateDeviceController deviceController) {
        // Uses the target node's remote context as drop target and its device controller's
        // settings for the operation.
        return prepareDropAction(target.getRemoteContext(), remoteContexts, op, target.getDeviceController().getSettings(), deviceController);
    }

    /**
     * For several sources it builds one batch through the target's "utilities" child context,
     * adding one action per source with drag-and-drop parameters for that source's remote path.
     * For one source it runs the operation directly. Each listener reports the drop to the main
     * tree before executing.
     */
    public static ActionListener prepareDropAction(final Context remoteTarget, final Context[] con, final Operation op, UserSettings userSettings, AggreGateDeviceController deviceController) {
        ActionListener operationListener = null;
        if (con.length > 1) {
            final Context utilities = remoteTarget.get("utilities");

            // Without a utilities context the user sees a message and null is returned, so callers
            // must skip the operation.
            if (utilities == null) {
                JOptionPane.showMessageDialog(ComponentHelper.getMainFrame(), Cres.get().getString("conNotAvail") + "utilities");
                return null;
            }

            final InvokeActionsOperation ops = new InvokeActionsOperation("Batch: " + op.getName(), op.getDescription(), op.getIconId(), op.getGroup(), utilities, userSettings, deviceController);
            // Local paths of the sources are captured now for the drop notification fired when the
            // listener runs.
            final String[] sourceContext = new String[con.length];

            for (int i = 0; i < con.length; i++) {
                final Context ctx = con[i];
                ops.addAction(remoteTarget.getRemotePath(), op.getName(), ActionUtils.createDndActionParameters(ctx.getRemotePath()));
                sourceContext[i] = ctx.getPath();

            }
            operationListener = new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    ComponentHelper.getMainFrame().getSystemTree().fireDndPerformed(sourceContext, remoteTarget.getPath(), op);
                    ops.execute();
                }

            };
            return operationListener;
        }
        // Reached only with exactly one source; an empty array fails with AssertionError, which
        // accept avoids by returning early.
        if (con.length != 1)
            throw new AssertionError();
        final Context ctx = con[0];
        operationListener = new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                ComponentHelper.getMainFrame().getSystemTree().fireDndPerformed(new String[] {ctx.getPath()}, remoteTarget.getPath(), op);
                op.execute(ActionUtils.createDndActionParameters(ctx.getRemotePath()));

            }

        };
        return operationListener;
    }

    /**
     * Validates both arguments, creates the type's set on first use and ignores an operation
     * already registered for that type.
     */
    public void addAcceptAction(String acceptedContextType, InvokeActionOperation operation) {
        if (!ContextUtils.isValidContextType(acceptedContextType))
            throw new IllegalArgumentException("Illegal context type: " + acceptedContextType);

        if (operation == null)
            throw new IllegalArgumentException("Operation is null");

        Set<Operation> actions;

        if (acceptActions.containsKey(acceptedContextType)) {
            actions = acceptActions.get(acceptedContextType);

        } else {
            actions = new LinkedHashSet<Operation>();

            acceptActions.put(acceptedContextType, actions);
        }

        actions.add(operation);
    }

    /**
     * Returns true only if the operation was registered under that type; for an unknown type the
     * result is false and no entry is created.
     */
    public boolean removeAcceptAction(String acceptedContextType, InvokeActionOperation operation) {
        if (!ContextUtils.isValidContextType(acceptedContextType))
            throw new IllegalArgumentException("Illegal context type: " + acceptedContextType);

        if (operation == null)
            throw new IllegalArgumentException("Operation is null");

        Set<Operation> actions;

        if (acceptActions.containsKey(acceptedContextType)) {
            actions = acceptActions.get(acceptedContextType);

        } else {
            actions = new LinkedHashSet<Operation>();
        }

        return actions.remove(operation);
    }

    @Override
    public void reorder(SystemTreeContext con, final int index) {
        // Only device nodes can be reordered, since the remote "reorder" function needs the moved
        // context's remote path.
        if (con instanceof SystemTreeDeviceContext) {
            final Context reorderedRemoteContext = ((SystemTreeDeviceContext) con).getRemoteContext();

            SwingWorker sw = new SwingWorker() {

                public Object doInBackground() {
                    try {
                        // Runs on the I/O pool; after the remote reorder all children are
                        // destroyed and refresh rebuilds them in the new remote order, and any
                        // failure is only logged.
                        getRemoteContext().callFunction("reorder", new Object[] {reorderedRemoteContext.getPath(), index});
                        destroyChildren(false);
                        refresh();
                    } catch (Exception ex) {
                        Logger.getLogger("ag.system_tree").error("Children reordering failed", ex);
                    }

                    return null;
                }

            };
            ComponentHelper.getIoThreadPool().submit(sw);
        }
    }

    /**
     * Matches children to the remote list in two passes: remove local children whose remote
     * context is gone, optionally refreshing the rest, then create the missing ones. Children are
     * marked loaded even if an exception cut a pass short.
     */
    private synchronized void updateChildren(List<Context> visibleChildren, boolean refresh) {
        try {
            // Destroying unexisting children
            for (Context child : (java.util.List<Context>) getChildren()) {
                SystemTreeDeviceContext ddc = (SystemTreeDeviceContext) child;

                if (!visibleChildren.contains(ddc.getRemoteContext())) {
                    removeChild(child);

                } else if (refresh) {
                    ddc.refresh();
                }
            }

            // Adding new children
            for (Context child : visibleChildren) {
                // Existence is checked by the name derived from the path, so a child with the same
                // name counts as present.
                if (getChild(ContextUtils.contextPathToContextName(child.getPath())) == null)
                    createChild(child.getPath());
            }
        } catch (ContextException ex) {
            Logger.getLogger("ag.system_tree").warn("Error creating children", ex);
        }

        setChildrenLoaded(true);
    }

    private void createChild(String path) throws ContextException {
        // The proxy is taken from the device controller's context manager; an unknown path raises
        // ContextException with the unavailable-context message.
        final ProxyContext con = (ProxyContext) getDeviceController().getContextManager().get(path);

        if (con == null)
            throw new ContextException(Cres.get().getString("conNotAvail") + path);

        final SystemTreeDeviceContext child = new SystemTreeDeviceContext(getSystemTree(), getDeviceController(), con);

        if (getChild(child.getName()) == null)
            addChild(child);
        else
            Logger.getLogger("ag.system_tree").debug("Child '" + child.getName() + "' already exist in " + con.getPath());

        // The child's load runs on the I/O pool so remote calls do not block the caller; load
        // errors are only logged.
        ComponentHelper.getIoThreadPool().submit(new Runnable() {

            public void run() {
                try {
                    child.load();
                } catch (Exception ex) {
                    Logger.getLogger("ag.system_tree").warn("Error loading node: " + child, ex);
                }
            }

        });
    }

    /**
     * Asks the remote side to reinitialize only when requested and the node is loaded, has a
     * remote context and is set up; a failure there is logged and the data is still pulled again.
     */
    public synchronized void refresh(boolean refreshRemoteContext, boolean refreshChildren) {
        if (loaded && refreshRemoteContext && getRemoteContext() != null && isSetupComplete())
            try {
                getRemoteContext().callFunction("localReinitialize");

            } catch (ContextException ex) {
                Logger.getLogger("ag.system_tree").warn("Error reinitializing remote context", ex);
            }

        updateRemoteData(refreshChildren);

        // Status is read again only for contexts that define contextStatus, keeping the status
        // icon and comment current.
        if (hasStatus())
            updateStatus();

        super.refresh();
    }

    public void refresh() {
        // A full refresh: reinitialize the remote context and refresh existing children too.
        refresh(true, true);
    }

    /**
     * True only when a remote context exists and defines a "contextStatus" variable.
     */
    private boolean hasStatus() {
        if (remoteContext != null)
            if (remoteContext.getVariableDefinition("contextStatus") != null)
                return true;

        return false;
    }

    private void updateStatus() {
        try {
            DataRecord rec = getRemoteContext().getVariable("contextStatus").rec();
            remoteContextStatusComment = rec.getString("comment");
            // The status number picks the icon variant through updateIcon.
            updateIcon(rec.getInt("status"));

        } catch (ContextException ex) {
            Logger.getLogger("ag.system_tree").warn("Error getting context status", ex);
        }
    }

    /**
     * Builds an HTML tooltip; for description "Pump", path "a.b" and type "device" it gives
     * "<html>Pump - a.b (device)", plus a status line once a status comment is known.
     */
    public String getTooltip() {
        String tooltip = "<html>" + getDescription();

        if (getRemoteContext() != null)
            tooltip += " - " + getRemoteContext().getPath() + " (" + getType() + ")";

        if (remoteContextStatusComment != null)
            tooltip += "<br>" + Cres.get().getString("status") + ": " + remoteContextStatusComment;

        return tooltip;
    }

    @Override
    public AggreGateDeviceController getDeviceController() {
        return deviceController;
    }

    /**
     * References whose context is not found under the remote root are skipped rather than
     * reported.
     */
    public Context[] getRemoteContexts(Reference[] references) {
        List<Context> res = new LinkedList<Context>();

        for (int i = 0; i < references.length; i++) {
            Context con = getRemoteContext().getRoot().get(references[i].getContext());

            if (con != null)
                res.add(con);
        }

        return res.toArray(new Context[] {});
    }

    public ProxyContext getRemoteContext() {
        return remoteContext;
    }

    public InvokeActionOperation getDefaultAction() {
        return defaultAction;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isFilterable() {
        // Always true for device nodes.
        return true;
    }

    protected void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public Map getKeyBindings() {
        // Returns the live map, so callers see the bindings rebuilt by setupOperations.
        return keyBindings;
    }

    private void updateIcon(int status) {
        try {
            // The status icon name is the icon id plus "_" and the status, for example icon id
            // "dev" and status 2 give "dev_2".
            String iname = remoteContext.getIconId() + "_" + status;

            Logger.getLogger("ag.system_tree").debug("Updating icon in '" + getPath() + "' to '" + iname + "'");

            ImageIcon icon = ResourceManager.getImageIcon(iname);

            // A missing status icon keeps the current icon and only logs a warning.
            if (icon == null)
                Logger.getLogger("ag.system_tree").warn("Error getting icon '" + iname + "' from '" + getPath() + "'");
            else
                setIcon(icon);

        } catch (Exception ex) {
            Logger.getLogger("ag.system_tree").warn("Error updating status icon", ex);
        }
    }

    protected void enableIconUpdateOnStatusChange() throws ContextException {
        // The current status is read before subscribing, so the icon is correct even before the
        // first status event.
        updateStatus();

        remoteContext.addEventListener("contextStatusChanged", statusChangedListener);
    }

    protected void setRemoteContext(ProxyContext remoteContext) {
        this.remoteContext = remoteContext;
    }

    protected void setDelayedInitialization(boolean delayedInitialization) {
        this.delayedInitialization = delayedInitialization;
    }

    /**
     * Walks up from this node, itself included, to the nearest SystemTreeDeviceRootContext, and
     * returns null if there is none.
     */
    public SystemTreeDeviceRootContext getLinkServerContext() {
        Context root = this;

        while (root != null) {
            if (root instanceof SystemTreeDeviceRootContext)
                return (SystemTreeDeviceRootContext) root;

            root = root.getParent();
        }

        return null;
    }

    @Override
    public void addInterruptionListener(Runnable listener) {
        // Listeners are collected here until interruptActionOperations runs them.
        synchronized (actionInterruptionListeners) {
            actionInterruptionListeners.add(listener);
        }
    }

    @Override
    public void removeInterruptionListener(Runnable listener) {
        synchronized (actionInterruptionListeners) {
            actionInterruptionListeners.remove(listener);
        }
    }

    /**
     * Runs listeners on a copy of the list, so a listener that removes itself does not disturb the
     * loop, then clears the list.
     */
    protected void interruptActionOperations() {
        for (Runnable listener : new LinkedList<>(actionInterruptionListeners))
            listener.run();
        synchronized (actionInterruptionListeners) {
            actionInterruptionListeners.clear();
        }

    }

    private final ContextEventListener infoChangedListener = new DefaultContextEventListener() {

        public void handle(Event event) throws EventHandlingException {
            // Re-reads description and type from the remote context instead of from the event
            // data.
            setDescription(remoteContext.getDescription());
            setType(remoteContext.getType());
        }
    };

    private final ContextEventListener statusChangedListener = new DefaultContextEventListener() {

        public void handle(Event ev) {
            // Reads the same "comment" and "status" fields as updateStatus, but from the event
            // data.
            DataRecord rec = ev.getData().rec();
            remoteContextStatusComment = rec.getString("comment");
            updateIcon(rec.getInt("status"));
        }
    };

    private final ContextEventListener visibleChildAddedListener = new DefaultContextEventListener() {

        public void handle(Event event) throws EventHandlingException {
            // The new child's path comes from the event; a failure to create it is logged, not
            // propagated.
            String path = event.getData().rec().getString("path");
            try {
                createChild(path);

            } catch (ContextException ex) {
                Logger.getLogger("ag.system_tree").warn("Error creating child: " + path, ex);
            }
        }
    };

    private final ContextEventListener visibleChildRemovedListener = new DefaultContextEventListener() {

        public void handle(Event event) throws EventHandlingException {
            // The child is removed by the name derived from its path, the same key createChild
            // uses.
            String name = ContextUtils.contextPathToContextName(event.getData().rec().getString("path"));
            removeChild(name);
        }
    };

    private final ContextEventListener destroyedListener = new DefaultContextEventListener() {

        public void handle(Event event) throws EventHandlingException {
            // Tears down this node as a removal rather than a move, so in the primary tree it
            // interrupts running operations.
            destroy(false);
        }
    };

    private final DefaultContextEventListener actionStateListener = new DefaultContextEventListener() {

        public void handle(Event event) throws EventHandlingException {
            DataTable eventDef = event.getData();
            String name = eventDef.rec().getString("name");
            boolean enabled = eventDef.rec().getBoolean("enabled");
            String description = eventDef.rec().getString("description");

            // Updates the enabled state and description of the first InvokeActionOperation whose
            // name matches the event's action name; other operations are skipped.
            Collection<Operation> ops = getOperations();

            for (Operation op : ops) {
                if (!(op instanceof InvokeActionOperation))
                    continue;

                InvokeActionOperation iop = (InvokeActionOperation) op;

                if (name.equals(iop.getName())) {
                    iop.setEnabled(enabled);
                    iop.setDescription(description);
                    break;
                }
            }
        }
    };

    private final ContextEventListener actionAddedListener = new DefaultContextEventListener() {

        public void handle(Event event) throws EventHandlingException {
            // The event data has the same layout as the actions table and is added with no default
            // parameters, including its key bindings and drop types.
            addActionOperations(remoteContext, event.getData(), null);
        }
    };

    private final ContextEventListener actionRemovedListener = new DefaultContextEventListener() {

        public void handle(Event event) throws EventHandlingException {
            String name = event.getData().rec().getString("name");
            // Removes the operation by the action name carried in the event.
            removeOperation(name);
        }
    };

}
