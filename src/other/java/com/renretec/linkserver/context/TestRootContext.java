/*
 * Calls RootContext's handler methods directly rather than through callFunction, using definitions
 * taken from the root of the running server's context manager. Each test builds its input from the
 * definition's input format. Only the version test asserts a value; the login, logout and register
 * tests pass as long as no exception is thrown.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.DefaultCallerController;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.tests.ServerTestCase;

public class TestRootContext extends ServerTestCase {

  public TestRootContext() throws Exception
  {
    super(SetupType.NORMAL);
  }

  public void testGetVversion() throws Exception {
    CallerController cc = LinkServer.getCallerController();
    // The root is cast to RootContext, so the NORMAL setup must install one as the root.
    RootContext rc = (RootContext) LinkServer.getContextManager().getRoot();
    VariableDefinition def = rc.getVariableDefinition("version");
    assertNotNull(def);
    DataTable res = rc.getVversion(def, cc, null);
    // The expected version is an exact string, so any change to the reported version fails this
    // test.
    assertEquals("4.50.00", res.rec().getString("version"));
  }
  
  public void testCallFlogin() throws Exception {
    CallerController cc = new DefaultCallerController(new ServerCallerData());
    // Logging out first means login starts from a caller without a session.
    cc.logout();
    RootContext rc = (RootContext) LinkServer.getContextManager().getRoot();
    FunctionDefinition def = rc.getFunctionDefinition("login");
    assertNotNull(def);
    // Values are added to the record in the field order of the login input format.
    rc.callFlogin(def, cc, null, new DataTable(new DataRecord(def.getInputFormat()).addString("admin").addString("admin")));
  }

  public void testCallFlogout() throws Exception {
    CallerController cc = new DefaultCallerController(new ServerCallerData());
    cc.logout();
    RootContext rc = (RootContext) LinkServer.getContextManager().getRoot();
    FunctionDefinition def = rc.getFunctionDefinition("login");
    // Logging in first gives logout a session to end; the logout input is an empty table.
    rc.callFlogin(def, cc, null, new DataTable(new DataRecord(def.getInputFormat()).addString("admin").addString("admin")));
    def = rc.getFunctionDefinition("logout");
    rc.callFlogout(def, cc, null, new DataTable());
  }

  public void testCallFregister() throws ContextException {
    CallerController cc = new DefaultCallerController(new ServerCallerData());
    RootContext rc = (RootContext) LinkServer.getContextManager().getRoot();
    FunctionDefinition def = rc.getFunctionDefinition("register");
    // The three values fill the register input format by position.
    DataTable parameters = new DataTable(def.getInputFormat(), new Object[]{"register_user_test", "test", "test"});
    rc.callFregister(def, cc, null, parameters);
  }

}
