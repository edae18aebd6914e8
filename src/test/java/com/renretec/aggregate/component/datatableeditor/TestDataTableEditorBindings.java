package com.renretec.aggregate.component.datatableeditor;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.security.Permission;
import com.renretec.aggregate.common.tests.Condition;
import com.renretec.aggregate.common.tests.TestUtils;
import com.renretec.linkserver.device.DeviceHelper;
import com.renretec.linkserver.tests.ServerTestCase;
import com.renretec.linkserver.user.UserContext;

import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * The desktop client's table editor runs the bindings of its table's format: the add-device table
 * gets the new device's rows once a driver is set in it; a user permission's entity gets the choices
 * of its mask and entity type; fields a binding hides at start leave the editor.
 */
public class TestDataTableEditorBindings extends ServerTestCase
{
  private static final String DRIVER = "com.renretec.linkserver.plugin.device.virtual";
  
  public TestDataTableEditorBindings()
  {
    super(SetupType.NORMAL);
    fixture.addPluginToLoad(DRIVER);
  }
  
  public void testDriverBringsDeviceRows() throws Exception
  {
    TableFormat format = new TableFormat(1, 1);
    format.addField(FieldFormat.create("<driver><S><F=N>"));
    DeviceHelper.addDevicePropertiesBinding(format);
    
    final DataTableEditor editor = start(new DataTable(format, true), ContextUtils.devicesContextPath(DEFAULT_OWNER));
    SwingUtilities.invokeAndWait(new Runnable()
    {
      @Override
      public void run()
      {
        editor.getOriginalTableModel().setValueAt(DRIVER, 0, editor.getModel().convertDataTableToModelColumn(0, "driver"));
      }
    });
    
    TestUtils.wait(20000, 50, "The table got no name and description", new Condition()
    {
      @Override
      public boolean check()
      {
        DataTable table = editor.getDataTable();
        return table.getFormat().hasField("description") && "virtual".equals(table.rec().getString("name")) && DRIVER.equals(table.rec().getString("driver"));
      }
    });
    editor.shutdown();
  }
  
  public void testPermissionEntityChoices() throws Exception
  {
    DataTable permissions = new DataTable(UserContext.VFT_PERMISSIONS, true);
    permissions.addRecord().setValue("mask", ContextUtils.userContextPath(DEFAULT_OWNER)).setValue("entityType", Permission.ENTITY_VARIABLE);
    final DataTableEditor editor = start(permissions, ContextUtils.userContextPath(DEFAULT_OWNER));
    
    TestUtils.wait(20000, 50, "The entity got no choices", new Condition()
    {
      @Override
      public boolean check()
      {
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
    
    final DataTableEditor editor = start(new DataTable(format, new Object[] { 1 }), ContextUtils.userContextPath(DEFAULT_OWNER));
    TestUtils.wait(20000, 50, "The fields were not hidden", new Condition()
    {
      @Override
      public boolean check()
      {
        return editor.getTable().getRowCount() == 1;
      }
    });
    editor.shutdown();
  }
  
  private DataTableEditor start(DataTable table, String context) throws Exception
  {
    final DataTableEditor editor = new DataTableEditor(null, table, false);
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
