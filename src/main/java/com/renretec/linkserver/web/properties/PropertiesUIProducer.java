/*
 * Builds a tabbed web editor for the variables of a server context, chosen either by a properties
 * group or by an explicit list of names. The constructor wraps each variable's definition and
 * current value into a PropertiesEditorModel. execute() then lays out nested tabs from the model's
 * group tree and attaches each property either to its own table editor or as one column of a
 * shared one-record editor. It records every editor in a map keyed by property name, which the
 * load, save, value and validity methods below use afterwards. When the context defines the
 * events, session mask listeners keep statuses and values current, and they are removed when the
 * root tabs close.
 */
package com.renretec.linkserver.web.properties;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EntityGroupInfo;
import com.renretec.aggregate.common.context.EntityGroupMember;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableEditorModel;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.DataTableUtils;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.property.PropertiesEditorModel;
import com.renretec.aggregate.common.property.PropertiesManager;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.web.DataTableUIProducer;
import com.renretec.linkserver.web.LoadPropertiesAction;
import com.renretec.linkserver.web.SavePropertiesAction;
import com.renretec.linkserver.web.VariableGroupStyleSupport;
import com.renretec.linkserver.web.eventlog.WebContextEventListener;
import com.renretec.web.SessionContext;
import com.renretec.web.action.ExportPropertiesAction;
import com.renretec.web.action.ImportPropertiesAction;
import com.renretec.web.action.Utilities;
import com.renretec.web.model.CellEditor;
import com.renretec.web.model.Container;
import com.renretec.web.model.Renderable;
import com.renretec.web.model.Tabs;
import com.renretec.web.model.Toolbar;
import com.renretec.web.model.WebDataTableEditor;
import com.renretec.web.model.WebDataTableEditorModel;
import com.renretec.web.resource.ResourceManager;
import com.renretec.web.visualization.UIProducer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * Call a constructor before execute(), because it builds the model. Call execute() before the
 * editor-based methods, because the editors map stays empty until execute() fills it.
 */
public class PropertiesUIProducer implements UIProducer<Tabs> {

    private final ServerContext context;

    private final SessionContext sessionContext;

    /**
     * Slaves may be null. A null list makes the editors show non-replicated fields, both in the
     * per-property editors and in the shared group editors.
     */
    private final List<Context> slaves;

    /**
     * Maps a property name to the editor that shows it. Grouped properties share one
     * WebDataTableEditor, so the same editor can appear under several keys. Insertion order
     * follows the property order used in execute().
     */
    private final Map<String, WebDataTableEditor> editors = new LinkedHashMap<String, WebDataTableEditor>();

    /**
     * Replaced each time initModel runs. Every other method reads the model through this field.
     */
    private PropertiesEditorModel<WebPropertyInfo> model;

    /**
     * Passed to model.saveProperty during saveProperties(). Only error reporting does real work
     * here: a failed save appears to the session user as an error dialog.
     */
    private final PropertiesManager manager = new PropertiesManager() {

        @Override
        public void reportProgress() {
        }

        @Override
        public void reportError(String message, Exception ex) {
            // The stack trace is rendered into a string so the dialog can offer it as detail text
            // under the message.
            StringWriter s = new StringWriter();
            ex.printStackTrace(new PrintWriter(s));
            Utilities.showError(PropertiesUIProducer.this.sessionContext, message,
                    Cres.get().getString("info"), s.toString(), true);
        }

        @Override
        public DataTable editData(String header, DataTable data) {
            // No interactive table editing is offered through this manager, so any request for it
            // gets null.
            return null;
        }

    };

    /**
     * Set only in execute(), and only if the context defines a variableStatusChanged event.
     * Otherwise it stays null, and the close listener uses that null to skip removal.
     */
    private WebContextEventListener statusChangeListener;

    /**
     * Set only in execute() for dynamic models. It stays null otherwise.
     */
    private WebContextEventListener valueChangeListener;

    /**
     * The context, the group name and the session are checked for null and rejected with a bare
     * NullPointerException before the model is built. Slaves are stored before these checks.
     */
    public PropertiesUIProducer(ServerContext context, List<Context> slaves, String propertiesGroup,
            SessionContext sessionContext, boolean readonly, boolean dynamic) {
        this.slaves = slaves;

        if (context == null) {
            throw new NullPointerException();
        }

        if (propertiesGroup == null) {
            throw new NullPointerException();
        }
        if (sessionContext == null) {
            throw new NullPointerException();
        }
        this.context = context;
        this.sessionContext = sessionContext;

        initModel(propertiesGroup, readonly, dynamic);
    }

    /**
     * Same as the group constructor, but the model covers exactly the given variable names. The
     * null check applies to the varargs array itself, not to its elements.
     */
    public PropertiesUIProducer(ServerContext context, List<Context> slaves, SessionContext sessionContext,
            boolean readonly, boolean dynamic, String... properties) {
        this.slaves = slaves;
        if (context == null) {
            throw new NullPointerException();
        }
        if (properties == null) {
            throw new NullPointerException();
        }
        if (sessionContext == null) {
            throw new NullPointerException();
        }
        this.context = context;
        this.sessionContext = sessionContext;

        initModel(null, readonly, dynamic, properties);
    }

    /**
     * Builds a fresh model and fills in one WebPropertyInfo per property name. A non-null group
     * takes precedence, and the properties array is read only when the group is null.
     */
    public void initModel(String propertiesGroup, boolean readOnly, boolean dynamic, String... properties) {
        CallerController callerController = sessionContext.getCallerController();

        // Arrays.asList is reached only in the null-group case, which is why the second
        // constructor rejects a null properties array beforehand.
        model = propertiesGroup != null ? new PropertiesEditorModel<WebPropertyInfo>(propertiesGroup)
                : new PropertiesEditorModel<WebPropertyInfo>(Arrays.asList(properties));
        model.setCallerController(callerController);
        model.setContext(context);
        model.setSlaves(slaves);
        model.setDynamic(dynamic);
        // Async is always enabled here, whatever the caller passes.
        model.setAsync(true);
        model.setReadOnly(readOnly);

        // A failed initialization is turned into an unchecked exception, so construction fails as
        // a whole.
        try {
            model.initialize();
        } catch (ContextException ex) {
            throw new IllegalStateException("Error initializing properties editor model: "
                    + ex.getMessage(), ex);
        }
        for (String property : model.getPropertyNames()) {
            try {
                // The definition is fetched with the server's caller controller, while the value
                // is read with the session's caller controller.
                VariableDefinition vd = context.getVariableDefinition(property,
                        Server.getCallerController());
                DataTable value = context.getVariable(property, callerController);
                WebPropertyInfo pi = new WebPropertyInfo(this, vd, value);
                model.setPropertyInfo(property, pi);
            } catch (ContextException ex) {
                // A property whose definition or value cannot be read is only logged. It is left
                // without a WebPropertyInfo, and the loop continues with the remaining names.
                Logger.getLogger("ag.web").error(
                        "Error getting variable " + property + " from context " + context.getPath(), ex);
            }
        }
    }

    /**
     * Builds and returns the root tabs. Steps, in order: register listeners, lay out groups,
     * attach each property to its slot, verify that every shared editor got a property, refresh
     * statuses, then add the toolbar and the close hook.
     */
    @Override
    public Tabs execute() {
        Tabs rootContainer;
        Map<String, ? extends Renderable> containers;

        CallerController caller = sessionContext.getCallerController();

        // The status listener is registered only when the context actually declares this event for
        // the caller.
        if (model.getContext().getEventDefinition("variableStatusChanged", caller) != null) {
            statusChangeListener = new WebContextEventListener(sessionContext) {

                @Override
                public void handle(Event event) throws EventHandlingException {
                    // The event's single record carries the property name, its new status and its
                    // comment. Names that are not part of this model are ignored.
                    final DataRecord rec = event.getData().rec();
                    final WebPropertyInfo pi = model.getPropertyInfo(rec.getString("name"));

                    if (pi != null) {
                        // The property info is changed under the session lock, and the session
                        // re-renders only after the lock is released.
                        sessionContext.lockAndExecute(new Runnable() {

                            @Override
                            public void run() {
                                pi.setStatus(rec.getString("status"));
                                pi.setStatusComment(rec.getString("comment"));
                            }

                        });

                        sessionContext.render();
                    }
                }

            };

            sessionContext.addMaskListener(model.getContext().getPath(), "variableStatusChanged",
                    statusChangeListener);
        }

        if (model.isDynamic()) {
            // In dynamic mode, external updates to a variable are pushed straight into its editor
            // cell or table.
            valueChangeListener = new WebContextEventListener(sessionContext) {

                @Override
                public void handle(Event event) throws EventHandlingException {
                    try {
                        final DataRecord rec = event.getData().rec();
                        String name = rec.getString("variable");
                        final WebPropertyInfo pi = model.getPropertyInfo(name);
                        // Updates for variables outside this model are dropped silently.
                        if (pi == null) {
                            return;
                        }
                        final DataTable value = rec.getDataTable("value");

                        sessionContext.lockAndExecute(new Runnable() {

                            @Override
                            public void run() {
                                // The grouped flag selects between writing one field of the shared
                                // record and replacing a whole table. See setVariableValue.
                                setVariableValue(pi.getVariableDefinition().getName(), pi.isGroupped(), value);
                            }

                        });

                        sessionContext.render();

                    } catch (Exception ex) {
                        // Any failure while applying an update is logged and swallowed, so the
                        // event delivery is not broken.
                        Logger.getLogger("ag.properties_editor").error("Error updating value of variable", ex);
                    }
                }

            };

            sessionContext.addMaskListener(model.getContext().getPath(), "updated", valueChangeListener);
        }

        rootContainer = new Tabs(sessionContext);

        // The root is passed at level 0. buildGroupLayout raises it to 1, so top-level groups
        // become tabs of the root itself rather than nested Tabs.
        containers = buildGroupLayout(model.getGroups(), rootContainer, 0);

        Renderable renderable;

        for (String property : model.getPropertyNames()) {
            WebPropertyInfo pi = model.getPropertyInfo(property);
            VariableDefinition vDef = pi.getVariableDefinition();
            DataTable variableData = pi.getDataTable();

            // Properties without a value get no editor. This also leaves them out of the editors
            // map.
            if (variableData == null) {
                continue;
            }

            // This is either a Tabs container, for a property that gets an editor of its own, or a
            // shared WebDataTableEditor, for a property that shares a group with others.
            renderable = containers.get(vDef.getName());

            String iconId = vDef.getIconId();
            String help = vDef.getHelp();

            String tabTooltip = createTabTooltip(vDef);

            // Editing is blocked if the whole model is read-only or if this variable is not
            // writable.
            boolean roEditor = model.isReadOnly();

            if (!vDef.isWritable()) {
                roEditor = true;
            }

            // Standalone case: a full table editor for the variable, added as a tab of the
            // container.
            if (renderable instanceof Container) {
                String title;
                // The producer gets the title of the group that directly holds the property, or
                // the variable description if the variable has no group.
                if (vDef.getGroup() != null) {
                    String propertyName = pi.getName();
                    title = getGroupTitle(model.getGroups(), propertyName);
                } else {
                    title = vDef.getDescription();
                }
                DataTableUIProducer datatableUI = new DataTableUIProducer(variableData, title, roEditor,
                        sessionContext, iconId, context);
                // Non-replicated fields are shown only when no slaves are being edited.
                datatableUI.setShowNonReplicatedFields(model.getSlaves() == null);
                datatableUI.setHelp(help);
                datatableUI.setVarName(vDef.getName());
                WebDataTableEditor datatableEditor = datatableUI.execute();
                datatableEditor.setTabTooltip(tabTooltip);
                // The producer has already received the group title. The editor's own title is now
                // set to the variable description.
                datatableEditor.setTitle(vDef.getDescription());
                datatableEditor.getEditorModel().setHelpId(vDef.getHelpId());
                datatableEditor.reinit();

                Container container = (Container) renderable;
                container.addChild(datatableEditor);

                editors.put(vDef.getName(), datatableEditor);
            } else if (renderable instanceof WebDataTableEditor) {
                // Grouped case: the property becomes one field of the shared editor's single
                // record. Later reads and writes check this flag.
                pi.setGroupped(true);

                WebDataTableEditor dte = (WebDataTableEditor) renderable;
                dte.setFieldHeader(Cres.get().getString("property"));
                dte.addFieldDescription(vDef.getName(), vDef.toString());
                dte.addFieldHint(vDef.getName(), PropertiesEditorModel.getVariableTooltip(vDef));

                if (model.isStatusesShown()) {
                    dte.setStatusHeader(Cres.get().getString("status"));
                }

                dte.setTabTooltip(tabTooltip);
                // Shared group editors carry no per-table toolbar.
                dte.setToolbarCreator(null);

                editors.put(vDef.getName(), dte);

                // A one-cell value keeps its cell's field format, renamed to the variable name.
                // For example, an integer variable "port" becomes an integer field named "port". A
                // multi-cell value becomes a nested table field of type 'T'.
                FieldFormat ff;
                if (variableData.isOneCellTable()) {
                    FieldFormat singleCellFormat = variableData.rec().getFormat(0);
                    ff = singleCellFormat.clone();
                    ff.setName(vDef.getName());
                } else {
                    ff = FieldFormat.create(vDef.getName(), 'T', vDef.getDescription());
                    ff.setHelp(vDef.getHelp());
                    ff.setDescription(vDef.getDescription());
                }

                // Read-only is never cleared here. It is only added when the editor is read-only.
                ff.setReadonly(ff.isReadonly() || roEditor);

                DataTable dteValue = dte.getEditorModel().getDataTable();
                // The first property of the group starts a one-record table with just its field.
                if (dteValue == null || dteValue.getFormat().getFieldCount() == 0) {
                    dteValue = new DataTable(new TableFormat(1, 1, ff));
                    dteValue.addRecord();
                } else {
                    // Every later property grows the table by one field. For properties a then b,
                    // the format goes from [a] to [a, b], and the copy carries a's existing value
                    // into the new record.
                    TableFormat newFormat = dteValue.getFormat().clone();
                    newFormat.addField(ff);
                    DataTable newValue = new DataTable(newFormat);
                    newValue.addRecord();
                    DataTableReplication.copy(dteValue, newValue, true);
                    dteValue = newValue;
                }

                // One-cell values are stored unwrapped, to match the field format chosen above.
                // Other values are stored as the nested table.
                if (variableData.isOneCellTable()) {
                    dteValue.rec().setValue(ff.getName(), variableData.rec().getValue(0));
                } else {
                    dteValue.rec().setValue(ff.getName(), variableData);
                }

                dte.getEditorModel().changeTable(dteValue);

                dte.reinit();

            } else {
                // Reached when the layout has no slot for the property's name, including when the
                // map has no entry for it.
                String rendName = renderable == null ? "null" : renderable.getFacelet();

                throw new IllegalStateException("Unexpected renderable '" + rendName + "' for variable: '"
                        + vDef.getName() + "'");
            }
        }

        // Each shared editor made by buildGroupLayout must have received at least one property. A
        // group whose properties all had null values ends in this exception.
        for (Renderable rend : containers.values()) {
            if (rend instanceof WebDataTableEditor) {
                WebDataTableEditor dte = (WebDataTableEditor) rend;
                if (!editors.containsValue(dte)) {
                    throw new IllegalStateException("unused DTE: " + dte.getTitle());
                }
            }
        }

        // Statuses are refreshed once all editors exist, so status updates have editors to reach.
        try {
            model.updateStatuses();
        } catch (ContextException e) {
            throw new IllegalStateException("Failed to update property statuses: " + e.getMessage(), e);
        }

        rootContainer.setToolbar(new Toolbar(sessionContext));
        rootContainer.setIcon(ResourceManager.getIconPath(context.getIconId()));
        // The load, save and import actions act through this producer. The export action works on
        // the model directly.
        rootContainer.getToolbar().addAction(new LoadPropertiesAction(this));
        rootContainer.getToolbar().addAction(new SavePropertiesAction(this));
        rootContainer.getToolbar().addAction(new ImportPropertiesAction(sessionContext, this));
        rootContainer.getToolbar().addAction(new ExportPropertiesAction(model));
        // Closing the root tabs detaches whichever mask listeners execute() registered.
        rootContainer.addCloseListener(new Renderable.RenderableClosedListener() {

            @Override
            public void renderableClosed() {
                if (valueChangeListener != null) {
                    sessionContext.removeMaskListener(model.getContext().getPath(), "updated",
                            valueChangeListener);
                }

                if (statusChangeListener != null) {
                    sessionContext.removeMaskListener(model.getContext().getPath(), "variableStatusChanged",
                            statusChangeListener);
                }
            }
        });

        return rootContainer;
    }

    /**
     * Finds the group that directly lists the property, searching depth first. It returns that
     * group's name, or the basic-properties label if that group also has subgroups. It returns
     * null if no group in the tree lists the property.
     */
    private String getGroupTitle(EntityGroupInfo<WebPropertyInfo> groupInfo, String prop) {
        // The raw Iterator is cast back to WebPropertyInfo on each step.
        Iterator iterator = groupInfo.getEntities().iterator();
        do {
            // The own entities are exhausted without a match, so each subgroup is searched in
            // order and the first non-null title wins.
            if (!iterator.hasNext()) {
                // Not a direct member of this group: search the subgroups
                for (EntityGroupInfo<WebPropertyInfo> subGroup : groupInfo.getSubgroups()) {
                    String title = getGroupTitle(subGroup, prop);
                    if (title != null) {
                        return title;
                    }
                }
                return null;
            }
            WebPropertyInfo entity = (WebPropertyInfo) iterator.next();
            if (entity.getName().equals(prop)) {
                if (!groupInfo.getSubgroups().isEmpty()) {
                    return Cres.get().getString("peBasicProperties");
                }
                return groupInfo.getName();
            }
        } while (true);
    }

    /**
     * Prefers help, then description, and falls back to the bare name. For example, help "Port to
     * listen" with name "port" gives "Port to listen (port)".
     */
    private String createTabTooltip(VariableDefinition vd) {
        String tooltip;
        if (vd.getHelp() != null) {
            tooltip = vd.getHelp() + " (" + vd.getName() + ")";
        } else if (vd.getDescription() != null) {
            tooltip = vd.getDescription() + " (" + vd.getName() + ")";
        } else {
            tooltip = vd.getName();
        }

        return tooltip;
    }

    public PropertiesEditorModel<WebPropertyInfo> getModel() {
        return model;
    }

    /**
     * Adds tabs or editors for one group under the parent. It returns a map from property name to
     * the renderable that will hold that property. The group tree of the model is changed in
     * place.
     */
    private Map<String, ? extends Renderable> buildGroupLayout(EntityGroupInfo<WebPropertyInfo> gi,
            Tabs parent, int level) {
        // Each recursive call receives the already incremented value and increments it again, so
        // the root works at level 1 and its direct subgroups at level 2.
        level++;

        // A group that holds both properties and subgroups has its properties moved into a new
        // first subgroup with the basic-properties label. After this step a group holds either
        // entities or subgroups, never both.
        if (!gi.getEntities().isEmpty() && !gi.getSubgroups().isEmpty()) {
            EntityGroupInfo<WebPropertyInfo> egi = new EntityGroupInfo<WebPropertyInfo>(
                    Cres.get().getString("peBasicProperties"), gi);
            egi.setDescription(Cres.get().getString("peBasicProperties"));

            for (WebPropertyInfo entity : gi.getEntities()) {
                egi.getEntities().add(entity);
            }
            // Inserting at index 0 makes the basic properties the first tab among the subgroups.
            gi.getSubgroups().add(0, egi);
            gi.getEntities().clear();
        }

        Map<String, Renderable> containers = new HashMap<String, Renderable>();

        // Two or more properties share one editor. A single property is mapped to the parent tabs
        // and later gets an editor of its own in execute().
        if (!gi.getEntities().isEmpty()) {
            if (gi.getEntities().size() != 1) {
                DataTableEditorModel editorModel = new WebDataTableEditorModel();
                editorModel.setCallerController(sessionContext.getCallerController());
                editorModel.setContext(context);
                final WebDataTableEditor dte = new WebDataTableEditor(sessionContext, editorModel);
                // The editor starts with an empty DataTable. Execute() fills in one field per
                // property.
                dte.getEditorModel().setShowNonReplicatedFields(slaves == null);
                dte.getEditorModel().setAsync(true);
                // Every group editor gets VariableGroupStyleSupport as its context-menu generator.
                dte.setContextMenuGenerator(new VariableGroupStyleSupport(sessionContext, context, this));

                if (model.isDynamic()) {
                    dte.setDynamic(true);
                    dte.addPropertyChangeListener(new PropertyChangeListener() {

                        @Override
                        public void propertyChange(PropertyChangeEvent evt) {
                            // In dynamic mode, each change of the editor's "changed" flag to true
                            // triggers an immediate save of all properties.
                            if ("changed".equals(evt.getPropertyName())) {
                                boolean changed = ((Boolean) evt.getNewValue()).booleanValue();
                                if (changed) {
                                    // The table lock is held during the save, so the table cannot
                                    // be changed while it is written.
                                    ReentrantLock lock = dte.getEditorModel().getTableLock();
                                    lock.lock();
                                    try {
                                        // Nothing is saved while any editor holds invalid data,
                                        // and the changed flag stays set in that case.
                                        if (isCorrect()) {
                                            boolean successful = saveProperties();
                                            if (successful) {
                                                // The flag is cleared only after a fully successful
                                                // save, so a failed save leaves the data marked as
                                                // changed.
                                                dte.getEditorModel().setDataChanged(false);
                                            }
                                        }

                                    } finally {
                                        lock.unlock();
                                    }
                                }
                            }
                        }

                    });
                }

                if (gi.getName() == null) {
                    dte.setTitle(Cres.get().getString("peBasicProperties"));
                } else {
                    dte.setTitle(gi.getName());
                }

                dte.getEditorModel().setDataTable(new DataTable());
                String iconId = gi.getIconId();
                if (iconId != null) {
                    dte.setIcon(ResourceManager.getIconPath(iconId));
                }

                parent.addChild(dte);

                // Every property of the group points at the same shared editor.
                for (EntityGroupMember entity : gi.getEntities()) {
                    containers.put(entity.getName(), dte);
                }
            } else {
                containers.put(gi.getEntities().get(0).getName(), parent);
            }
        }

        if (!gi.getSubgroups().isEmpty()) {
            Tabs tabs;

            // Subgroups below the top level get their own nested Tabs, titled by the group.
            // Top-level subgroups are added directly to the root.
            if (level > 1) {
                tabs = new Tabs(sessionContext);
                tabs.setTitle(gi.getName());
                tabs.setTabTooltip(gi.getDescription());
                parent.addChild(tabs);
            } else {
                tabs = parent;
            }

            // Results from all subgroups are merged into one flat map, keyed only by property
            // name.
            for (EntityGroupInfo<WebPropertyInfo> child : gi.getSubgroups()) {
                Map<String, ? extends Renderable> children = buildGroupLayout(child, tabs, level);
                containers.putAll(children);
            }

            return containers;
        } else {
            return containers;
        }
    }

    public void setSingleWindowMode(boolean singleWindowMode) {
        model.setSingleWindowMode(singleWindowMode);
    }

    /**
     * Commits open cell edits and then saves every property. It returns false if an edit cannot be
     * committed or if any property fails to save.
     */
    public boolean saveProperties() {
        boolean errors = false;

        // If any editor refuses to stop editing, the method returns false before anything is
        // saved.
        for (String prop : model.getPropertyNames()) {
            if (stopEditing(prop)) {
                continue;
            }

            return false;
        }

        // Failures do not stop the loop: the other properties are still saved, and the result
        // reports the error.
        for (WebPropertyInfo pi : model.getProperties()) {
            if (isSaveCancelled()) {
                return true;
            } else {
                if (!model.saveProperty(manager, pi)) {
                    errors = true;
                    continue;
                }
                // Only successfully saved properties get a new baseline, which isVariableChanged
                // compares against.
                pi.setPreviousValue(pi.getDataTable());
            }
        }

        return !errors;
    }

    private boolean isSaveCancelled() {
        return false;
    }

    /**
     * A dynamic model saves as edits happen, so it never reports pending changes.
     */
    public boolean isDataChanged(SessionContext sc) throws ContextException {
        if (model.isDataChanged() && !model.isDynamic()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A property without an editor counts as having stopped editing.
     */
    public boolean stopEditing(String prop) {

        WebDataTableEditor editor = editors.get(prop);
        if (editor != null) {
            return editor.stopEditing();
        } else {
            return true;
        }
    }

    /**
     * Returns null for properties without an editor. A grouped property yields only its field
     * value from the shared record, which is unwrapped for one-cell variables. Any other property
     * yields the editor's whole table.
     */
    public Object getCurrentVariableValue(String variable) {
        WebPropertyInfo pi = model.getPropertyInfo(variable);

        if (!editors.containsKey(variable)) {
            return null;

        }

        DataTable dataTable = editors.get(variable).getEditorModel().getDataTable();
        if (pi.isGroupped()) {
            return dataTable.rec().getValue(variable);
        } else {
            return dataTable;
        }
    }

    public boolean isVariableChanged(String variable) {
        WebPropertyInfo pi = model.getPropertyInfo(variable);

        // Grouped properties compare their current info value against the last saved baseline,
        // treating two nulls as unchanged. Standalone properties rely on their editor's own
        // changed flag.
        if (pi.isGroupped()) {
            DataTable newVal = pi.getDataTable();
            return newVal == null ? pi.getPreviousValue() != null : !newVal.equals(pi.getPreviousValue());
        } else {
            return editors.get(variable).getEditorModel().isDataChanged();
        }
    }

    /**
     * Re-reads every property that has an editor and refreshes each affected editor.
     */
    public void loadProperties() {
        @SuppressWarnings("unused")
        CallerController cc = model.getCallerController();

        // Collecting editors into a set means a shared group editor is reinitialized once, not
        // once per property.
        Set<WebDataTableEditor> tables = new HashSet<WebDataTableEditor>();

        for (String propName : model.getPropertyNames()) {
            WebDataTableEditor editor = getEditor(propName);
            // Properties that got no editor at build time are not reloaded.
            if (editor == null) {
                continue;
            }
            loadProperty(propName);
            tables.add(editor);
        }

        for (WebDataTableEditor dte : tables) {
            dte.reinit();
            // After a reload, an editor is marked changed exactly when it is dynamic.
            dte.setDataChanged(dte.getEditorModel().isDynamic());
        }
    }

    /**
     * Replaces one property's info with freshly read values and pushes the value into its editor.
     * The property must already have info from initModel.
     */
    public void loadProperty(String propName) {
        WebPropertyInfo oldPi = model.getPropertyInfo(propName);

        if (oldPi == null) {
            throw new IllegalStateException("Can not load property before it's Property Info initiated: "
                    + propName);
        }

        CallerController callerController = sessionContext.getCallerController();

        VariableDefinition vd = context.getVariableDefinition(propName, callerController);

        DataTable value = null;

        // If reading fails, the user sees an error dialog and the old info and editor content are
        // kept.
        try {
            value = context.getVariable(propName, callerController);
        } catch (ContextException ex) {
            StringWriter s = new StringWriter();
            ex.printStackTrace(new PrintWriter(s));
            String message = MessageFormat.format(Cres.get().getString("peErrLoadingProperty"), vd.toString());
            Utilities.showError(sessionContext, message, Cres.get().getString("info"), s.toString(), true);
            return;
        }

        WebPropertyInfo pi = new WebPropertyInfo(this, vd, value);
        // The grouped flag is decided by the layout in execute(), so it is carried over to the new
        // info.
        pi.setGroupped(oldPi.isGroupped());
        model.setPropertyInfo(propName, pi);

        setVariableValue(propName, oldPi.isGroupped(), value);
    }

    /**
     * Writes a variable value into the editor that shows it. The editor must exist, which means
     * execute() must have attached the property.
     */
    public void setVariableValue(String property, boolean groupped, DataTable value) {
        WebDataTableEditor dte = getEditor(property);

        // Grouped: only this property's field in row 0 of the shared record changes. The value is
        // unwrapped for one-cell tables, just as in execute().
        if (groupped) {
            DataRecord record = dte.getEditorModel().getDataTable().rec();
            FieldFormat ff = record.getFormat(property);

            Object valueToWrite = null;

            if (value.isOneCellTable()) {
                valueToWrite = value.rec().getValue(0);
            } else {
                valueToWrite = value;
            }

            dte.setValueAt(valueToWrite, 0, record, ff, true);
            // If a cell editor exists for the field, it is told to refresh its display.
            CellEditor cellEditor = dte.getCellEditor(0, ff.getName());
            if (cellEditor != null) {
                cellEditor.cellUpdated();
            }
        } else {
            // Standalone: the whole table is swapped in and the editor is rebuilt.
            dte.getEditorModel().changeTable(value);
            dte.reinit();

            dte.setDataChanged(dte.getEditorModel().isDynamic());
        }
    }

    public WebDataTableEditor getEditor(String variable) {
        WebDataTableEditor dte = editors.get(variable);
        return dte;
    }

    /**
     * Describes the format of the property's current value as a table. The property must have info
     * and a non-null value.
     */
    public DataTable getVariableFormat(String variable) {
        WebPropertyInfo pi = model.getPropertyInfo(variable);
        return DataTableUtils.formatToTable(pi.getDataTable().getFormat(), true);
    }

    /**
     * Every table editor of the properties, once each even when it edits several of them.
     */
    public Set<WebDataTableEditor> getEditors() {
        // The iteration order follows the order in which properties were first added to the
        // editors map.
        return new LinkedHashSet<WebDataTableEditor>(editors.values());
    }

    /**
     * Returns false at the first editor that reports invalid data. A shared editor may be checked
     * once per property it shows.
     */
    public boolean isCorrect() {
        for (WebDataTableEditor editor : editors.values()) {
            if (!editor.isCorrect()) {
                return false;
            }

        }

        return true;
    }

    public void shutdownPropertiesEditor() {
        // A shared group editor appears once per grouped property in the map, so it receives
        // shutdown once for each of them.
        for (WebDataTableEditor dte : editors.values()) {
            dte.shutdown();
        }
    }
}
