/*
 * Registers user bob through the root's register function, then writes two new rows for bob into
 * the admin user context's perms variable. It then reads bob's own permissions, keeps the rows
 * whose mask is the admin context's path, and keys them by entity type and entity. Both rows must
 * be found with their types, so a second new row for the same user does not replace the first.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.HashMap;
import java.util.Map;

/**
 * A context's permissions edited through its "perms" variable: every new row given for a user is
 * saved in that user's permissions.
 */
public class TestContextPermsEdit extends ServerTestCase
{
  public TestContextPermsEdit()
  {
    super(SetupType.NORMAL);
  }
  
  public void testSeveralNewRowsForOneUserSaved() throws Exception
  {
    // The register function's arguments are passed as they stand, with the password given twice.
    getContextManager().getRoot().callFunction("register", getCallerController(), new Object[] { "bob", "bobpass1", "bobpass1", "manager", "observer", "observer" });
    String path = ContextUtils.userContextPath("admin");
    ServerContext con = getContextManager().get(path, getCallerController());
    
    // An empty table of the variable's own format, so the new records fit it.
    DataTable perms = new SimpleDataTable(con.getVariable("perms", getCallerController()).getFormat());
    // The two rows differ in entity type and entity, so they get distinct keys below.
    perms.addRecord().setValue("user", "bob").setValue("entityType", 0).setValue("entity", "").setValue("type", "operator");
    perms.addRecord().setValue("user", "bob").setValue("entityType", 1).setValue("entity", "childInfo").setValue("type", "engineer");
    con.setVariable("perms", getCallerController(), perms);
    
    Map<String, String> saved = new HashMap<String, String>();
    for (DataRecord rec : getContextManager().get(ContextUtils.userContextPath("bob")).getVariable("permissions", getCallerController()))
    {
      if (path.equals(rec.getString("mask")))
      {
        // Keys are built as entityType ":" entity, e.g. "0:" for the first row, whose entity is
        // empty, and "1:childInfo" for the second.
        saved.put(rec.getInt("entityType") + ":" + rec.getString("entity"), rec.getString("type"));
      }
    }
    assertEquals("operator", saved.get("0:"));
    assertEquals("engineer", saved.get("1:childInfo"));
  }
}
