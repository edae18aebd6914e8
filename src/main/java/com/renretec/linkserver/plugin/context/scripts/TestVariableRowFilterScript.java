/*
 * Checks the bundled VariableRowFilterScript against two virtual devices. Each device's "table"
 * variable gets four string/int rows. A script is then created for admin from the resource text
 * and executed with a filter of string "bbb" and int 300. Exactly one row is expected back.
 */
package com.renretec.linkserver.plugin.context.scripts;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableUtils;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.plugin.context.scripts.script_src.VariableRowFilterScript;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.LinkedHashMap;
import java.util.Map;

public class TestVariableRowFilterScript extends ServerTestCase
{
  private static final String TABLE = "table";
  
  public TestVariableRowFilterScript() throws Exception
  {
    super(SetupType.FULL);
  }
  
  public void testVariableRowFilterScript() throws Exception
  {
    DefaultDeviceContext d1 = createVirtualDevice("rowFilter1");
    DataTable t1 = d1.getVariable(TABLE, Server.getCallerController());
    
    // With the filter bbb/300, only the row ("bbb", 300) here matches both fields, and the second
    // device has neither value, hence the expected count of 1.
    t1.addRecord("aaa", 1);
    t1.addRecord("bbb", 3);
    t1.addRecord("aaa", 100);
    t1.addRecord("bbb", 300);
    
    // The filled rows are written back to the device so the script reads them from the variable.
    d1.setVariable(TABLE, Server.getCallerController(), t1);
    
    DefaultDeviceContext d2 = createVirtualDevice("rowFilter2");
    DataTable t2 = d2.getVariable(TABLE, Server.getCallerController());
    
    t2.addRecord("ccc", 2);
    t2.addRecord("ddd", 4);
    t2.addRecord("ccc", 200);
    t2.addRecord("ddd", 400);
    
    d2.setVariable(TABLE, Server.getCallerController(), t2);
    
    // The script source is loaded from VariableRowFilterScript.txt beside the
    // VariableRowFilterScript class and decoded as UTF-8.
    String code = new String(Util.readStream(VariableRowFilterScript.class.getResourceAsStream("VariableRowFilterScript.txt")), StringUtils.UTF8_CHARSET);

    ScriptContext script = ScriptManager.get().create("admin", "variableRowFilter", "Variable Row Filter", code);
    
    Map<String, Object> filter = new LinkedHashMap<>();
    
    filter.put("string", "bbb");
    filter.put("int", 300);
    
    DataTable params = DataTableUtils.wrapToTable(filter);
    
    getServer();
    
    DataTable result = script.callFunction("execute", Server.getCallerController(), params);
    
    // The expected count of 1 follows from the rows set up above.
    assertEquals(1, result.getRecordCount().intValue());
  }
}
