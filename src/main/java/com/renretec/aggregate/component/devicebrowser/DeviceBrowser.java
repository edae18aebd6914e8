/*
 * Swing panel for exploring one device's contexts: a tree on the left lists contexts, with their
 * variables, functions and events as leaves, and the right panel shows editors for whatever was
 * picked. Expanding a context node for the first time inserts a placeholder row and starts
 * ExpandTreeThread, which loads the children and then shows the context's definition tables. A
 * double-click dispatches on the element type: it refreshes a context, fetches or edits a
 * variable, calls a function, or lists an event's listeners and opens an event log. Remote work
 * runs on background threads. Those threads and the two button handlers share contextName,
 * nodeName and dataTableEditor, which are set by the last double-click.
 */
package com.renretec.aggregate.component.devicebrowser;

import com.renretec.aggregate.client.gui.InternalFrame;
import com.renretec.aggregate.client.util.ClientUtils;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextEventListener;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.protocol.AggreGateDeviceController;
import com.renretec.aggregate.common.protocol.ProxyContext;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.DmfComponent;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;
import com.renretec.aggregate.component.eventlog.EventLog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DeviceBrowser extends DmfComponent {

    /**
     * Supplies the device name for the tree root and the context manager used for every context
     * lookup in this class.
     */
    private AggreGateDeviceController deviceController;
    /**
     * Dotted context path of the last double-clicked node, set in contextTree_mousePressed and
     * read later by the set-variable, call-function and event-listing code.
     */
    private String contextName;
    /**
     * Name of the last double-clicked element; with contextName it selects the variable to set or
     * the function to call.
     */
    private String nodeName;
    private final JSplitPane splitPane = new JSplitPane();
    /**
     * Replaced in jbInit by a tree whose model is rooted at the device node, so this initial empty
     * tree is never shown.
     */
    private JTree contextTree = new JTree();
    private final BorderLayout borderLayout1 = new BorderLayout();
    private final JScrollPane contextTreeScrollPane = new JScrollPane();
    private final JPanel rightPanel = new JPanel();
    private final BoxLayout boxLayout1 = new BoxLayout(rightPanel, BoxLayout.Y_AXIS);
    private final JLabel rightPanelHeader = new JLabel();
    private final JPanel dataEditorPanel = new JPanel();
    private final BoxLayout boxLayout2 = new BoxLayout(dataEditorPanel, BoxLayout.Y_AXIS);
    /**
     * Shared buttons; they are added to dataEditorPanel only below an editor whose table they will
     * submit.
     */
    private final JButton executeFunctionButton = new JButton();
    private final JButton setVariableButton = new JButton();

    /**
     * Builds the UI and sets the split divider 180 pixels from the left. It then starts a thread
     * that calls the debug function of the utilities context. Failures of either step are only
     * logged, so construction never throws.
     */
    public DeviceBrowser(final AggreGateDeviceController deviceController) {
        try {
            this.deviceController = deviceController;
            jbInit();
            splitPane.setDividerLocation(180);

            // Running the remote call on its own thread keeps the constructor from waiting on the
            // device; a failed call or failed cast is caught inside the thread and logged.
            new Thread() {

                @Override
                public void run() {
                    try {
                        ((ProxyContext) deviceController.getContextManager().get("utilities")).callFunction("debug");
                    } catch (Exception ex) {
                        Logger.getLogger("ag.device_browser").warn("Error enabling debug mode", ex);
                    }
                }
            }.start();

        } catch (Exception ex) {
            Logger.getLogger("ag.device_browser").warn("Error creating device browser", ex);
        }
    }

    /**
     * The model is created with asksAllowsChildren set to true, so a node's expand handle depends
     * on the allowsChildren flag and not on its current child count. Context nodes are created
     * with the flag true and show a handle before loading; variable, function, event and message
     * nodes are created with false.
     */
    private void jbInit()
            throws Exception {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(new ContextTreeElement(deviceController.getDevice().getName(), ContextTreeElement.CONTEXT), true);
        contextTree = new JTree(new DefaultTreeModel(root, true));
        this.setLayout(borderLayout1);
        splitPane.setDoubleBuffered(true);
        splitPane.setOneTouchExpandable(true);

        // Expansion triggers lazy loading, mouse presses handle double-clicks and selection
        // browses a loaded context; the three listeners are independent.
        contextTree.addTreeExpansionListener(new DmfDeviceBrowser_contextTree_treeExpansionAdapter(this));
        contextTree.addMouseListener(new DmfDeviceBrowser_contextTree_mouseAdapter(this));
        rightPanel.setLayout(boxLayout1);
        rightPanelHeader.setAlignmentX(Component.CENTER_ALIGNMENT);
        rightPanelHeader.setHorizontalAlignment(SwingConstants.CENTER);
        rightPanelHeader.setHorizontalTextPosition(SwingConstants.CENTER);
        rightPanelHeader.setText("Device Browser started");
        contextTree.addTreeSelectionListener(new DmfDeviceBrowser_contextTree_treeSelectionAdapter(this));
        dataEditorPanel.setLayout(boxLayout2);
        executeFunctionButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        executeFunctionButton.setMnemonic('E');
        executeFunctionButton.setText("Execute Function");
        executeFunctionButton.addActionListener(new DmfDeviceBrowser_executeFunctionButton_actionAdapter(this));
        setVariableButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        setVariableButton.setText("Set Variable");
        setVariableButton.addActionListener(new DeviceBrowser_setVariableButton_actionAdapter(this));
        this.add(splitPane, java.awt.BorderLayout.CENTER);
        splitPane.add(contextTreeScrollPane, JSplitPane.LEFT);
        splitPane.add(rightPanel, JSplitPane.RIGHT);
        rightPanel.add(rightPanelHeader);
        rightPanel.add(dataEditorPanel);
        // Keeps the root collapsed at start, so the user's first expansion of the device node is
        // what starts loading its children.
        contextTree.collapsePath(contextTree.getPathForRow(0));
        // With single selection, contextTree_valueChanged only ever deals with one path.
        contextTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        contextTree.setCellRenderer(new ContextTreeCellRenderer());
        contextTreeScrollPane.getViewport().add(contextTree);
    }

    /**
     * Index 0 is the root (the device itself) and is skipped. Context names are then joined with
     * dots until the first non-context element, and the result is returned early at that point.
     * Example: root > a > b > variable v gives "a.b", so a leaf resolves to its enclosing context.
     * For the root alone the loop does not run and the result is empty.
     */
    public String treePathToContextPath(TreePath path) {
        String p = "";

        for (int i = 1; i < path.getPath().length; i++) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getPathComponent(i);
            ContextTreeElement el = (ContextTreeElement) node.getUserObject();

            if (el.getType() != ContextTreeElement.CONTEXT) {
                return p;
            }

            // The dot is added only between names, never before the first one.
            if (i > 1) {
                p += ".";
            }

            p += el.getName();
        }

        return p;
    }

    /**
     * Loads children only when the node is neither initialized nor already loading. Re-expanding a
     * loaded node, or expanding again while ExpandTreeThread runs, therefore does nothing.
     * beingUpdated is set here before the thread starts and is cleared by that thread when it
     * finishes or fails.
     */
    public void contextTree_treeExpanded(TreeExpansionEvent event) {
        JTree tree = (JTree) event.getSource();
        DefaultTreeModel model = (DefaultTreeModel) tree.getModel();

        DefaultMutableTreeNode parent =
                (DefaultMutableTreeNode) event.getPath().getLastPathComponent();
        ContextTreeElement el = (ContextTreeElement) parent.getUserObject();

        if (!el.isInitialized() && !el.isBeingUpdated()) {
            el.setBeingUpdated(true);
            // Placeholder message row shown until ExpandTreeThread clears the node and fills in the
            // real children.
            model.insertNodeInto(new javax.swing.tree.DefaultMutableTreeNode(new ContextTreeElement("Loading...", ContextTreeElement.MESSAGE), false),
                    parent, parent.getChildCount());
            // Loading runs off the event thread so the tree stays responsive while the device
            // answers.
            new ExpandTreeThread(contextTree, event.getPath()).start();
        }
    }

    /**
     * Removes the children through the model, so the tree is notified of each removal. children()
     * is re-read on every pass because each removal changes the child list. A node without
     * children is left unchanged.
     */
    protected void clearNode(DefaultTreeModel model, DefaultMutableTreeNode node) {
        while (node.children().hasMoreElements()) {
            DefaultMutableTreeNode child =
                    (DefaultMutableTreeNode) node.children().nextElement();
            model.removeNodeFromParent(child);
        }
    }

    /**
     * Adds a centered caption to dataEditorPanel; browseContext uses it to title each of its three
     * tables.
     */
    protected void addLabel(String text) {
        JLabel label = new JLabel(text);
        label.setAlignmentX(Component.CENTER_ALIGNMENT);
        dataEditorPanel.add(label);
    }

    /**
     * Fills the right panel with three DataTableEditors built from the context's "variables",
     * "functions" and "events" variables, each under a caption. It is called after
     * ExpandTreeThread finishes loading and when a loaded context is selected. Any failure,
     * including an unknown path, is shown through ClientUtils.showError at INFO level and can
     * leave the panel partly filled.
     */
    protected void browseContext(String contextPath) {
        try {
            Logger.getLogger("ag.device_browser").debug("Browsing context '" + contextPath + "'");

            rightPanelHeader.setText("<html>Browsing context '<b>" + contextPath + "</b>'</html>");
            // Clearing first keeps repeated browsing from stacking editors below earlier ones.
            dataEditorPanel.removeAll();
            Context con = deviceController.getContextManager().get(contextPath);
            DataTableEditor dte;
            addLabel("Variables defined in context");
            dte = new DataTableEditor(ComponentHelper.getMainFrame(), con.getVariable("variables"), true);
            dte.start();
            dataEditorPanel.add(dte);
            addLabel("Functions defined in context");
            dte = new DataTableEditor(ComponentHelper.getMainFrame(), con.getVariable("functions"), true);
            dte.start();
            dataEditorPanel.add(dte);
            addLabel("Events defined in context");
            dte = new DataTableEditor(ComponentHelper.getMainFrame(), con.getVariable("events"), true);
            dte.start();
            dataEditorPanel.add(dte);
        } catch (Exception ex) {
            ClientUtils.showError(Level.INFO, null, "Error browsing context", ex);
        }
    }

    /**
     * Browses only when the selected node is initialized and not loading. Selecting a context that
     * has not been loaded yet does nothing here, because ExpandTreeThread calls browseContext
     * itself once loading succeeds.
     */
    public void contextTree_valueChanged(TreeSelectionEvent e) {
        String contextPath = treePathToContextPath(e.getPath());
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.getPath().getLastPathComponent();
        ContextTreeElement el = (ContextTreeElement) node.getUserObject();

        if ((el.isInitialized()) && (!el.isBeingUpdated())) {
            this.browseContext(contextPath);
        }
    }

    /**
     * Acts only on a double-click that lands on a row, since getPathForLocation returns null
     * elsewhere. contextName and nodeName are recorded before the type switch, so later button
     * presses and threads use the latest double-clicked element. MESSAGE rows match no case and
     * cause no action.
     */
    public void contextTree_mousePressed(MouseEvent e) {
        TreePath selPath = contextTree.getPathForLocation(e.getX(), e.getY());

        if ((selPath != null) && (e.getClickCount() == 2)) {
            DefaultTreeModel model = (DefaultTreeModel) contextTree.getModel();
            DefaultMutableTreeNode parent =
                    (DefaultMutableTreeNode) selPath.getLastPathComponent();
            ContextTreeElement el = (ContextTreeElement) parent.getUserObject();

            contextName = treePathToContextPath(selPath);
            nodeName = el.getName();

            switch (el.getType()) {
                case ContextTreeElement.CONTEXT:
                    // A refresh is allowed only on a loaded, idle context. Its children are
                    // replaced by a "Refreshing..." row and reloaded by ExpandTreeThread, which
                    // also calls localReinitialize and rebrowses the context.
                    if ((!el.isBeingUpdated()) && (el.isInitialized())) {
                        final String contextPath =
                                treePathToContextPath(selPath);
                        Context con = deviceController.getContextManager().get(contextPath);
                        el.setBeingUpdated(true);
                        clearNode(model, parent);
                        model.insertNodeInto(new DefaultMutableTreeNode(new ContextTreeElement("Refreshing...", ContextTreeElement.MESSAGE), false), parent, parent.getChildCount());
                        new ExpandTreeThread(contextTree, selPath).start();

                        contextTree.repaint();
                    }

                    break;

                // An unknown variable name returns without changing the panel. A readable variable
                // is fetched on a background thread. A variable that is only writable gets an
                // editor and the Set Variable button. A variable that is neither only gets a
                // message header and an empty panel.
                case ContextTreeElement.VARIABLE: {

                    String contextPath = treePathToContextPath(selPath);
                    Context con = deviceController.getContextManager().get(contextPath);
                    VariableDefinition def;

                    def = con.getVariableDefinition(el.getName());

                    if (def == null) {
                        return;
                    }

                    if (def.isReadable()) {
                        // beingUpdated guards against starting a second fetch while one is still
                        // running; GetVariableThread clears it.
                        if (!el.isBeingUpdated()) {
                            el.setBeingUpdated(true);
                            rightPanelHeader.setText("<html>Fetching value of variable '<b>" + el.getName() + "</b>'</html>");
                            dataEditorPanel.removeAll();
                            // Empty table in the variable's format, shown until GetVariableThread
                            // swaps in the fetched value; the last-but-one flag is the negated
                            // writable flag, as in the fetched view.
                            dataTableEditor = new DataTableEditor(ComponentHelper.getMainFrame(), new DataTable(def.getFormat(), true), !def.isWritable(), true);
                            dataTableEditor.start();
                            dataEditorPanel.add(dataTableEditor);
                            new GetVariableThread(selPath).start();
                        }
                    } else {
                        dataEditorPanel.removeAll();

                        if (def.isWritable()) {
                            rightPanelHeader.setText("<html>Variable is not readable: enter new value</html>");
                            // The starting record is built from the variable's format and a
                            // one-element array holding Boolean true; the user edits it before
                            // pressing Set Variable.
                            dataTableEditor = new DataTableEditor(ComponentHelper.getMainFrame(), new DataTable().addRecord(new DataRecord(def.getFormat(), new Object[]{Boolean.valueOf(true)})), false, true);
                            dataTableEditor.start();
                            dataEditorPanel.add(dataTableEditor);
                            dataEditorPanel.add(Box.createVerticalStrut(8));
                            dataEditorPanel.add(setVariableButton);
                            dataEditorPanel.add(Box.createVerticalStrut(8));
                        } else {
                            rightPanelHeader.setText("<html>Variable is neither readable nor writable</html>");
                        }
                    }

                    dataEditorPanel.repaint();
                }
                break;

                // If the input format allows 0 records or has 0 fields, the function is called at
                // once with an empty DataTable. Otherwise a parameter editor in the input format
                // is shown with the Execute Function button, and
                // executeFunctionButton_actionPerformed performs the call.
                case ContextTreeElement.FUNCTION: {

                    Context con = deviceController.getContextManager().get(contextName);
                    FunctionDefinition fdef = con.getFunctionDefinition(nodeName);

                    if (fdef == null) {
                        return;
                    }

                    if ((fdef.getInputFormat().getMaxRecords() == 0) || (fdef.getInputFormat().getFieldCount() == 0)) {
                        // If the function has no parameters, call it directly
                        new CallFunctionThread(new DataTable()).start();
                    } else {
                        rightPanelHeader.setText("<html>Parameters for function '<b>" + nodeName + "</b>'</html>");

                        // Call function using parameter editor
                        DataTable parameters = new DataTable(fdef.getInputFormat(), true);
                        dataEditorPanel.removeAll();
                        dataTableEditor = new DataTableEditor(ComponentHelper.getMainFrame(), parameters, false, true);
                        dataEditorPanel.add(dataTableEditor);
                        dataEditorPanel.add(Box.createVerticalStrut(8));
                        dataEditorPanel.add(executeFunctionButton);
                        dataEditorPanel.add(Box.createVerticalStrut(8));
                        dataEditorPanel.repaint();
                    }
                }
                break;
                // Shows a two-column table with one row per listener registered for the event: the
                // listener's class name and its toString text. It then opens a floating event log
                // for just this context and event on a background thread.
                case ContextTreeElement.EVENT: {

                    Context con = deviceController.getContextManager().get(contextName);
                    rightPanelHeader.setText("Listeners of event '" + nodeName + "' in context '" + contextName + "'");
                    dataEditorPanel.removeAll();
                    Vector data = new Vector();

                    for (ContextEventListener cel : con.getEventData(nodeName).getListeners()) {
                        Vector rowData = new Vector();
                        rowData.add(cel.getClass().getName());
                        rowData.add(cel.toString());
                        data.add(rowData);
                    }

                    Vector names = new Vector();
                    names.add("Type");
                    names.add("Info");
                    dataEditorPanel.add(new JTable(data, names));
                    dataEditorPanel.repaint();

                    EntityList events = new EntityList();
                    events.add(contextName, nodeName);
                    new OpenEventLogThread(events).start();
                }
                break;
            }
        }
    }

    /**
     * Ends editing in the shared parameter editor before reading its table. The call then runs in
     * the background and targets nodeName in contextName as they stand when the thread runs.
     */
    public void executeFunctionButton_actionPerformed(ActionEvent e) {
        dataTableEditor.stopEditing();
        new CallFunctionThread(dataTableEditor.getDataTable()).start();
    }

    /**
     * Same pattern as executeFunctionButton_actionPerformed, but it writes the edited table into
     * the variable nodeName of contextName.
     */
    public void setVariableButton_actionPerformed(ActionEvent e) {
        dataTableEditor.stopEditing();
        new SetVariableThread(dataTableEditor.getDataTable()).start();
    }
    /**
     * Editor currently shown in the right panel; it is replaced by each variable or function view,
     * and both button handlers read its table.
     */
    DataTableEditor dataTableEditor;

    /**
     * Background loader for one context node. It resolves the node's context, removes the
     * placeholder row and calls localReinitialize on the context. It then appends child contexts,
     * variables, functions and events, in that order, and shows the context on the right. On any
     * exception the children are replaced by a single "Error: ..." row and initialized stays
     * false, so a later expansion can retry the load.
     */
    private class ExpandTreeThread extends Thread {

        JTree tree;
        TreePath path;

        public ExpandTreeThread(JTree tree, TreePath path) {
            this.tree = tree;
            this.path = path;
        }

        @Override
        public void run() {
            DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
            DefaultMutableTreeNode parent = (DefaultMutableTreeNode) path.getLastPathComponent();
            ContextTreeElement el = (ContextTreeElement) parent.getUserObject();

            Context con;
            String contextPath;

            try {
                contextPath = treePathToContextPath(path);
                Logger.getLogger("ag.device_browser").debug("Updating context tree at '" + contextPath + "'");
                con = deviceController.getContextManager().get(contextPath);

                // Clearing before the remote calls removes the "Loading..." or "Refreshing..."
                // row, so those rows never end up mixed with real children.
                clearNode(model, parent);
                con.callFunction("localReinitialize");

                for (Context c : (java.util.List<Context>) con.getChildren()) {
                    // Only child contexts are created with allowsChildren true, so only they get
                    // an expand handle and can be loaded in turn.
                    model.insertNodeInto(new DefaultMutableTreeNode(new ContextTreeElement(c.getName(), ContextTreeElement.CONTEXT), true), parent, parent.getChildCount());
                }

                for (VariableDefinition d : (java.util.List<VariableDefinition>) con.getVariableDefinitions()) {
                    model.insertNodeInto(new DefaultMutableTreeNode(new ContextTreeElement(d.getName(), ContextTreeElement.VARIABLE), false), parent, parent.getChildCount());
                }

                for (FunctionDefinition d : (java.util.List<FunctionDefinition>) con.getFunctionDefinitions()) {
                    model.insertNodeInto(new DefaultMutableTreeNode(new ContextTreeElement(d.getName(), ContextTreeElement.FUNCTION), false), parent, parent.getChildCount());
                }

                for (EventDefinition d : (java.util.List<EventDefinition>) con.getEventDefinitions()) {
                    model.insertNodeInto(new DefaultMutableTreeNode(new ContextTreeElement(d.getName(), ContextTreeElement.EVENT), false), parent, parent.getChildCount());
                }

                browseContext(contextPath);

                // The flags are set last, so selection and double-click treat the node as loaded
                // only after all its children are in place.
                el.setInitialized(true);
                el.setBeingUpdated(false);
            } catch (Exception ex) {
                clearNode(model, parent);
                model.insertNodeInto(new DefaultMutableTreeNode(new ContextTreeElement("Error: " + ex.getMessage(), ContextTreeElement.MESSAGE), false), parent, parent.getChildCount());
                el.setBeingUpdated(false);
                Logger.getLogger("ag.device_browser").warn("Error updating context tree", ex);
            }
        }
    }

    /**
     * Reads one variable's value off the event thread, then rebuilds the right panel on the event
     * thread with the value editor. The Set Variable button is added only if the definition is
     * writable. beingUpdated, set by the double-click handler, is cleared on both success and
     * failure.
     */
    private class GetVariableThread extends Thread {

        TreePath path;

        public GetVariableThread(TreePath path) {
            this.path = path;
        }

        @Override
        public void run() {
            DefaultMutableTreeNode node =
                    (DefaultMutableTreeNode) path.getLastPathComponent();
            Context con;
            String contextPath;

            try {
                contextPath = treePathToContextPath(path);
                con = deviceController.getContextManager().get(contextPath);
                final ContextTreeElement el = (ContextTreeElement) node.getUserObject();
                Logger.getLogger("ag.device_browser").debug("Getting variable '" + el.getName() + "' from '" + contextPath + "'");
                VariableDefinition vd = con.getVariableDefinition(el.getName());
                // A missing definition makes vd null; the resulting exception is caught below and
                // reported in the header.
                final DataTable value = con.getVariable(vd.getName());
                final boolean writable = con.getVariableDefinition(el.getName()).isWritable();
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        dataEditorPanel.removeAll();
                        dataTableEditor = new DataTableEditor(ComponentHelper.getMainFrame(), value, !writable, true);
                        dataTableEditor.start();
                        dataEditorPanel.add(dataTableEditor);

                        if (writable) {
                            dataEditorPanel.add(Box.createVerticalStrut(8));
                            dataEditorPanel.add(setVariableButton);
                            dataEditorPanel.add(Box.createVerticalStrut(8));
                        }

                        dataEditorPanel.repaint();
                        rightPanelHeader.setText("<html>Variable '<b>" + el.getName() + "</b>'</html>");
                    }
                });
                el.setBeingUpdated(false);
            } catch (Exception ex) {
                rightPanelHeader.setText("<html>Error getting value of variable '<b>" + nodeName + "</b>': " + ex.getMessage() + "</html>");
                ((ContextTreeElement) node.getUserObject()).setBeingUpdated(false);
                Logger.getLogger("ag.device_browser").warn("Error getting variable", ex);
            }
        }
    }

    /**
     * Writes the edited table to the variable nodeName of contextName. These fields are read when
     * the thread runs, not when it is created. On success the panel is emptied and the header
     * reports the change; on failure the header shows the exception message.
     */
    private class SetVariableThread extends Thread {

        DataTable value;

        public SetVariableThread(DataTable value) {
            this.value = value;
        }

        @Override
        public void run() {
            try {
                Context con = deviceController.getContextManager().get(contextName);
                Logger.getLogger("ag.device_browser").debug("Setting variable '" + nodeName + "' of '" + contextName + "'");
                con.setVariable(nodeName, value);
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        dataEditorPanel.removeAll();
                        dataEditorPanel.repaint();
                        rightPanelHeader.setText("<html>Value of variable '<b>" + nodeName + "</b>' was changed</html>");
                    }
                });
            } catch (Exception ex) {
                rightPanelHeader.setText("<html>Error setting value of variable '<b>" + nodeName + "</b>': " + ex.getMessage() + "</html>");
                Logger.getLogger("ag.device_browser").warn("Error setting variable", ex);
            }
        }
    }

    /**
     * Calls the function nodeName of contextName with the given parameters and shows the returned
     * table in a fresh editor. An unknown function name leaves fd null, and the failure is
     * reported in the header and logged.
     */
    private class CallFunctionThread extends Thread {

        DataTable parameters;

        public CallFunctionThread(DataTable parameters) {
            this.parameters = parameters;
        }

        @Override
        public void run() {
            try {
                Context con = deviceController.getContextManager().get(contextName);
                Logger.getLogger("ag.device_browser").debug("Calling function '" + nodeName + "' of '" + contextName + "'");
                FunctionDefinition fd = con.getFunctionDefinition(nodeName);
                final DataTable result = con.callFunction(fd.getName(), parameters);
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        dataEditorPanel.removeAll();
                        dataTableEditor = new DataTableEditor(ComponentHelper.getMainFrame(), result, true);
                        dataTableEditor.start();
                        dataEditorPanel.add(dataTableEditor);
                        dataEditorPanel.repaint();
                        rightPanelHeader.setText("<html>Return value of function '<b>" + nodeName + "</b>'</html>");
                    }
                });
            } catch (Exception ex) {
                rightPanelHeader.setText("<html>Error calling function '<b>" + nodeName + "</b>': " + ex.getMessage() + "</html>");
                Logger.getLogger("ag.device_browser").warn("Error calling function", ex);
            }
        }
    }

    /**
     * Creates and starts an EventLog limited to the given context/event list, wraps it in a
     * floating InternalFrame sized for event logs and adds the frame to the main frame.
     */
    private class OpenEventLogThread extends Thread {

        EntityList events;

        public OpenEventLogThread(EntityList events) {
            this.events = events;
        }

        @Override
        public void run() {
            EventLog log = new EventLog(deviceController, events);
            log.start(true);
            WindowLocation location = new WindowLocation(WindowLocation.STATE_FLOATING, InternalFrame.SIZE_EVENT_LOG);
            // The frame id combines "eventlog_" with the current time in milliseconds; the title
            // comes from the "elEventLog" resource string.
            InternalFrame frame = new InternalFrame("eventlog_" + System.currentTimeMillis(), Cres.get().getString("elEventLog"), location, log, true, true, "cl_event_log");
            ComponentHelper.getMainFrame().addFrame(frame);
        }
    }
}
