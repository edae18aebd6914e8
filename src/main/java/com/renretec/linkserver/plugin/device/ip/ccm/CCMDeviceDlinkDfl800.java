/*
 * Supplies D-Link DFL-800 behaviour on top of the generic CCM device: an expect script that
 * activates and then commits a configuration, a settings format seeded from the SCP settings, and
 * default backup and restore rule sequences. The static builders fill data tables that callers
 * pass in or get back, while most instance overrides delegate to the superclass. Backup rows
 * choose a local URL and a download call by transport protocol. Restore rows upload the file and,
 * for SCP only, then run the expect script by name. That name is built the same way in the script
 * builder, the settings default and the restore row.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableBuilding;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.linkserver.plugin.context.models.rules.Rule;
import com.renretec.linkserver.plugin.device.ip.Lres;

@SuppressWarnings({"MagicNumber", "MagicCharacter"})
public class CCMDeviceDlinkDfl800 extends CCMDeviceGeneric {
    
    // Used as the model name and as the prefix of the script name, so changing it renames the
    // script everywhere it is referenced.
    private static final String DESCRIPTION = "D-Link DFL-800";
    // Default for the filename field of the SCP connection settings.
    private static final String CONFIGURATION_FILE_NAME = "config.bak";
    
    // Appends exactly one record to dt, named "D-Link DFL-800 (SSH+SCP)" and holding the write
    // script, and returns the same table, so dt must have ccmScriptName and ccmScript fields.
    public static DataTable getDefaultWriteConfigScripts(final DataTable dt) {
        String prefix = DESCRIPTION + " (";
        String postfix = ")";
        
        DataRecord rec = dt.addRecord();
        rec.setValue("ccmScriptName", prefix + "SSH+SCP" + postfix);
        rec.setValue("ccmScript", getWriteScript());
        
        return dt;
    }
    
    // Returns a new table in the script table format on each call, so callers never share script
    // records.
    public static DataTable getWriteScript() {
        DataTable script = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
        
        addWriteScriptTo(script);
        
        return script;
    }
    
    // Adds two records that run in order: the first waits for the DFL-800:/> prompt and sends
    // activate, and the second waits for the activation output and sends commit. The error
    // patterns fire on "unknown command" or "invalid input" followed by a > or # prompt. Send
    // values and messages are single-quoted literals, unlike the plain regex patterns.
    private static void addWriteScriptTo(final DataTable script) {
        DataRecord rec = script.addRecord();
        // (?s) lets . cross line breaks so the whole buffer is scanned, and \z requires the prompt
        // to be the last thing received.
        rec.setValue("scriptTableExpect", "(?s).*(\\s*\\S*DFL-800:/>)\\z");
        rec.setValue("scriptTableSend", "'activate'");
        rec.setValue("scriptTableErrorExpect",
                "(?s)(.*([Uu]nknown command).*(\\s*\\S*[>#]))|(.*([Ii]nvalid input).*(\\s*\\S*[>#]))\\z");
        rec.setValue("scriptTableErrorMessage",
                "'" + Lres.get().getString("ccmUnknownCommand") + "'");
        
        rec = script.addRecord();
        // Matches only after "Configuration done" and then "System running" have both appeared, in
        // that order, before the final prompt, so commit is not sent while activation is still in
        // progress.
        rec.setValue("scriptTableExpect",
                "(?s).*(Configuration done).*(System running).*(\\s*\\S*DFL-800:/>)\\z");
        rec.setValue("scriptTableSend", "'commit'");
        rec.setValue("scriptTableErrorExpect",
                "(?s)(.*([Uu]nknown command).*(\\s*\\S*[>#]))|(.*([Ii]nvalid input).*(\\s*\\S*[>#]))\\z");
        rec.setValue("scriptTableErrorMessage",
                "'" + Lres.get().getString("ccmUnknownCommand") + "'");
        
    }
    
    public CCMDeviceDlinkDfl800(CCMContext ccmContext, String deviceTypeName) {
        super(ccmContext, deviceTypeName);
    }
    
    @Override
    public CCMDeviceDetector getDetector() {
        return super.getDetector();
    }
    
    @Override
    public TableFormat getSettingsTableFormat() {
        // The fields are added in an instance initializer of an anonymous subclass, so each call
        // builds a fresh format.
        return new TableFormat(1, 1) {
            {
                // Cloned so that the changed filename default and the extra timeout fields do not
                // alter the shared ScpGet.FORMAT_SETTINGS.
                TableFormat connectionSettingsFormat = ScpGet.FORMAT_SETTINGS.clone();
                
                connectionSettingsFormat.getField("filename").setDefault(CONFIGURATION_FILE_NAME);
                
                // Defaults are 30000 for the connection timeout and 5000 for the read timeout, and
                // the validators accept 1 up to Integer.MAX_VALUE, so zero and negative values are
                // rejected.
                connectionSettingsFormat.addField(
                        FieldFormat.create("connectionTimeout", 'I', Lres.get().getString("ccmConnectionSettingConnectTimeout"),
                                Integer.valueOf(30000))
                                .addValidator(new LimitsValidator(Integer.valueOf(1), Integer.valueOf(Integer.MAX_VALUE))));
                connectionSettingsFormat.addField(
                        FieldFormat.create("readTimeout", 'I', Lres.get().getString("ccmConnectionSettingReadTimeout"),
                                Integer.valueOf(5000))
                                .addValidator(new LimitsValidator(Integer.valueOf(1), Integer.valueOf(Integer.MAX_VALUE))));
                
                // The default value is one empty table in the extended SCP format.
                addField(FieldFormat.create("ccmConnectionSettings", 'T',
                        Lres.get().getString("ccmConnectionSettings"), new DataTable(connectionSettingsFormat)));
    
    
                // Inserted at index 0 so it becomes the first field, and its default equals the
                // script name that getDefaultWriteConfigScripts registers.
                addField(FieldFormat.create("ccmConfigurationWritingScript", 'S',
                        Lres.get().getString("ccmConfigurationWritingScript"), DESCRIPTION + " (" + "SSH+SCP" + ")", true), 0);
            }
        };
    }
    
    @Override
    public DataTable getDefaultConfigurationType() throws DeviceException {
        return super.getDefaultConfigurationType();
    }
    
    @Override
    public TableFormat getBackupConfigurationTypes() {
        return super.getBackupConfigurationTypes();
    }
    
    // Restore types are built from the backup format, so both offer the same fields.
    @Override
    public DataTable getRestoreConfigurationTypes() throws DeviceException {
        return new DataTable(getBackupConfigurationTypes());
    }
    
    // Appends one record to table with, in order: the model name, backup sequences, backup
    // parameter format, restore sequences and restore parameter format.
    public static DataTable getDefaultCCMConfigurations(DataTable table) {
        DataTable backupSequences = new DataTable(Rule.FORMAT);
        DataTable backupParametersFormat = new DataTable(DataTableBuilding.TABLE_FORMAT);
        DataTable restoreSequences = new DataTable(Rule.FORMAT);
        DataTable restoreParametersFormat = new DataTable(DataTableBuilding.TABLE_FORMAT);
        
        String filename = "filename";
        String variableCCMParameters = "ccmBackupParameters";
        
        // Each protocol's rows run only when the transport protocol read from ccmBackupParameters
        // equals that protocol.
        String ftpCondition = CCMDeviceGeneric.makeTransportProtocolCondition(variableCCMParameters, "FTP");
        String tftpCondition = CCMDeviceGeneric.makeTransportProtocolCondition(variableCCMParameters, "TFTP");
        String scpCondition = CCMDeviceGeneric.makeTransportProtocolCondition(variableCCMParameters, "SCP");
        
        // The expression concatenates to {getLocalFtpUrl('{filename}')}, so UrlData holds a local
        // URL for the configured file name.
        backupSequences.addRecord(
                new Object[]{"UrlData", "{" + "getLocalFtpUrl" + "('{" + filename + "}')" + "}",
                        ftpCondition});
        backupSequences.addRecord(
                new Object[]{"UrlData", "{" + "getLocalTftpUrl" + "('{" + filename + "}')" + "}",
                        tftpCondition});
        backupSequences.addRecord(
                new Object[]{"UrlData", "{" + "getLocalScpUrl" + "('{" + filename + "}')" + "}",
                        scpCondition});

        // Copies whichever UrlData value was set by the single matching condition into URL, so
        // later rows can read one name.
        backupSequences.addRecord(new Object[]{"URL", "cell({env/UrlData})"});
        // FTP and TFTP rows both read port and credentials from ftpSettings, while the SCP row
        // reads them from sshSettings.
        backupSequences.addRecord(new Object[]{"",
                "{" + "ftpDownload" + "('{.:connectionProperties$address}', '{.:ftpSettings$port}', '', '{" + filename
                        + "}', " + "'{.:ftpSettings$userName}', " + "'{.:ftpSettings$password}')" + "}", ftpCondition});
        backupSequences.addRecord(new Object[]{"",
                "{" + "tftpDownload" + "('{.:connectionProperties$address}', '{.:ftpSettings$port}', '', '{" + filename
                        + "}', " + "'{.:ftpSettings$userName}', " + "'{.:ftpSettings$password}')" + "}",
                tftpCondition});
        backupSequences.addRecord(new Object[]{"",
                "{" +
                        "scpDownload" + "('{.:connectionProperties$address}', '{.:sshSettings$port}', '', '{"
                        + filename + "}', " + "'{.:sshSettings$userName}', " + "'{.:sshSettings$password}')" + "}",
                scpCondition});
        
        DataTable controlProtocolTypes = new DataTable(DataTableBuilding.SELECTION_VALUES_FORMAT);
        controlProtocolTypes.addRecord(new Object[]{"Telnet", "Telnet"});
        controlProtocolTypes.addRecord(new Object[]{"SSH", "SSH"});
        
        DataTable transportProtocolTypes = new DataTable(DataTableBuilding.SELECTION_VALUES_FORMAT);
        transportProtocolTypes.addRecord(new Object[]{"FTP", "FTP"});
        transportProtocolTypes.addRecord(new Object[]{"TFTP", "TFTP"});
        transportProtocolTypes.addRecord(new Object[]{"SCP", "SCP"});
        // transportProtocol defaults to SCP, and extselvals true allows values beyond the three
        // listed.
        DataTable backupParametersFields = new DataTable(DataTableBuilding.FIELDS_FORMAT);
        backupParametersFields.addRecord().setValue("name", "transportProtocol")
                .setValue("type", Character.valueOf('S')).setValue("description", "Transport Protocol")
                .setValue("selvals", transportProtocolTypes).setValue("extselvals", Boolean.valueOf(true))
                .setValue("defaultValue", "SCP");
        // Port and timeout defaults come from the TELNET_PORT, CONNECT_TIMEOUT and READ_TIMEOUT
        // constants, not from the literals used in getSettingsTableFormat.
        backupParametersFields.addRecord().setValue("name", "telnetPort")
                .setValue("type", Character.valueOf('I')).setValue("description", "Telnet Port")
                .setValue("defaultValue", Integer.valueOf(TELNET_PORT));
        backupParametersFields.addRecord().setValue("name", "connectionTimeout")
                .setValue("type", Character.valueOf('I')).setValue("description", "Connection Timeout")
                .setValue("defaultValue", Integer.valueOf(CONNECT_TIMEOUT));
        backupParametersFields.addRecord().setValue("name", "readTimeout")
                .setValue("type", Character.valueOf('I')).setValue("description", "Read Timeout")
                .setValue("defaultValue", Integer.valueOf(READ_TIMEOUT));
        backupParametersFields.addRecord().setValue("name", "username").setValue("type", Character.valueOf('S'))
                .setValue("description", "User Name");
        backupParametersFields.addRecord().setValue("name", "password").setValue("type", Character.valueOf('S'))
                .setValue("description", "Password");
        backupParametersFields.addRecord().setValue("name", "sshPassword").setValue("type", Character.valueOf('S'))
                .setValue("description", "SSH Password");
        backupParametersFields.addRecord().setValue("name", "filename").setValue("type", Character.valueOf('S'))
                .setValue("description", "File Name");
        
        // Wraps the field list as a format with 1 as both of its first two columns.
        backupParametersFormat.addRecord(new Object[]{1, 1, backupParametersFields});
        
        String restoreVariableCCMParameters = "ccmRestoreParameters";
        
        // Restore conditions read ccmRestoreParameters rather than ccmBackupParameters, so backup
        // and restore can use different protocols.
        String restoreFtpCondition = CCMDeviceGeneric.makeTransportProtocolCondition(restoreVariableCCMParameters, "FTP");
        String restoreTftpCondition = CCMDeviceGeneric.makeTransportProtocolCondition(restoreVariableCCMParameters, "TFTP");
        String restoreScpCondition = CCMDeviceGeneric.makeTransportProtocolCondition(restoreVariableCCMParameters, "SCP");
        
        restoreSequences.addRecord(
                new Object[]{"UrlData", "{" + "getLocalFtpUrl" + "('{" + filename + "}')" + "}",
                        restoreFtpCondition});
        restoreSequences.addRecord(
                new Object[]{"UrlData", "{" + "getLocalTftpUrl" + "('{" + filename + "}')" + "}",
                        restoreTftpCondition});
        restoreSequences.addRecord(
                new Object[]{"UrlData", "{" + "getLocalScpUrl" + "('{" + filename + "}')" + "}",
                        restoreScpCondition});

        restoreSequences.addRecord(new Object[]{"URL", "cell({env/UrlData})"});
        
        // Upload rows send env/configuration as the file content; their result is stored under
        // dummy.
        restoreSequences.addRecord(new Object[]{"dummy",
                "{" + "ftpUpload" + "('{.:connectionProperties$address}', '{.:ftpSettings$port}', '', '{" + filename
                        + "}', " + "'{env/configuration}', " + "'{.:ftpSettings$userName}', " + "'{.:ftpSettings$password}')" + "}",
                restoreFtpCondition});
        restoreSequences.addRecord(new Object[]{"dummy",
                "{" + "tftpUpload" + "('{.:connectionProperties$address}', '{.:ftpSettings$port}', '', '{" + filename
                        + "}', " + "'{env/configuration}', " + "'{.:ftpSettings$userName}', " + "'{.:ftpSettings$password}')" + "}",
                restoreTftpCondition});
        restoreSequences.addRecord(new Object[]{"dummy",
                "{" +
                        "scpUpload" + "('{.:connectionProperties$address}', '{.:sshSettings$port}', '', '{" + filename
                        + "}', " + "'{env/configuration}', " + "'{.:sshSettings$userName}', " + "'{.:sshSettings$password}')" + "}",
                restoreScpCondition});
        // Runs the "D-Link DFL-800 (SSH+SCP)" script over SSH after an SCP upload to activate and
        // commit the file. FTP and TFTP restores have no such row, so they only upload.
        restoreSequences.addRecord(new Object[]{"",
                "{" + "executeExpectScript" + "(\"" + DESCRIPTION + " (" + "SSH+SCP" + ")\", \""
                        + "SSH" + "\")" + "}", restoreScpCondition});
        
        // Restore parameters reuse the same fields table object as backup, so both formats expose
        // identical fields.
        restoreParametersFormat.addRecord(new Object[]{1, 1, backupParametersFields});
        table.addRecord(
                new Object[]{DESCRIPTION, backupSequences, backupParametersFormat, restoreSequences, restoreParametersFormat});
        return table;
    }
}
