/*
 * Supplies Calamp's default read and write scripts and its one configuration row for backup and
 * restore. Both script tables get a record named "Calamp (Telnet+FTP)", so the name in the
 * sequences is the same for backup and restore. Backup runs that script and then ftpDownload.
 * Restore runs ftpUpload and then the script, both filled from the parameter fields declared here.
 * Detection and the Telnet script wrapper are inherited unchanged from CCMDeviceGeneric.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableBuilding;
import com.renretec.linkserver.plugin.context.models.rules.Rule;

/**
 * Calamp device: Telnet drives export and import commands, while the configuration file itself
 * moves over FTP.
 */
public class CCMDeviceCalamp extends CCMDeviceGeneric
{
  /**
   * Overrides nothing beyond construction, so getDetector and makeScriptForTelnet come from
   * CCMDeviceGeneric.
   */
  public CCMDeviceCalamp(CCMContext ccm_, String name_)
  {
    super(ccm_, name_);
  }
  
   
  /**
   * The name "Calamp (Telnet+FTP)" must equal the one used in the executeExpectScript sequences.
   */
  public static DataTable getDefaultReadConfigScripts(DataTable dt)
  {
    // Prefix, protocol pair and postfix join to "Calamp (Telnet+FTP)"; editing either part changes
    // the name the sequences must match.
    String prefix = "Calamp (";
    
    String postfix = ")";
    
    // Appends to the caller's table and returns that same table, so several device classes can
    // fill one table in turn.
    DataRecord rec = dt.addRecord();
    
    rec.setValue("ccmScriptName", prefix + "Telnet+FTP" + postfix);
    
    rec.setValue("ccmScript", CCMDeviceCalampScripts.getScriptReadConfigTelnetFTP());
    
    return dt;
    
  }
  
   
  /**
   * Registers the write script under exactly the same name as the read script, so the read and
   * write tables each hold one "Calamp (Telnet+FTP)" row.
   */
  public static DataTable getDefaultWriteConfigScripts(DataTable dt)
  {
    
    String prefix = "Calamp (";
    
    String postfix = ")";
    
    DataRecord rec = dt.addRecord();
    
    rec.setValue("ccmScriptName", prefix + "Telnet+FTP" + postfix);
    
    rec.setValue("ccmScript", CCMDeviceCalampScripts.getScriptWriteConfigTelnetFTP());
    
    return dt;
    
  }
  
   
  /**
   * Appends exactly one "Calamp" row to the caller's table and returns that table.
   */
  public static DataTable getDefaultCCMConfigurations(DataTable table)
  {
    
    // Sequence tables use the rule format, while parameter formats are tables of table formats.
    DataTable backupSequences = new DataTable(Rule.FORMAT);
    DataTable backupParametersFormat = new DataTable(DataTableBuilding.TABLE_FORMAT);
    DataTable restoreSequences = new DataTable(Rule.FORMAT);
    DataTable restoreParametersFormat = new DataTable(DataTableBuilding.TABLE_FORMAT);
    // Backup runs in order: first the Telnet script has the device export its configuration to a
    // file, then that file is downloaded by FTP.
    backupSequences.addRecord(new Object[]
    { "dummy", "{executeExpectScript(\"" + "Calamp (Telnet+FTP)" + "\", \"Telnet\")}" });
    // Unlike Alcatel's sequences, these records give no condition value. The FTP host comes from
    // connectionProperties, while port and login come from ftpSettings rather than the username
    // and password fields below. Directory and file name are read from this backup's parameters.
    backupSequences.addRecord(new Object[]
    {
        "",
        "{ftpDownload('{.:connectionProperties$address}', '{.:ftpSettings$port}', '{ftpDirectory}', '{ftpFileName}', '{.:ftpSettings$userName}', '{.:ftpSettings$password}')}" });
    // Field order here is the order the backup parameter table is built in.
    DataTable calampBackupParametersFields = new DataTable(DataTableBuilding.FIELDS_FORMAT);
    
    // Each list offers a single value, Telnet or FTP, matching the only control and transport this
    // device supports.
    DataTable controlProtocolTypes = new DataTable(DataTableBuilding.SELECTION_VALUES_FORMAT);
    controlProtocolTypes.addRecord(new Object[]
    { "Telnet", "Telnet" });
    DataTable transportProtocolTypes = new DataTable(DataTableBuilding.SELECTION_VALUES_FORMAT);
    transportProtocolTypes.addRecord(new Object[]
    { "FTP", "FTP" });
    
    // Credentials have no default, so they stay empty until the user enters them.
    calampBackupParametersFields.addRecord().setValue("name", "username").setValue("type", Character.valueOf('S')).setValue("description", "User Name");
    calampBackupParametersFields.addRecord().setValue("name", "password").setValue("type", Character.valueOf('S')).setValue("description", "Password");
    calampBackupParametersFields.addRecord()
        .setValue("name", "controlProtocol")
        .setValue("type", Character.valueOf('S'))
        .setValue("description", "Control Protocol")
        .setValue("selvals", controlProtocolTypes)
        .setValue("extselvals", Boolean.valueOf(true))
        .setValue("defaultValue", "Telnet");
    calampBackupParametersFields.addRecord()
        .setValue("name", "transportProtocol")
        .setValue("type", Character.valueOf('S'))
        .setValue("description", "Transport Protocol")
        .setValue("selvals", transportProtocolTypes)
        .setValue("extselvals", Boolean.valueOf(true))
        .setValue("defaultValue", "FTP");
    // Port and timeout defaults reuse the constants inherited from CCMDeviceGeneric, the same
    // values Alcatel uses.
    calampBackupParametersFields.addRecord().setValue("name", "telnetPort").setValue("type", Character.valueOf('I')).setValue("description", "Telnet Port").setValue("defaultValue", Integer.valueOf(TELNET_PORT));
    calampBackupParametersFields.addRecord().setValue("name", "connectionTimeout").setValue("type", Character.valueOf('I')).setValue("description", "Connection Timeout").setValue("defaultValue", Integer.valueOf(CONNECT_TIMEOUT));
    calampBackupParametersFields.addRecord().setValue("name", "readTimeout").setValue("type", Character.valueOf('I')).setValue("description", "Read Timeout").setValue("defaultValue", Integer.valueOf(READ_TIMEOUT));
    // No default directory is set, so '{ftpDirectory}' is empty unless the user fills it in.
    calampBackupParametersFields.addRecord().setValue("name", "ftpDirectory").setValue("type", Character.valueOf('S')).setValue("description", "FTP Directory");
    // The export command in the read script writes to this file name, so the download has to ask
    // for the same name.
    calampBackupParametersFields.addRecord().setValue("name", "ftpFileName").setValue("type", Character.valueOf('S')).setValue("description", "FTP File Name").setValue("defaultValue", "conf.drp");
    
    // Wraps the field list with the same 1, 1 pair used for the Alcatel formats.
    backupParametersFormat.addRecord(new Object[]
    { Integer.valueOf(1), Integer.valueOf(1), calampBackupParametersFields });
    
    // Restore runs in the reverse order: upload the stored configuration first, then the Telnet
    // script imports it, saves, and resets the station.
    restoreSequences.addRecord(new Object[]
    {
        "dummy",
        "{ftpUpload('{.:connectionProperties$address}', '{.:ftpSettings$port}', '{ftpDirectory}', '{ftpFileName}', '{env/configuration}', '{.:ftpSettings$userName}', '{.:ftpSettings$password}')}" });
    // The upload gets one more argument than the download, '{env/configuration}', which carries
    // the stored configuration sent to the device.
    restoreSequences.addRecord(new Object[]
    { "", "{executeExpectScript(\"" + "Calamp (Telnet+FTP)" + "\", \"Telnet\")}" });
    // A separate field list from backup so restore can have its own default file name.
    DataTable calampRestoreParametersFields = new DataTable(DataTableBuilding.FIELDS_FORMAT);
    // Restore builds its own records but reuses the same controlProtocolTypes and
    // transportProtocolTypes tables as backup.
    calampRestoreParametersFields.addRecord().setValue("name", "username").setValue("type", Character.valueOf('S')).setValue("description", "User Name");
    calampRestoreParametersFields.addRecord().setValue("name", "password").setValue("type", Character.valueOf('S')).setValue("description", "Password");
    calampRestoreParametersFields.addRecord()
        .setValue("name", "controlProtocol")
        .setValue("type", Character.valueOf('S'))
        .setValue("description", "Control Protocol")
        .setValue("selvals", controlProtocolTypes)
        .setValue("extselvals", Boolean.valueOf(true))
        .setValue("defaultValue", "Telnet");
    calampRestoreParametersFields.addRecord()
        .setValue("name", "transportProtocol")
        .setValue("type", Character.valueOf('S'))
        .setValue("description", "Transport Protocol")
        .setValue("selvals", transportProtocolTypes)
        .setValue("extselvals", Boolean.valueOf(true))
        .setValue("defaultValue", "FTP");
    calampRestoreParametersFields.addRecord().setValue("name", "telnetPort").setValue("type", Character.valueOf('I')).setValue("description", "Telnet Port").setValue("defaultValue", Integer.valueOf(TELNET_PORT));
    calampRestoreParametersFields.addRecord().setValue("name", "connectionTimeout").setValue("type", Character.valueOf('I')).setValue("description", "Connection Timeout").setValue("defaultValue", Integer.valueOf(CONNECT_TIMEOUT));
    calampRestoreParametersFields.addRecord().setValue("name", "readTimeout").setValue("type", Character.valueOf('I')).setValue("description", "Read Timeout").setValue("defaultValue", Integer.valueOf(READ_TIMEOUT));
    calampRestoreParametersFields.addRecord().setValue("name", "ftpDirectory").setValue("type", Character.valueOf('S')).setValue("description", "FTP Directory");
    // Restore uploads to "newconf.drp", so the configuration exported during backup ("conf.drp")
    // is left untouched.
    calampRestoreParametersFields.addRecord().setValue("name", "ftpFileName").setValue("type", Character.valueOf('S')).setValue("description", "FTP File Name").setValue("defaultValue", "newconf.drp");
    
    // Restore's format points at its own field list, so changing a backup default does not change
    // restore.
    restoreParametersFormat.addRecord(new Object[]
    { Integer.valueOf(1), Integer.valueOf(1), calampRestoreParametersFields });
    // Columns follow the Alcatel row: name, backup sequences, backup format, restore sequences,
    // restore format.
    table.addRecord(new Object[]
    { "Calamp", backupSequences, backupParametersFormat, restoreSequences, restoreParametersFormat });
    return table;
  }
}
