/*
 * Builds the expect-script rows for Alcatel devices. Each row pairs an expected-prompt pattern
 * with an optional value to send, and it may also carry an error pattern with a message, an output
 * variable and an output filter. The read script first answers the login and password prompts.
 * Then, at a "->" prompt, it sends "show configuration snapshot" and stores the reply in the
 * V_CONFIGURATION variable. A last row waits for the prompt again.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.plugin.device.ip.Lres;

public class CCMDeviceAlcatelScripts
{
  public static DataTable getScriptReadConfigTelnetShell()
  {
    DataTable script = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
    addScriptUsernameAndPassword(script);
    addScriptLinesReadConfigShell(script);
    return script;
  }
  
  private static void addScriptUsernameAndPassword(DataTable script)
  {
    DataRecord rec = script.addRecord();
    // The \z anchor requires "Username: " or a "Login...: " prompt at the very end of the buffer,
    // and the first letter may be upper or lower case.
    rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*\\s*(([Uu]sername: )|([Ll]ogin.*: ))\\z"));
    rec.setValue("scriptTableSend", "{username}");
    rec = script.addRecord();
    rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*\\s*([Pp]assword\\s*: )\\z"));
    rec.setValue("scriptTableSend", "{password}");
    // If the login prompt shows up again where the password prompt is expected, the row fails with
    // the bad-username message.
    rec.setValue("scriptTableErrorExpect", CCMRegExpConstants.toExpressionString("(?s).*\\s*(([Uu]sername: )|([Ll]ogin.*: ))\\z"));
    rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("ccmBadUsername") + "'");
  }
  
  public static void addScriptLinesReadConfigShell(DataTable script)
  {
    DataRecord rec = script.addRecord();
    rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*(\\-\\>).*\\z"));
    rec.setValue("scriptTableSend", "'show configuration snapshot'");
    rec.setValue("scriptTableErrorExpect", CCMRegExpConstants.toExpressionString("(?s)(.*([Uu]nknown command).*(\\s*\\S*[>#]))|(.*([Ii]nvalid input).*(\\s*\\S*[>#]))\\z"));
    rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("ccmUnknownCommand") + "'");
    rec.setValue("scriptTableOutput", "'" + CCMDeviceGeneric.V_CONFIGURATION + "'");
    // The captured output is run through this pattern, which matches text such as "Building",
    // "Current", "Using" or an echoed "show".
    rec.setValue("scriptTableOutputFilter", CCMRegExpConstants.toExpressionString("(Building)|(Current)|(Using)|(show)"));
    // This row sends nothing. It only waits for the "->" prompt that follows the snapshot output
    // and applies the unknown-command check there.
    rec = script.addRecord();
    rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*(\\-\\>).*\\z"));
    rec.setValue("scriptTableErrorExpect", CCMRegExpConstants.toExpressionString("(?s)(.*([Uu]nknown command).*(\\s*\\S*[>#]))|(.*([Ii]nvalid input).*(\\s*\\S*[>#]))\\z"));
    rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("ccmUnknownCommand") + "'");
  }
  
  /**
   * This is the same login pair as above but without the bad-username error check.
   */
  public static void addScriptLinesUserNamePassword(DataTable script)
  {
    DataRecord rec = script.addRecord();
    
    rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*\\s*(([Uu]sername: )|([Ll]ogin.*: ))\\z"));
    
    rec.setValue("scriptTableSend", "{username}");
    
    rec = script.addRecord();
    
    rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*\\s*([Pp]assword\\s*: )\\z"));
    
    rec.setValue("scriptTableSend", "{password}");
  }
}
