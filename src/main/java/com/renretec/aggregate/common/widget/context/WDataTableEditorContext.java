/*
 * Exposes a data table editor component as a context: it strips several inherited appearance
 * variables, adds variables for the table, its format, toolbar, vertical mode, fixed format and
 * three change-processing expressions, declares a processChanges function, and registers row
 * selection and reference click events. The tableFormat variable keeps no value of its own; reads
 * convert the component's current format into a table and writes build a format from the table and
 * apply it to the component. fireRowSelectionEvent turns a Swing list selection event into an
 * event record, pairing each view row index with the data record index the editor maps it to.
 * Event definitions are added in setupMyself, after the base setup has run.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableGetter;
import com.renretec.aggregate.common.context.VariableSetter;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableBuilding;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WDataTableEditor;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

import javax.swing.DefaultListSelectionModel;
import javax.swing.event.ListSelectionEvent;

public class WDataTableEditorContext extends WAbstractContext<WComponentContext, WDataTableEditor> {

  public static final String F_PROCESS_CHANGES = "processChanges";

  public static final String E_ROW_SELECTION = "rowSelection";
  public static final String E_REFERENCE_CLICKED = "referenceClicked";

  public static final String EF_ROW_SELECTION_ADJUSTING = "adjusting";
  public static final String EF_ROW_SELECTION_FIRST_ROW = "firstRow";
  public static final String EF_ROW_SELECTION_LAST_ROW = "lastRow";
  public static final String EF_ROW_SELECTION_FIRST_RECORD = "firstRecord";
  public static final String EF_ROW_SELECTION_LAST_RECORD = "lastRecord";
  public static final String EF_ROW_SELECTION_SELECTION = "selection";
  public static final String EF_SELECTION_ROW = "selectionRow";
  public static final String EF_SELECTION_RECORD = "selectionRecord";

  private static final String EF_REFERENCE_CLICKED_REFERENCE = "reference";
  private static final String EF_REFERENCE_CLICKED_FIELD = "field";
  private static final String EF_REFERENCE_CLICKED_RECORD = "record";
  private static final String EF_REFERENCE_CLICKED_DATA = "data";

  /**
   * Single-record boolean formats, each carrying a localized description.
   */
  public static final TableFormat VFT_TOOLBAR = new TableFormat(1, 1, "<toolbar><B><D=" +
      Cres.get().getString("toolbar") + ">");

  public static final TableFormat VFT_ALLOW_VERTICAL_MODE = new TableFormat(1, 1, "<allowVerticalMode><B><D=" +
      Cres.get().getString("wAllowVerticalMode") + ">");

  public static final TableFormat VFT_FIXED_FORMAT = new TableFormat(1, 1, "<fixedFormat><B><D=" +
      Cres.get().getString("wFixedFormat") + ">");

  static {
    // Adds a binding whose target is tableFormat's enabled state and whose expression is
    // {fixedFormat}, tying format editing to the fixed-format flag.
    VFT_FIXED_FORMAT.addBinding("tableFormat$#enabled", "{fixedFormat}");
  }

  /**
   * Single-record field of type 'T', holding a nested data table.
   */
  public static final TableFormat VFT_DATA_TABLE = new TableFormat(1, 1, "<dataTable><T><D=" +
      Cres.get().getString("wDataTable") + ">");

  /**
   * The three expression formats are single-record strings flagged with the "expression" marker.
   */
  public static final TableFormat VFT_ADDITION_PROCESSING_EXPRESSION = new TableFormat(1, 1,
      "<additionProcessingExpression><S><D=" +
      Res.get().getString("wAdditionProcessingExpression") + "><E=" +
      "expression" + ">");

  public static final TableFormat VFT_CHANGE_PROCESSING_EXPRESSION = new TableFormat(1, 1,
      "<changeProcessingExpression><S><D=" + Res.get().getString("wChangeProcessingExpression") + "><E=" +
      "expression" + ">");

  public static final TableFormat VFT_REMOVAL_PROCESSING_EXPRESSION = new TableFormat(1, 1,
      "<removalProcessingExpression><S><D=" + Res.get().getString("wRemovalProcessingExpression") + "><E=" +
      "expression" + ">");

  private static VariableDefinition TOOLBAR_VD =
      new VariableDefinition("toolbar", VFT_TOOLBAR, true, true, Cres.get().getString("toolbar"), "default");

  private static VariableDefinition ALLOW_VERTICAL_MODE_VD =
      new VariableDefinition("allowVerticalMode", VFT_ALLOW_VERTICAL_MODE, true, true, Cres.get().getString(
      "wAllowVerticalMode"), "default");

  private static VariableDefinition FIXED_FORMAT_VD = new VariableDefinition("fixedFormat", VFT_FIXED_FORMAT, true,
      true, Cres.get().getString("wFixedFormat"), "default");

  private static VariableDefinition DATA_TABLE_VD =
      new VariableDefinition("dataTable", VFT_DATA_TABLE, true, true, Cres.get().getString("wDataTable"), "default");

  /**
   * Uses the format defined on WDataTableEditor and sets no description or group.
   */
  private static VariableDefinition FIXED_TABLE_VD =
      new VariableDefinition("fixedTable", WDataTableEditor.VF_FIXED_TABLE, true, true);
  
  /**
   * Nested group under "default", so the three processing expression variables are listed
   * together.
   */
  private static String GROUP_CHANGE_PROCESSING = ContextUtils.createGroup(new String[]{"default", Res.get().getString("wChangeProcessing")});

  private static VariableDefinition ADDITION_PROCESSING_EXPRESSION_VD =
      new VariableDefinition("additionProcessingExpression",
      VFT_ADDITION_PROCESSING_EXPRESSION, true, true, Res.get().getString("wAdditionProcessingExpression"), GROUP_CHANGE_PROCESSING);

  private static VariableDefinition CHANGE_PROCESSING_EXPRESSION_VD =
      new VariableDefinition("changeProcessingExpression",
      VFT_CHANGE_PROCESSING_EXPRESSION, true, true, Res.get().getString("wChangeProcessingExpression"), GROUP_CHANGE_PROCESSING);

  private static VariableDefinition REMOVAL_PROCESSING_EXPRESSION_VD =
      new VariableDefinition("removalProcessingExpression",
      VFT_REMOVAL_PROCESSING_EXPRESSION, true, true, Res.get().getString("wRemovalProcessingExpression"), GROUP_CHANGE_PROCESSING);

  /**
   * Unbounded rows, each pairing a view row with its record index.
   */
  public static final TableFormat EFT_SELECTION = new TableFormat();

  /**
   * Both event formats hold exactly one record.
   */
  public static final TableFormat EFT_ROW_SELECTION = new TableFormat(1, 1);
  
  public static final TableFormat EFT_REFERENCE_CLICKED = new TableFormat(1, 1);

  static {
    // This table format describes a selected row
    EFT_SELECTION.addField('I', EF_SELECTION_ROW, Res.get().getString("wRowSelection"));
    EFT_SELECTION.
        addField('I', EF_SELECTION_RECORD, Res.get().getString("wRecordSelection"));
    // This table format describes row selection event data
    EFT_ROW_SELECTION.addField('B', EF_ROW_SELECTION_ADJUSTING, Res.get().getString(
        "wIsAdjusting"));
    EFT_ROW_SELECTION.addField('I', EF_ROW_SELECTION_FIRST_ROW, Res.get().getString(
        "wFirstRow"));
    EFT_ROW_SELECTION.
        addField('I', EF_ROW_SELECTION_LAST_ROW, Res.get().getString("wLastRow"));
    EFT_ROW_SELECTION.addField('I', EF_ROW_SELECTION_FIRST_RECORD, Res.get().getString(
        "wFirstRecord"));
    EFT_ROW_SELECTION.addField('I', EF_ROW_SELECTION_LAST_RECORD, Res.get().getString(
        "wLastRecord"));
    EFT_ROW_SELECTION.addField('T', EF_ROW_SELECTION_SELECTION, Res.get().getString(
        "wSelection"));
    
    // This table format describes reference click event data
    EFT_REFERENCE_CLICKED.addField('S', EF_REFERENCE_CLICKED_REFERENCE, Cres.get().getString("reference"));
    EFT_REFERENCE_CLICKED.addField('S', EF_REFERENCE_CLICKED_FIELD, Cres.get().getString("field"));
    EFT_REFERENCE_CLICKED.addField('I', EF_REFERENCE_CLICKED_RECORD, Cres.get().getString("record"));
    EFT_REFERENCE_CLICKED.addField('T', EF_REFERENCE_CLICKED_DATA, Cres.get().getString("data"));
  }

  public static final EventDefinition ED_ROW_SELECTION = new EventDefinition(E_ROW_SELECTION, EFT_ROW_SELECTION, Res.
      get().getString("wRowSelection"),
      "default");
  
  public static final EventDefinition ED_REFERENCE_CLICKED = new EventDefinition(E_REFERENCE_CLICKED, EFT_REFERENCE_CLICKED, Res.
      get().getString("wReferenceClicked"), "default");

  public WDataTableEditorContext(WDataTableEditor component, WidgetTemplate widget) {
    super(component, widget);
  }

  @Override
  public void setupMyself() throws ContextException {
    super.setupMyself();

    // Done after the base setup so these events join whatever the base class registers.
    addEventDefinition(ED_ROW_SELECTION);
    addEventDefinition(ED_REFERENCE_CLICKED);
  }

  @Override
  protected void createVariableDefinitions() {
    super.createVariableDefinitions();

    // These inherited variables are removed before the editor-specific ones are added.
    removeVariableDefinition("opaque");
    removeVariableDefinition("background");
    removeVariableDefinition("foreground");
    removeVariableDefinition("toolTipText");
    removeVariableDefinition("font");
    removeVariableDefinition("cursor");
    removeVariableDefinition("popupMenu");
    removeVariableDefinition("focusable");

    addVariableDefinition(FIXED_TABLE_VD);
    addVariableDefinition(TOOLBAR_VD);
    addVariableDefinition(ALLOW_VERTICAL_MODE_VD);
    addVariableDefinition(FIXED_FORMAT_VD);

    // Backed only by the getter and setter below, so every read reflects the component's format at
    // that moment.
    VariableDefinition tableFormat = new VariableDefinition("tableFormat", DataTableBuilding.TABLE_FORMAT,
        true, true, Cres.get().getString("format"), "default");
    tableFormat.setGetter(new VariableGetter() {

      public DataTable get(Context con, VariableDefinition def, CallerController caller, RequestController request)
          throws ContextException {
        return DataTableBuilding.formatToTable(getComponent().getTableFormat(), null, false);
      }
    });

    tableFormat.setSetter(new VariableSetter() {

      public boolean set(Context con, VariableDefinition def, CallerController caller, RequestController request,
          DataTable value)
          throws ContextException {
        TableFormat format = DataTableBuilding.createTableFormat(value);
        getComponent().setTableFormat(format);
        return true;
      }
    });

    addVariableDefinition(tableFormat);

    // dataTable is the default variable of this context.
    addDefaultVariableDefinition(DATA_TABLE_VD);

    addVariableDefinition(ADDITION_PROCESSING_EXPRESSION_VD);
    addVariableDefinition(CHANGE_PROCESSING_EXPRESSION_VD);
    addVariableDefinition(REMOVAL_PROCESSING_EXPRESSION_VD);

    // Declared with empty input and output formats.
    FunctionDefinition fd = new FunctionDefinition(F_PROCESS_CHANGES, TableFormat.EMPTY_FORMAT, TableFormat.EMPTY_FORMAT,
        Res.get().getString("wProcessChanges"));

    addFunctionDefinition(fd);
  }

  /**
   * Example: rows 2 and 4 selected, event range 1 to 4 gives firstRow 1, lastRow 4, their
   * converted record indices, and a selection table with rows (2, record of 2) and (4, record of
   * 4).
   */
  public Event fireRowSelectionEvent(ListSelectionEvent e, DataTableEditor dte) {
    DataRecord eventData = new DataRecord(EFT_ROW_SELECTION);
    eventData.setValue(EF_ROW_SELECTION_ADJUSTING, e.getValueIsAdjusting());
    eventData.setValue(EF_ROW_SELECTION_FIRST_ROW, e.getFirstIndex());
    eventData.setValue(EF_ROW_SELECTION_LAST_ROW, e.getLastIndex());
    // Conversion with column 0 gives handlers the data table record position as well as the
    // visible row.
    eventData.setValue(EF_ROW_SELECTION_FIRST_RECORD, dte.
        convertTableToDataTableRecord(e.getFirstIndex(), 0));
    eventData.
        setValue(EF_ROW_SELECTION_LAST_RECORD, dte.
        convertTableToDataTableRecord(e.getLastIndex(), 0));

    DataTable sourcesDataTable = new DataTable(EFT_SELECTION);

    // The cast requires the event to come from a DefaultListSelectionModel; any other source
    // throws ClassCastException.
    DefaultListSelectionModel source = (DefaultListSelectionModel) e.getSource();
    // Scans only from the lowest to the highest selected index, skipping gaps; with nothing
    // selected both bounds are -1, the single check fails and the table stays empty.
    for (int i = source.getMinSelectionIndex(); i <= source.getMaxSelectionIndex(); i++) {
      if (source.isSelectedIndex(i)) {
        int rowIndex = i;
        int recordIndex = dte.convertTableToDataTableRecord(rowIndex, 0);
        sourcesDataTable.addRecord(new Object[]{Integer.valueOf(rowIndex), Integer.valueOf(recordIndex)});
      }
    }
    eventData.setValue(EF_ROW_SELECTION_SELECTION, sourcesDataTable);

    // The record is wrapped into a one-row table as the event data, and the fired Event is
    // returned to the caller.
    return fireEvent(E_ROW_SELECTION, eventData.wrap());
  }
}
