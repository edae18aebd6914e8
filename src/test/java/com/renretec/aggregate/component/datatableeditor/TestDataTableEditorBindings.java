/*
 * Each case builds a DataTable and wraps it in a DataTableEditor with no parent. The editor's
 * model is given the server's context manager and a server context, and the editor is started on
 * the Swing event thread. Binding results arrive later, so the cases poll a Condition with
 * TestUtils.wait (up to 20 s, every 50 ms) before checking and shutting the editor down. Edits,
 * sorting, copying and button clicks run inside invokeAndWait, because Swing components are
 * touched on the event thread and the case must see their effect before going on.
 */
package com.renretec.aggregate.component.datatableeditor;

import com.jidesoft.grid.SortableTreeTableModel;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.security.Permission;
import com.renretec.aggregate.common.tests.Condition;
import com.renretec.aggregate.common.tests.TestUtils;
import com.renretec.aggregate.component.expressionbuilder.ExpressionBuilder;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.device.DeviceHelper;
import com.renretec.linkserver.plugin.context.alerts.VariableTrigger;
import com.renretec.linkserver.tests.ServerTestCase;
import com.renretec.linkserver.user.UserContext;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

/**
 * The desktop client's table editor runs the bindings of its table's format: the add-device table
 * gets the new device's rows once a driver is set in it; a user permission's entity gets the choices
 * of its mask and entity type; fields a binding hides at start leave the editor, while a hiding
 * field hides no row of a one-record table; a cell copied from a sorted table is the one shown; the
 * expression builder of an alert trigger's expression resolves the fields of the device's variable
 * it names.
 */
public class TestDataTableEditorBindings extends ServerTestCase
{
  /**
   * Used both to load the virtual device plugin and as the driver value written into the table.
   */
  private static final String DRIVER = "com.renretec.linkserver.plugin.device.virtual";
  
  public TestDataTableEditorBindings()
  {
    super(SetupType.NORMAL);
    fixture.addPluginToLoad(DRIVER);
  }
  
  public void testDriverBringsDeviceRows() throws Exception
  {
    TableFormat format = new TableFormat(1, 1);
    // A one-record table with a string driver field, to which DeviceHelper adds the binding that
    // fills in device properties.
    format.addField(FieldFormat.create("<driver><S><F=N>"));
    DeviceHelper.addDevicePropertiesBinding(format);
    
    // Started in the owner's devices context, against which the device binding is resolved.
    final DataTableEditor editor = start(new DataTable(format, true), ContextUtils.devicesContextPath(DEFAULT_OWNER));
    SwingUtilities.invokeAndWait(new Runnable()
    {
      @Override
      public void run()
      {
        // The driver is written through the original table model at row 0, with the model column
        // found from the field name "driver".
        editor.getOriginalTableModel().setValueAt(DRIVER, 0, editor.getModel().convertDataTableToModelColumn(0, "driver"));
      }
    });
    
    TestUtils.wait(20000, 50, "The table got no name and description", new Condition()
    {
      @Override
      public boolean check()
      {
        DataTable table = editor.getDataTable();
        // Passes once the format has gained a description field, the record's name is "virtual",
        // and the driver is unchanged.
        return table.getFormat().hasField("description") && "virtual".equals(table.rec().getString("name")) && DRIVER.equals(table.rec().getString("driver"));
      }
    });
    editor.shutdown();
  }
  
  public void testPermissionEntityChoices() throws Exception
  {
    DataTable permissions = new DataTable(UserContext.VFT_PERMISSIONS, true);
    // The mask is the owner's user context and the entity type is a variable, so the entity field
    // should be offered that context's variables, childInfo among them.
    permissions.addRecord().setValue("mask", ContextUtils.userContextPath(DEFAULT_OWNER)).setValue("entityType", Permission.ENTITY_VARIABLE);
    final DataTableEditor editor = start(permissions, ContextUtils.userContextPath(DEFAULT_OWNER));
    
    TestUtils.wait(20000, 50, "The entity got no choices", new Condition()
    {
      @Override
      public boolean check()
      {
        // Raw Map: only its keys, the entity names, are checked.
        Map choices = editor.getDataTable().getFormat().getField("entity").getSelectionValues();
        return choices != null && choices.containsKey("childInfo");
      }
    });
    editor.shutdown();
  }
  
  public void testHiddenFieldsAtStart() throws Exception
  {
    // as the widget's creation table hides its validity fields for its type
    TableFormat format = new TableFormat(1, 1);
    format.addField("<type><I>");
    format.addField("<validityExpression><S>");
    format.addField("<validityListeners><S>");
    format.addBinding("validityExpression#hidden", "{type} == 1");
    format.addBinding("validityListeners#hidden", "{type} == 1");
    
    // The one record has type 1, so both "{type} == 1" bindings are true as soon as the editor
    // starts.
    final DataTableEditor editor = start(new DataTable(format, new Object[] { 1 }), ContextUtils.userContextPath(DEFAULT_OWNER));
    TestUtils.wait(20000, 50, "The fields were not hidden", new Condition()
    {
      @Override
      public boolean check()
      {
        // A one-record table shows fields as rows, so one row means only type is left.
        return editor.getTable().getRowCount() == 1;
      }
    });
    editor.shutdown();
  }
  
  public void testHidingFieldKeepsVerticalRows() throws Exception
  {
    TableFormat format = new TableFormat(1, 1);
    format.addField("<hidden><B>");
    format.addField("<name><S>");
    // Built directly so the hiding field can be set on its model before start.
    DataTableEditor editor = new DataTableEditor(null, new DataTable(format, true), false);
    editor.getModel().setHidingField("hidden");
    start(editor, ContextUtils.userContextPath(DEFAULT_OWNER));
    // Both fields, hidden and name, stay as rows; a one-record table's rows are fields, so the
    // hiding field hides none.
    assertEquals(2, editor.getTable().getRowCount());
    editor.shutdown();
  }
  
  public void testCopyTakesTheCellShownInASortedTable() throws Exception
  {
    // A multi-record table whose records are "b" then "a".
    TableFormat format = new TableFormat();
    format.addField("<name><S>");
    DataTable table = new DataTable(format);
    table.addRecord("b");
    table.addRecord("a");
    final DataTableEditor editor = start(table, ContextUtils.userContextPath(DEFAULT_OWNER));
    final String[] copied = new String[1];
    SwingUtilities.invokeAndWait(new Runnable()
    {
      @Override
      public void run()
      {
        int column = editor.convertDataTableToTableColumn("name");
        // Unwraps the editor's table model down to the sortable model and sorts by the name
        // column, so the view shows "a" first while the data table still holds "b" first.
        SortableTreeTableModel sortable = (SortableTreeTableModel) TableModelWrapperUtils.getActualTableModel(editor.getTable().getModel(), SortableTreeTableModel.class);
        sortable.sortColumn(editor.getTable().convertColumnIndexToModel(column), true, true);
        // Copies view row 0, which must give the shown "a", not the first record's "b".
        copied[0] = EditorUtils.copyValue(editor, 0, column);
      }
    });
    assertEquals("a", copied[0]);
    editor.shutdown();
  }
  
  public void testExpressionEditorOptions() throws Exception
  {
    DefaultDeviceContext device = createVirtualDevice(DEFAULT_OWNER, "options");
    // The device's int variable is 21, and the trigger's mask and variable point at it.
    device.setVariable("int", getCallerController(), 21);
    DataTable triggers = new DataTable(VariableTrigger.FORMAT);
    triggers.addRecord().setValue(VariableTrigger.FIELD_MASK, device.getPath()).setValue(VariableTrigger.FIELD_VARIABLE, "int");
    final DataTableEditor editor = start(triggers, ContextUtils.userContextPath(DEFAULT_OWNER));
    TestUtils.wait(20000, 50, "The expression got no editor options", new Condition()
    {
      @Override
      public boolean check()
      {
        // The expression field's editor options come from a binding; the builder is only opened
        // once they are set.
        return editor.getDataTable().getFormat().getField(VariableTrigger.FIELD_EXPRESSION).getEditorOptions() != null;
      }
    });
    
    // an alert's trigger on the device's int: its expression edited, its expression builder opened
    SwingUtilities.invokeAndWait(new Runnable()
    {
      @Override
      public void run()
      {
        int row = editor.convertDataTableToTableRow(0, VariableTrigger.FIELD_EXPRESSION);
        int column = editor.convertDataTableToTableColumn(0, VariableTrigger.FIELD_EXPRESSION);
        // Starts editing the expression cell, then clicks the button at index 1 of its editor
        // component.
        editor.getTable().editCellAt(row, column);
        ((JButton) ((Container) editor.getTable().getEditorComponent()).getComponent(1)).doClick();
      }
    });
    // An array so the anonymous Condition can keep what it found across polls.
    final ExpressionBuilder[] builder = new ExpressionBuilder[1];
    TestUtils.wait(20000, 50, "No expression builder shown", new Condition()
    {
      @Override
      public boolean check()
      {
        for (Window window : Window.getWindows())
        {
          // Only showing windows are searched; a found builder is kept when a later window is not
          // showing.
          builder[0] = window.isShowing() ? find(window, builder[0]) : builder[0];
        }
        return builder[0] != null;
      }
    });
    // 21 * 2 = 42 shows that the builder's evaluator resolves {int} on the device the trigger
    // names.
    assertEquals(42, builder[0].getEvaluator().evaluate(new Expression("{int} * 2")));
    editor.shutdown();
  }
  
  /**
   * Depth-first search that returns the last ExpressionBuilder met in component order, or the
   * given value when none is found. It does not look inside a builder it has found.
   */
  private static ExpressionBuilder find(Component component, ExpressionBuilder found)
  {
    for (Component child : component instanceof Container ? ((Container) component).getComponents() : new Component[0])
    {
      found = child instanceof ExpressionBuilder ? (ExpressionBuilder) child : find(child, found);
    }
    return found;
  }
  
  private DataTableEditor start(DataTable table, String context) throws Exception
  {
    // Convenience form with no parent, as every case besides the hiding-field one uses it.
    return start(new DataTableEditor(null, table, false), context);
  }
  
  private DataTableEditor start(final DataTableEditor editor, String context) throws Exception
  {
    // Context manager and context are set before start so the bindings run by start can resolve
    // paths; invokeAndWait returns once start has finished on the event thread.
    editor.getModel().setContextManager(getContextManager());
    editor.getModel().setContext(getServerContext(context));
    SwingUtilities.invokeAndWait(new Runnable()
    {
      @Override
      public void run()
      {
        editor.start();
      }
    });
    return editor;
  }
}
