/*
 * Defines the Alcatel device type for configuration management: it supplies its detector, limits
 * the offered backup configuration types to "running", and contributes default script and
 * configuration records to tables passed in by the caller. The static initializer builds two
 * single-field table formats once, when the class loads. The read script is registered under the
 * name "Alcatel (Telnet+Shell)". The backup and restore rule sequences call executeExpectScript
 * with that same name, so the two strings must stay identical. Telnet sessions get login lines
 * prepended before the caller's script lines.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableBuilding;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.context.models.rules.Rule;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.util.LinkedHashMap;
import java.util.Map;

public class CCMDeviceAlcatel extends CCMDeviceGeneric
{
  /**
   * Offers both "default" and "running" as backup configuration types.
   */
  public static TableFormat FIFT_BACKUP_CONFIGURATION_ALL;
  
  /**
   * Same field name as the full format but limited to "running"; this is the format the device
   * actually returns.
   */
  public static TableFormat FIFT_BACKUP_CONFIGURATION_RUNNING_ONLY;
  
  private static final String NAME = "Alcatel";
  
  public static final String CONFIGURATION_TYPE_RUNNING = "running";
  
  static
  {
    FIFT_BACKUP_CONFIGURATION_ALL = new TableFormat(1, 1);
    FieldFormat ff = FieldFormat.create("configurationType", 'S',
        Lres.get().getString("ccmConfigurationType"));
    // LinkedHashMap keeps insertion order, so the choices are listed as "default" and then
    // "running".
    Map<Object, String> confTypes = new LinkedHashMap();
    confTypes.put("default", Lres.get().getString("ccmConfigurationTypeDefault"));
    confTypes.put("running", Lres.get().getString("ccmConfigurationTypeRunning"));
    ff.setSelectionValues(confTypes);
    FIFT_BACKUP_CONFIGURATION_ALL.addField(ff);
    // A separate FieldFormat is created rather than reusing ff, because setSelectionValues changes
    // the field object itself, and sharing it would also narrow the full format. Both fields are
    // named configurationType, so a value chosen under either format is read by the same name.
    FIFT_BACKUP_CONFIGURATION_RUNNING_ONLY = new TableFormat(1, 1);
    FieldFormat runningOnlyField = FieldFormat.create("configurationType", 'S',
        Lres.get().getString("ccmConfigurationType"));
    Map<Object, String> runningOnlyConfTypes = new LinkedHashMap();
    runningOnlyConfTypes.put("running", Lres.get().getString("ccmConfigurationTypeRunning"));
    runningOnlyField.setSelectionValues(runningOnlyConfTypes);
    FIFT_BACKUP_CONFIGURATION_RUNNING_ONLY.addField(runningOnlyField);
  }
  
  public CCMDeviceAlcatel(CCMContext _ccm, String _name)
  {
    super(_ccm, _name);
  }
  
  @Override
  public CCMDeviceDetector getDetector()
  {
    return new CCMDeviceDetectorAlcatel();
  }
  
   
  @Override
  public TableFormat getBackupConfigurationTypes()
  {
    // Only "running" is offered, since the shown scripts only read the running snapshot.
    return FIFT_BACKUP_CONFIGURATION_RUNNING_ONLY;
  }
  
   
  /**
   * Appends one record to the caller's table and returns that same table. The script name comes
   * out as "Alcatel (Telnet+Shell)", exactly the name that the backup and restore sequences pass
   * to executeExpectScript.
   */
  public static DataTable getDefaultReadConfigScripts(DataTable dt)
  {
    
    String prefix = "Alcatel (";
    
    String postfix = ")";
    
    DataRecord rec = dt.addRecord();
    
    rec.setValue("ccmScriptName", prefix + "Telnet+Shell" + postfix);
    
    rec.setValue("ccmScript", CCMDeviceAlcatelScripts.getScriptReadConfigTelnetShell());
    
    return dt;
    
  }
  
   
  /**
   * Returns the table unchanged, because no write scripts are added for this device.
   */
  public static DataTable getDefaultWriteConfigScripts(DataTable dt)
  {
    
    return dt;
    
  }
  
   
  /**
   * Builds a new table in which the username/password lines from CCMDeviceCiscoIOSScripts come
   * first and the caller's lines follow, so the login prompts are answered before any device
   * command is sent.
   */
  @Override
  protected DataTable makeScriptForTelnet(DataTable scriptTable)
  {
    DataTable script = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
    CCMDeviceCiscoIOSScripts.addScriptLinesUserNamePassword(script);
    script.append(scriptTable);
    return script;
  }
  
   
  /**
   * Appends one record, "Alcatel", whose columns in order are the backup sequences, the backup
   * parameter format, the restore sequences and the restore parameter format. Each sequence row
   * has an empty first column, the script-call expression and a condition.
   */
  public static DataTable getDefaultCCMConfigurations(DataTable table)
  {
    DataTable backupSequences = new DataTable(Rule.FORMAT);
    DataTable backupParametersFormat = new DataTable(DataTableBuilding.TABLE_FORMAT);
    DataTable restoreSequences = new DataTable(Rule.FORMAT);
    DataTable restoreParametersFormat = new DataTable(DataTableBuilding.TABLE_FORMAT);
    String variableCCMParameters = "ccmBackupParameters";
    String telnetCondition = makeControlProtocolCondition(variableCCMParameters, "Telnet");
    // The two conditions are joined with " && ", so the backup rule applies only when
    // ccmBackupParameters selects both Telnet as the control protocol and Shell as the transport.
    String telnetShellCondition = telnetCondition + " && " + makeTransportProtocolCondition(variableCCMParameters, "Shell");
    backupSequences.addRecord(new Object[] { "", "{executeExpectScript(\"" + "Alcatel (Telnet+Shell)" + "\", \"Telnet\")}", telnetShellCondition });
    
    // Each selection table offers a single value that also serves as its description, which makes
    // the choice fixed unless extselvals allows other entries.
    DataTable confTypes = new DataTable(DataTableBuilding.SELECTION_VALUES_FORMAT);
    confTypes.addRecord(new Object[] { "Running", "Running" });
    
    DataTable ciscoControlProtocolTypes = new DataTable(DataTableBuilding.SELECTION_VALUES_FORMAT);
    ciscoControlProtocolTypes.addRecord(new Object[] { "Telnet", "Telnet" });

    DataTable ciscoTransportProtocolTypes = new DataTable(DataTableBuilding.SELECTION_VALUES_FORMAT);
    ciscoTransportProtocolTypes.addRecord(new Object[] { "Shell", "Shell" });
    
    DataTable backupParametersFields = new DataTable(DataTableBuilding.FIELDS_FORMAT);
    backupParametersFields.addRecord()
      .setValue("name", "configurationType")
      .setValue("type", Character.valueOf('S'))
      .setValue("description", "Configuration Type")
      .setValue("selvals", confTypes)
      .setValue("extselvals", Boolean.valueOf(true))
      .setValue("defaultValue", "Running");
    backupParametersFields.addRecord()
      .setValue("name", "controlProtocol")
      .setValue("type", Character.valueOf('S'))
      .setValue("description", "Control Protocol")
      .setValue("selvals", ciscoControlProtocolTypes)
      .setValue("extselvals", Boolean.valueOf(true))
      .setValue("defaultValue", "Telnet");
    backupParametersFields.addRecord()
      .setValue("name", "transportProtocol")
      .setValue("type", Character.valueOf('S'))
      .setValue("description", "Transport Protocol")
      .setValue("selvals", ciscoTransportProtocolTypes)
      .setValue("extselvals", Boolean.valueOf(true))
      .setValue("defaultValue", "Shell");
    // The defaults for port and timeouts come from the TELNET_PORT, CONNECT_TIMEOUT and
    // READ_TIMEOUT constants, which this class inherits.
    backupParametersFields.addRecord()
      .setValue("name", "telnetPort")
      .setValue("type", Character.valueOf('I'))
      .setValue("description", "Telnet Port")
      .setValue("defaultValue", Integer.valueOf(TELNET_PORT));
    backupParametersFields.addRecord()
      .setValue("name", "connectionTimeout")
      .setValue("type", Character.valueOf('I'))
      .setValue("description", "Connection Timeout")
      .setValue("defaultValue", Integer.valueOf(CONNECT_TIMEOUT));
    backupParametersFields.addRecord()
      .setValue("name", "readTimeout")
      .setValue("type", Character.valueOf('I'))
      .setValue("description", "Read Timeout")
      .setValue("defaultValue", Integer.valueOf(READ_TIMEOUT));
    backupParametersFields.addRecord()
      .setValue("name", "username")
      .setValue("type", Character.valueOf('S'))
      .setValue("description", "User Name");
    backupParametersFields.addRecord()
      .setValue("name", "password")
      .setValue("type", Character.valueOf('S'))
      .setValue("description", "Password");
    backupParametersFields.addRecord()
      .setValue("name", "eolDelimiter")
      .setValue("type", Character.valueOf('S'))
      .setValue("description", Lres.get().getString("eolDelimiter"))
      .setValue("selvals", getDelimiterSelVals())
      .setValue("defaultValue", "\\r\\n");
    
    backupParametersFormat.addRecord(new Object[] { Integer.valueOf(1), Integer.valueOf(1), backupParametersFields });
    
    String restoreVariableCCMParameters = "ccmRestoreParameters";
    String restoreTelnetCondition = makeControlProtocolCondition(restoreVariableCCMParameters, "Telnet");
    String restoreTelnetShellCondition = restoreTelnetCondition + " && " + makeTransportProtocolCondition(restoreVariableCCMParameters, "Shell");
    // This uses the same script as backup, but it is selected by a condition built on
    // ccmRestoreParameters instead.
    restoreSequences.addRecord(new Object[] { "", "{executeExpectScript(\"" + "Alcatel (Telnet+Shell)" + "\", \"Telnet\")}", restoreTelnetShellCondition });
    
    // The restore format reuses backupParametersFields, so restore offers the same fields and
    // defaults, and any edit to the backup fields changes both.
    restoreParametersFormat.addRecord(new Object[] { Integer.valueOf(1), Integer.valueOf(1), backupParametersFields });
    table.addRecord(new Object[] { "Alcatel", backupSequences, backupParametersFormat, restoreSequences, restoreParametersFormat });
    return table;
  }
}
