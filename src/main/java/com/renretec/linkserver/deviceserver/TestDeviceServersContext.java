/*
 * Tests the admin user's device servers context, fetched fresh in setUp: add must make a context
 * of the new name resolvable, and list must return records.
 */
package com.renretec.linkserver.deviceserver;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.context.deviceserver.DeviceServersContext;
import com.renretec.linkserver.tests.ServerTestCase;

public class TestDeviceServersContext extends ServerTestCase {
  private final static String DS_NAME = "testdev";
  private DeviceServersContext con = null;

  public TestDeviceServersContext() throws Exception {
    super(SetupType.NORMAL);
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    con = (DeviceServersContext) Server.getContextManager().get(ContextUtils.deviceServersContextName("admin"), Server.getCallerController());
  }

  @Override
  protected void tearDown() throws Exception {
    con = null;
    super.tearDown();
  }

  public void testCallFadd() throws ContextException {
    FunctionDefinition def = con.getFunctionDefinition("add");
    // Values follow the order of add's input format: the name, two empty strings and two false
    // flags.
    DataTable parameters = new DataTable(def.getInputFormat(), new Object[] {DS_NAME, "", "", false, false});

    con.callFadd(def, Server.getCallerController(), null, parameters);

    // Success is judged only by the lookup returning a context under the admin owner and the added
    // name.
    Context c = Server.getContextManager().get(ContextUtils.deviceServerContextName("admin", DS_NAME), Server.getCallerController());

    assertNotNull(c);
  }

  public void testCallFlist() throws ContextException {
    FunctionDefinition def = con.getFunctionDefinition("list");
    // An empty table of list's input format. The test requires at least one record back, so it
    // depends on what exists for admin when it runs.
    DataTable parameters = new DataTable(def.getInputFormat());

    DataTable actualReturn = con.callFlist(def, Server.getCallerController(), null, parameters);
    assertTrue(actualReturn.getRecordCount() > 0);
  }
}
