/*
 * Checks that a common table marked as a custom property adds a "custom_<table name>" variable to
 * a device only while its validity expression matches that device. setUp creates a virtual device
 * and creates the table through the "create" function of the admin common data context. The test
 * then rewrites the table's "customProperties" variable twice and checks the device each time.
 * tearDown deletes both objects before the base cleanup runs.
 */
package com.renretec.linkserver.plugin.context.cdata;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.tests.ServerTestCase;

import org.junit.Before;

public class TestCommonTableAsCustomProperty extends ServerTestCase
{
  private static final String DEVICE_NAME = "testDevice555";
  private static final String TABLE_NAME = "testTable";

  private DefaultDeviceContext deviceContext;
  private Context commonTable;

  public TestCommonTableAsCustomProperty() throws Exception
  {
    super(SetupType.FULL);
  }

  @Override
  @Before
  public void setUp() throws Exception
  {
    super.setUp();

    deviceContext = Server.getDeviceManager().create("admin", DEVICE_NAME, DEVICE_NAME, "com.renretec.linkserver.plugin.device.virtual");
    ServerContext commonDataContext = Server.getContextManager().get(ContextUtils.commonDataContextPath("admin"), getCallerController());
    CommonTable table = new CommonTable(TABLE_NAME, TABLE_NAME);
    // The function takes the table bean converted to a data table in CommonTable.FORMAT.
    commonDataContext.callFunction("create", Server.getCallerController(), DataTableConversion.beanToTable(table, CommonTable.FORMAT, true));
    // The new table is looked up by name as a child of the common data context.
    commonTable = commonDataContext.getChild(TABLE_NAME, getCallerController());
  }

  public void testCustomPropertyWithCommonData() throws DataTableException, ContextException
  {
    DataTable custP = commonTable.getVariable("customProperties", getCallerController());
    custP.rec().setValue(CustomPropertiesSettings.FIELD_ENABLED, true);
    // The expression compares the context name with the device name, so only this device matches.
    String expression = "{.#name}=='" + DEVICE_NAME + "'";
    custP.rec().setValue(CustomPropertiesSettings.FIELD_VALIDITY_EXPRESSION, expression);
    // The variable definition is checked right after the write, so the device must gain it as part
    // of setVariable.
    commonTable.setVariable("customProperties", getCallerController(), custP);
    assertNotNull(deviceContext.getVariableDefinition("custom_" + TABLE_NAME, getCallerController()));

    // The added clause compares the device's type with its own type using !=, so the expression is
    // false for this device and the variable must be removed.
    expression = "{.#name}=='" + DEVICE_NAME + "'&&{.:#type}!='" + deviceContext.getType() + "'";
    custP.rec().setValue(CustomPropertiesSettings.FIELD_VALIDITY_EXPRESSION, expression);
    commonTable.setVariable("customProperties", getCallerController(), custP);
    assertNull(deviceContext.getVariableDefinition("custom_" + TABLE_NAME, getCallerController()));
  }

  @Override
  protected void tearDown() throws Exception
  {
    Server.getDeviceManager().delete("admin", DEVICE_NAME);
    // The table is deleted through its parent's "delete" function, using the same name it was
    // created with.
    commonTable.getParent().callFunction("delete", getCallerController(), TABLE_NAME);
    super.tearDown();
  }
}
