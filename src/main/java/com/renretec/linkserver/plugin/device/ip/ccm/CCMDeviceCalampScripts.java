/*
 * Builds the expect scripts for Calamp devices, which move their configuration through a file
 * named by {ftpFileName}. Both scripts log in first and then issue commands at a prompt ending in
 * ">". The read script exports the registry to that file. The write script imports from that file,
 * saves, and then sends stationreset.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.plugin.device.ip.Lres;

public class CCMDeviceCalampScripts
{
  public static DataTable getScriptReadConfigTelnetFTP()
  {
    DataTable script = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
    DataRecord rec = script.addRecord();
    rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*\\s*(([Uu]sername: )|([Ll]ogin.*: ))\\z"));
    rec.setValue("scriptTableSend", "{username}");
    rec = script.addRecord();
    rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*\\s*([Pp]assword\\s*: )\\z"));
    rec.setValue("scriptTableSend", "{password}");
    rec.setValue("scriptTableErrorExpect", CCMRegExpConstants.toExpressionString("(?s).*\\s*(([Uu]sername: )|([Ll]ogin.*: ))\\z"));
    rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("ccmBadUsername") + "'");
    rec = script.addRecord();
    rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*(\\s*\\S*>)\\z"));
    // The literal text is joined with {ftpFileName}, so a name of backup.cfg produces: reg.export
    // -o 0x80000000 * "backup.cfg".
    rec.setValue("scriptTableSend", "'reg.export -o 0x80000000 * \"' + {ftpFileName} + '\"'");
    rec = script.addRecord();
    rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*(\\s*\\S*>)\\z"));
    // The empty send only waits for the prompt after the export. The unknown-command check sits on
    // this row, which is the first wait after reg.export is sent.
    rec.setValue("scriptTableSend", "");
    rec.setValue("scriptTableErrorExpect", CCMRegExpConstants.toExpressionString("(?s)(.*([Uu]nknown command).*(\\s*\\S*[>#]))|(.*([Ii]nvalid input).*(\\s*\\S*[>#]))\\z"));
    rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("ccmUnknownCommand") + "'");
    return script;
  }
  
  public static DataTable getScriptWriteConfigTelnetFTP()
  {
    DataTable script = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
    DataRecord rec = script.addRecord();
    rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*\\s*(([Uu]sername: )|([Ll]ogin.*: ))\\z"));
    rec.setValue("scriptTableSend", "{username}");
    rec = script.addRecord();
    rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*\\s*([Pp]assword\\s*: )\\z"));
    rec.setValue("scriptTableSend", "{password}");
    rec.setValue("scriptTableErrorExpect", CCMRegExpConstants.toExpressionString("(?s).*\\s*(([Uu]sername: )|([Ll]ogin.*: ))\\z"));
    rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("ccmBadUsername") + "'");
    rec = script.addRecord();
    rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*(\\s*\\S*>)\\z"));
    // This builds an import command in the same way, so backup.cfg yields: reg.import *
    // "backup.cfg".
    rec.setValue("scriptTableSend", "'reg.import * \"' + {ftpFileName} + '\"'");
    rec = script.addRecord();
    rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*(\\s*\\S*>)\\z"));
    // This row waits for the prompt that follows reg.import and carries the unknown-command check
    // before it sends "save".
    rec.setValue("scriptTableSend", "'save'");
    rec.setValue("scriptTableErrorExpect", CCMRegExpConstants.toExpressionString("(?s)(.*([Uu]nknown command).*(\\s*\\S*[>#]))|(.*([Ii]nvalid input).*(\\s*\\S*[>#]))\\z"));
    rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("ccmUnknownCommand") + "'");
    rec = script.addRecord();
    rec.setValue("scriptTableExpect", CCMRegExpConstants.toExpressionString("(?s).*(\\s*\\S*>)\\z"));
    // stationreset is the last row, so no prompt is awaited after it is sent.
    rec.setValue("scriptTableSend", "'stationreset'");
    return script;
  }
}
