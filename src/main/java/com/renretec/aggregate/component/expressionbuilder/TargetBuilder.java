/*
 * A Swing panel for editing an expression Reference, with one tab per reference kind (property,
 * variable, field, function, function input, script, action). Each tab is a DataTableEditor over a
 * one-record table trimmed to that kind's fields. The current Reference lives in `reference` and
 * its record form in `recReference`, and setReference replaces both. Editing a tab's data or
 * switching tabs turns that editor's table back into a Reference through ReferenceFormat and calls
 * setReference. The constructor must call setReference before init, because init builds the
 * editors from getReference(), copies recReference into each tab and picks the starting tab from
 * it.
 */
package com.renretec.aggregate.component.expressionbuilder;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.DefaultReferenceResolver;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.expression.ReferenceResolver;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.util.UserSettings;
import com.renretec.aggregate.component.DmfComponent;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;
import com.renretec.aggregate.component.datatableeditor.TableEditorAdapter;
import com.renretec.aggregate.component.datatableeditor.TableEditorEvent;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TargetBuilder extends DmfComponent {

  /**
   * Field names that each tab's format is trimmed to; selectProperTab also uses FUNCTION_FIELDS
   * and FUNCTION_INPUT_FIELDS to test which fields of the current reference are filled.
   */
  public final static String[] FORM_PROPERTY_FIELDS = new String[] { "schema", "context", "entity", "field", "row" };
  public final static String[] VARIABLE_FIELDS = new String[] { "context", "entity" };
  public final static String[] FIELD_FIELDS = new String[] { "context", "entity", "field", "row" };
  public final static String[] FUNCTION_FIELDS = new String[] { "context", "entity", "entityType" };
  public final static String[] FUNCTION_INPUT_FIELDS = new String[] { "context", "entity", "entityType", "field" };
  public final static String[] SCRIPT_FIELDS = new String[] { "schema", "entity", "entityType" };
  public final static String[] ACTION_FIELDS = new String[] { "schema", "context", "entity" };

  private final Window parent;

  protected final ContextManager contextManager;

  private final Context defaultContext;

  private final DataTable defaultTable;

  private final UserSettings userSettings;

  /**
   * Passed to ExpressionBuilder.getFormContextManager to build the context manager for the
   * property and script tabs only.
   */
  protected final Map<String, ReferenceResolver> referenceResolvers;

  private final JLabel labelReference;

  private Reference reference;

  /**
   * Record form of `reference`, rebuilt on every setReference; read by addTab and selectProperTab.
   */
  protected DataRecord recReference;

  DataTableEditor propertyDTE;
  DataTableEditor variableDTE;
  DataTableEditor fieldDTE;
  DataTableEditor functionDTE;
  DataTableEditor functionInputDTE;
  DataTableEditor scriptDTE;
  DataTableEditor actionDTE;

  /**
   * One listener shared by all seven editors, registered in createDataTableEditor.
   */
  private final TableEditorAdapter dteListener = new TableEditorAdapter() {

    @Override
    public void editorHidden(TableEditorEvent e) {
      super.editorHidden(e);
      
      DataTableEditor source = (DataTableEditor) e.getSource();
      // Ends any cell edit still open in the editor once it is hidden.
      source.stopEditing();
    }
    

    @Override
    public void dataChanged(TableEditorEvent e) {
      super.dataChanged(e);
      DataTable dataTable = e.getSource().getDataTable();
      // The whole edited table is converted back, so getReference and the label follow every
      // change made in the tab.
      Reference reference = ReferenceFormat.getReferenceFromTable(dataTable);
      TargetBuilder.this.setReference(reference);
    }
  };

  private final ChangeListener tabChangeListener = new ChangeListener() {

    @Override
    public void stateChanged(ChangeEvent e) {
      final JTabbedPane pane = (JTabbedPane) e.getSource();
      // The cast holds because addTab puts only DataTableEditor components into the pane.
      DataTableEditor selectedDTE = (DataTableEditor) pane.getSelectedComponent();
      DataTable tReference = selectedDTE.getDataTable();
      // The reference is rebuilt only from the selected tab's fields, so fields the tab does not
      // have are dropped from it.
      TargetBuilder.this.setReference(ReferenceFormat.getReferenceFromTable(tReference));
    }
  };
  JTabbedPane tabbedPane;

  public TargetBuilder(Window owner, Reference reference, ContextManager contextManager, Context defaultContext, DataTable defaultTable, UserSettings userSettings, Map<String, ReferenceResolver> referenceResolvers) {
    this.parent = owner;
    this.contextManager = contextManager;
    this.defaultContext = defaultContext;
    this.defaultTable = defaultTable;
    this.userSettings = userSettings;
    this.referenceResolvers = referenceResolvers;
    this.labelReference = new JLabel("", SwingConstants.CENTER);
    this.labelReference.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
    // Must come before init: createDataTableEditor reads getReference(), and addTab and
    // selectProperTab read recReference.
    setReference(reference);
    init();
  }

  public void init() {
    DefaultReferenceResolver resolver = new DefaultReferenceResolver();
    resolver.setContextManager(contextManager);
    resolver.setDefaultContext(defaultContext);
    resolver.setDefaultTable(defaultTable);

    setLayout(new BorderLayout());

    // Create main "Entity reference" tabbed pane

    tabbedPane = new JTabbedPane(SwingConstants.LEFT);
    tabbedPane.setBorder(BorderFactory.createEtchedBorder());

    // Must run before addTabs, which reads each editor's model and table and would fail on null
    // editors.
    initDTEs();
    addTabs(tabbedPane);

    // Registered after the tabs are added, so adding the first tab does not rebuild the reference
    // from the property tab.
    tabbedPane.addChangeListener(tabChangeListener);

    // A selection change here fires tabChangeListener, which replaces the reference with the
    // chosen tab's view of it. Selecting the property tab, which is already first, fires nothing.
    selectProperTab(tabbedPane);

    add(tabbedPane, BorderLayout.CENTER);

    add(labelReference, BorderLayout.SOUTH);
    // Keeps the natural width and adds 80 pixels to the natural height.
    tabbedPane.setPreferredSize(new Dimension(tabbedPane.getPreferredSize().width, tabbedPane.getPreferredSize().height + 80));
  }

  public void addTab(JTabbedPane tabbedPane, String title, String icon, DataTableEditor dte) {
    // The tooltip is the help text that createDataTableEditor stored in the editor's model.
    tabbedPane.addTab(title, ResourceManager.getImageIcon(icon), dte, dte.getModel().getHelpText());
    // Seeds the tab's record with the current reference's values, for fields the tab's trimmed
    // format has.
    DataTableReplication.copyRecord(recReference, dte.getDataTable().rec(), false, false);
  }

  public DataTableEditor getCurrentDataTableEditor() {
    return (DataTableEditor) tabbedPane.getSelectedComponent();
  }

  public Reference getReference() {
    return reference;
  }

  public void setReference(final Reference reference) {
    if (labelReference != null) {
      // Only the label text is deferred to the Swing event thread, so it can lag briefly behind
      // the two fields set below.
      SwingUtilities.invokeLater(new Runnable() {

        @Override
        public void run() {
          labelReference.setText("<html><b>" + reference.getImage() + "</b></html>");
        }
      });
    }
    this.reference = reference;
    this.recReference = ReferenceFormat.getDataTableForReference(reference).rec();
  }

  /**
   * The order here sets the tab indexes; propertyDTE comes first, so it is the pane's initial
   * selection.
   */
  protected void addTabs(JTabbedPane tabbedPane) {
    addTab(tabbedPane, Cres.get().getString("property"), "var_properties", propertyDTE);
    addTab(tabbedPane, Cres.get().getString("variable"), "es_variable", variableDTE);
    addTab(tabbedPane, Cres.get().getString("field"), "es_output_field", fieldDTE);
    addTab(tabbedPane, Pres.get().getString("tabFunction"), "es_function", functionDTE);
    addTab(tabbedPane, Pres.get().getString("tabFunctionField"), "es_input_field", functionInputDTE);
    addTab(tabbedPane, Pres.get().getString("tabScript"), "st_script", scriptDTE);
    addTab(tabbedPane, Cres.get().getString("action"), "es_action", actionDTE);
  }

  protected void initDTEs() {
    propertyDTE = createPropertyDTE(Pres.get().getString("tabHelpProperty"));
    variableDTE = createVariableDTE(Pres.get().getString("tabHelpVariable"));
    fieldDTE = createFieldDTE(Pres.get().getString("tabHelpField"));
    functionDTE = createFunctionDTE(Pres.get().getString("tabHelpFunction"));
    functionInputDTE = createFunctionInputDTE(Pres.get().getString("tabHelpFunctionField"));
    scriptDTE = createScriptDTE(Pres.get().getString("tabHelpScript"));
    actionDTE = createActionDTE(Pres.get().getString("tabHelpAction"));
  }

  /**
   * Picks the tab that matches recReference: a "form" schema goes to the script tab when the
   * entity type is a function and to the property tab otherwise. An "action" schema goes to the
   * action tab. Functions go to the function input tab when a field is filled and to the function
   * tab when it is not. Variables go to the field tab or the variable tab depending on whether a
   * field is set, and all other references go to the property tab.
   */
  protected void selectProperTab(JTabbedPane tabbedPane) {
    String schema = recReference.getString("schema");
    Integer entityType = recReference.getInt("entityType");
    if ("form".equals(schema)) {
      if (entityType == Reference.ET_FUNCTION) {
        tabbedPane.setSelectedComponent(scriptDTE);  
      } else {
        tabbedPane.setSelectedComponent(propertyDTE);
      }
    } else if ("action".equals(schema)) {
      tabbedPane.setSelectedComponent(actionDTE);
    } else if (referenceHasFields(FUNCTION_INPUT_FIELDS) && entityType == Reference.ET_FUNCTION) {
      tabbedPane.setSelectedComponent(functionInputDTE);
    } else if (referenceHasFields(FUNCTION_FIELDS) && entityType == Reference.ET_FUNCTION) {
      tabbedPane.setSelectedComponent(functionDTE);
    } else if (entityType == Reference.ET_VARIABLE) {
      if (referenceHasFields(new String[] { "field" })) {
        tabbedPane.setSelectedComponent(fieldDTE);
      } else {
        tabbedPane.setSelectedComponent(variableDTE);
      }
    } else {
      tabbedPane.setSelectedComponent(propertyDTE);
    }

  }

  /**
   * True only when every listed field is neither null nor the empty string; an empty array gives
   * true.
   */
  protected boolean referenceHasFields(final String[] fields) {
    for (final String field : fields) {
      if (recReference.getValue(field) == null || "".equals(recReference.getValue(field))) {
        return false;
      }
    }
    return true;
  }

  protected DataTableEditor createPropertyDTE(String help) {
    TableFormat format = ReferenceFormat.trimReferenceFormatTo(FORM_PROPERTY_FIELDS);
    // The schema is read-only and defaults to "form", so references made in this tab always carry
    // the form schema.
    format.getField("schema").setReadonly(true).setDefault("form");
    format.getField("entity").setDescription(Cres.get().getString("variable"));
    // Uses the form context manager instead of the panel's own contextManager.
    return createDataTableEditor(help, ExpressionBuilder.getFormContextManager(referenceResolvers), format);
  }

  protected DataTableEditor createVariableDTE(String help) {
    TableFormat format = ReferenceFormat.trimReferenceFormatTo(VARIABLE_FIELDS);
    format.getField("entity").setDescription(Cres.get().getString("variable"));
    return createDataTableEditor(help, contextManager, format);
  }

  private DataTableEditor createFieldDTE(String help) {
    TableFormat format = ReferenceFormat.trimReferenceFormatTo(FIELD_FIELDS);
    format.getField("entity").setDescription(Cres.get().getString("variable"));
    return createDataTableEditor(help, contextManager, format);
  }

  private DataTableEditor createFunctionDTE(String help) {
    TableFormat format = ReferenceFormat.trimReferenceFormatTo(FUNCTION_FIELDS);
    // The entity type is read-only and fixed to ET_FUNCTION; the function input and script tabs do
    // the same.
    format.getField("entityType").setReadonly(true).setDefault(Reference.ET_FUNCTION);
    format.getField("entity").setDescription(Cres.get().getString("function"));
    return createDataTableEditor(help, contextManager, format);
  }

  private DataTableEditor createFunctionInputDTE(String help) {
    TableFormat format = ReferenceFormat.trimReferenceFormatTo(FUNCTION_INPUT_FIELDS);
    format.getField("entityType").setReadonly(true).setDefault(Reference.ET_FUNCTION);
    format.getField("entity").setDescription(Cres.get().getString("function"));
    return createDataTableEditor(help, contextManager, format);

  }

  private DataTableEditor createScriptDTE(String help) {
    TableFormat format = ReferenceFormat.trimReferenceFormatTo(SCRIPT_FIELDS);
    // Both schema and entity type are fixed, so a reference from this tab matches the
    // form-function case in selectProperTab.
    format.getField("schema").setReadonly(true).setDefault("form");
    format.getField("entityType").setReadonly(true).setDefault(Reference.ET_FUNCTION);
    format.getField("entity").setDescription(Pres.get().getString("tabScript"));

    return createDataTableEditor(help, ExpressionBuilder.getFormContextManager(referenceResolvers), format);

  }

  private DataTableEditor createActionDTE(String help) {
    TableFormat format = ReferenceFormat.trimReferenceFormatTo(ACTION_FIELDS);
    // Fixed to "action", so selectProperTab sends such references back to this tab.
    format.getField("schema").setReadonly(true).setDefault("action");
    format.getField("entity").setDescription(Cres.get().getString("action"));
    return createDataTableEditor(help, contextManager, format);
  }

  protected DataTableEditor createDataTableEditor(String help, ContextManager contextManager, TableFormat format) {
    // Starts from an empty record of the trimmed format, then fills the matching fields from the
    // current reference's table.
    DataRecord rec = new DataRecord(format);
    DataTable dataTable = ReferenceFormat.getDataTableForReference(this.getReference());
    DataTableReplication.copyRecord(dataTable.rec(), rec, false, false);

    // The editor works on a one-row table that wraps the record; the boolean flags are passed to
    // DataTableEditor as they stand.
    DataTableEditor result = new DataTableEditor(parent, rec.wrap(), userSettings, false, true, false, false);
    result.getModel().setHelpText(help);
    result.getModel().setContextManager(contextManager);
    result.setToolbarVisible(false);
    // The listener is added before start.
    result.addListener(dteListener);
    result.start();

    Dimension preferredSize = result.getPreferredSize();
    // Fixes the width at 350 pixels and keeps the editor's own preferred height.
    result.setPreferredSize(new Dimension(350, preferredSize.height));
    return result;
  }

}
