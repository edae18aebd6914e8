/*
 * Checks that a common-data table's custom properties add a custom_ variable to a device only
 * while the table's validity expression matches that device. setUp creates a virtual device and a
 * table under the admin user's common data context and keeps both. The test edits the table's
 * customProperties record twice and checks the device's variable definitions after each write.
 * tearDown deletes both.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.cdata.CommonTable;
import com.renretec.linkserver.tests.ServerTestCase;

import org.junit.Before;

public class TestCommonTableAsCustomProperty extends ServerTestCase
{
  /**
   * The device name is also spliced into the validity expressions in the test.
   */
  private static final String DEVICE_NAME = "testDevice555", TABLE_NAME = "testTable";
  
  private DefaultDeviceContext deviceContext;
  private Context           commonTable;
  
  public TestCommonTableAsCustomProperty() throws Exception
  {
    super(SetupType.NORMAL);
  }
  
  @Override
  @Before
  public void setUp() throws Exception
  {
    super.setUp();
    
    getServer();
    deviceContext = Server.getDeviceManager().create("admin", DEVICE_NAME, DEVICE_NAME, "com.renretec.linkserver.plugin.device.virtual");
    
    getServer();
    ServerContext commonDataContext = Server.getContextManager().get(ContextUtils.commonDataContextName("admin"), getCaller());
    
    CommonTable table = new CommonTable(TABLE_NAME, TABLE_NAME);
    getServer();
    // The bean is converted with CommonTable.FORMAT and passed to the context's create function;
    // the new child is then found by the same table name.
    commonDataContext.callFunction("create", Server.getCallerController(), DataTableConversion.beanToTable(table, CommonTable.FORMAT, true));
    
    commonTable = commonDataContext.getChild(TABLE_NAME, getCaller());
  }
  
  public void testCustomPropertyWithCommonData() throws DataTableException, ContextException
  {
    DataTable custP = commonTable.getVariable("customProperties", getCaller());
    custP.rec().setValue("enabled", true);
    // With the constants above this yields {.#name}=='testDevice555', which is true only for this
    // device.
    String expression = "{.#name}=='" + DEVICE_NAME + "'";
    custP.rec().setValue("validityExpression", expression);
    commonTable.setVariable("customProperties", getCaller(), custP);
    // The device-side variable name is "custom_" plus the table name, here custom_testTable.
    assertNotNull(deviceContext.getVariableDefinition("custom_" + TABLE_NAME, getCaller()));
    
    // The added type condition compares against this device's own type, so the whole expression is
    // false for it and the definition must be removed.
    expression = "{.#name}=='" + DEVICE_NAME + "'&&{.:#type}!='" + deviceContext.getType() + "'";
    custP.rec().setValue("validityExpression", expression);
    commonTable.setVariable("customProperties", getCaller(), custP);
    assertNull(deviceContext.getVariableDefinition("custom_" + TABLE_NAME, getCaller()));
  }
  
  @Override
  protected void tearDown() throws Exception
  {
    getServer();
    Server.getDeviceManager().delete("admin", DEVICE_NAME);
    // The table is deleted through its parent, which is the same common data context whose create
    // function made it.
    commonTable.getParent().callFunction("delete", getCaller(), TABLE_NAME);
    
    super.tearDown();
  }
}
