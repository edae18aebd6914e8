/*
 * Runs the users context's "create" action as the default owner and answers its first dialog, an
 * edit-data command carrying the account record. The record is filled in, the response is sent
 * back, and the new user's saved "permissions" table is read into a mask-to-level map. The map
 * must hold the three levels picked for the user's own devices, admin's devices and the global
 * timezones.
 */
package com.renretec.linkserver.user;

import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.command.EditData;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.action.ActionTestCase;

import java.util.HashMap;
import java.util.Map;

/**
 * The users' New user account action, answered through its dialog: the permission levels chosen
 * for the user's own resources, admin's resources and the global ones are those saved.
 */
public class TestNewUserAccount extends ActionTestCase
{
  public TestNewUserAccount() throws Exception
  {
    // A NORMAL setup, so the users context and its "create" action exist.
    super(SetupType.NORMAL);
    // its default permissions include the global 'timezones'
    fixture.addPluginToLoad("com.renretec.linkserver.plugin.context.accesscontrol");
  }
  
  public void testChosenLevelsSaved() throws Exception
  {
    // The action runs as DEFAULT_OWNER.
    getActionTestCallerController().login(DEFAULT_OWNER, null, null);
    init(getContextManager().get("users"), "create", null, null);
    // start() returns the first command the action sends back, which here must be the data editor
    // holding the new account.
    GenericActionCommand cmd = start();
    assertEquals(EditData.CMD_EDIT_DATA, cmd.getType());
    // The record to fill is nested in the command's parameters under EditData.CF_DATA, and it is
    // edited in place before it is returned.
    DataTable account = cmd.getParameters().rec().getDataTable(EditData.CF_DATA);
    account.rec().setValue("name", "operator7");
    account.rec().setValue("password", "Pass7word");
    // The repeated password equals the first one, so the account passes the check between the two
    // and is created.
    account.rec().setValue("passwordRe", "Pass7word");
    account.rec().setValue("permissions", "engineer");
    account.rec().setValue("adminPermissions", "operator");
    account.rec().setValue("globalPermissions", "observer");
    // The filled record goes back as the answer to this command, and the action then creates the
    // user.
    respondWith(getResponse(cmd, account));
    
    Map<String, String> saved = new HashMap<String, String>();
    // If a mask occurs more than once, the last record's level wins in the map, because put
    // replaces the earlier value.
    for (DataRecord rec : getContextManager().get("users.operator7").getVariable("permissions", getCallerController()))
    {
      saved.put(rec.getString("mask"), rec.getString("type"));
    }
    assertEquals("engineer", saved.get("users.operator7.devices"));
    assertEquals("operator", saved.get("users.admin.devices"));
    assertEquals("observer", saved.get("timezones"));
  }
}
