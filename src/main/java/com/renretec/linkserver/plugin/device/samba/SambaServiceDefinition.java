/*
 * Defines the variable, field and table-format names for the SMB service, builds the settings,
 * local-state and result formats in static blocks when the class loads, and creates SambaService
 * instances bound to one settings variable name. The settings format links its fields through
 * bindings. Authentication fields depend on the enabled flag, and the incremental-reading options
 * depend on readContents and incrementalReading. Discovery is not offered: every discovery hook
 * returns null.
 */
package com.renretec.linkserver.plugin.device.samba;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.device.service.AbstractServiceDefinition;
import com.renretec.linkserver.device.service.CommonFieldFormat;

import java.util.Collections;
import java.util.Map;

public class SambaServiceDefinition extends AbstractServiceDefinition {
    public static final String SERVICE_ID = "samba";
    public static final String SERVICE_DESCRIPTION = Lres.get().getString("sambaDeviceDriver");
        
    /**
     * This has the same text as SERVICE_ID. It names both the published result variable and its
     * synchronization options.
     */
    public static final String V_SAMBA = "samba";

    // Samba service variables
    public static final String V_ATTRIBUTES = "attributes";
    public static final String V_CONTENTS = "contents";
    
    // Samba service settings - file path
    public static final String VF_PATH = "path";

    public static final String VF_READ_CONTENTS = "readContents";

    public static final String VF_RECURSIVE = "recursive";
    
    // Samba service settings - incremental reading
    public static final String VF_INCREMENTAL_READING = "incrementalReading";

    public static final String VF_MAX_READ_SIZE = "maxReadSize";
    
    public static final String VF_BACKLOG = "backlog";

    public static final String VF_ALLOW_EDITING = "allowEditing";

    public static final String VF_CALCULATE_CHECKSUM = "calculateChecksum";

    /**
     * MIN_READ_SIZE is the lower end of the maxReadSize range. MAX_READ_SIZE is 4096 × 64 × 1024 =
     * 268,435,456 bytes (256 MiB), the upper end.
     */
    private static final long MIN_READ_SIZE = 1024L;
    private static final long MAX_READ_SIZE = 4096L * 64L * 1024L;
    
    // Samba connection settings
    public static final String VF_CONNECTION_PROPERTIES_ENABLED = "enabled";
    
    public static final String VF_SAMBA_SETTINGS_USER_NAME = "userName";
    public static final String VF_SAMBA_SETTINGS_PASSWORD = "password";
    public static final String VF_SAMBA_SETTINGS_ENABLE_AUTHENTICATION = "enableAuthentication";
    
    public static TableFormat VFT_CONNECTION_PROPERTIES = new TableFormat(1, 1);
    static {
        // These three fields are created here but added at the end of this block, after the
        // bindings that mention them.
        FieldFormat enableAuthenticationF = FieldFormat.create("<" + VF_SAMBA_SETTINGS_ENABLE_AUTHENTICATION + "><B><D=" + Lres.get().getString("enableAuthentication") + "><A=0>");
        FieldFormat userNameF = FieldFormat.create("<" + VF_SAMBA_SETTINGS_USER_NAME + "><S><D=" + Cres.get().getString("username") + ">");
        FieldFormat passwordF = FieldFormat.create("<" + VF_SAMBA_SETTINGS_PASSWORD + "><S><D=" + Cres.get().getString("password") + "><E=password>");
        
        VFT_CONNECTION_PROPERTIES.addField(FieldFormat.create(VF_PATH, FieldFormat.STRING_FIELD, Lres.get().getString("path")));
        // The enableAuthentication checkbox is enabled only while the service-level enabled field
        // is true.
        VFT_CONNECTION_PROPERTIES.addBinding(VF_SAMBA_SETTINGS_ENABLE_AUTHENTICATION + "#" + VF_CONNECTION_PROPERTIES_ENABLED, "{" + VF_CONNECTION_PROPERTIES_ENABLED + "}");
        
        // The user name and the password are enabled only when both enableAuthentication and
        // enabled are true.
        String exp = "{" + VF_SAMBA_SETTINGS_ENABLE_AUTHENTICATION + "}" + "&&{" + VF_CONNECTION_PROPERTIES_ENABLED + "}";
        VFT_CONNECTION_PROPERTIES.addBinding(VF_SAMBA_SETTINGS_USER_NAME + "#" + VF_CONNECTION_PROPERTIES_ENABLED, exp);
        exp = "{" + VF_SAMBA_SETTINGS_ENABLE_AUTHENTICATION + "}" + "&&{" + VF_CONNECTION_PROPERTIES_ENABLED + "}";
        VFT_CONNECTION_PROPERTIES.addBinding(VF_SAMBA_SETTINGS_PASSWORD + "#" + VF_CONNECTION_PROPERTIES_ENABLED, exp);

        
        VFT_CONNECTION_PROPERTIES.addField(FieldFormat.create(VF_READ_CONTENTS,  FieldFormat.BOOLEAN_FIELD, Lres.get().getString("readContents")));
        VFT_CONNECTION_PROPERTIES.addField(FieldFormat.create(VF_RECURSIVE,  FieldFormat.BOOLEAN_FIELD, Lres.get().getString("recursive")));
        
        VFT_CONNECTION_PROPERTIES.addField(FieldFormat.create(VF_INCREMENTAL_READING, FieldFormat.BOOLEAN_FIELD, Lres.get().getString("incrementalReading")));
                
        // The maxReadSize field uses MIN_READ_SIZE as its A= value and as the lower end of its V=
        // range, with MAX_READ_SIZE as the upper end.
        VFT_CONNECTION_PROPERTIES.addField(FieldFormat.create("<" + VF_MAX_READ_SIZE + "><L><A=" + MIN_READ_SIZE + "><D=" + Lres.get().getString("maxReadSize") + "><V=<L=" + MIN_READ_SIZE + " " + MAX_READ_SIZE + ">><E=" + "bytes" + ">"));
                
        // The backlog range runs from 0 to Integer.MAX_VALUE, which is 2,147,483,647.
        VFT_CONNECTION_PROPERTIES.addField(FieldFormat.create("<" + VF_BACKLOG + "><L><A=0><D=" + Lres.get().getString("backlog") + "><V=<L=" + 0 + " " + Integer.MAX_VALUE + ">><E=" + "bytes" + ">"));
        
        VFT_CONNECTION_PROPERTIES.addField(FieldFormat.create(VF_ALLOW_EDITING,  FieldFormat.BOOLEAN_FIELD, Lres.get().getString("allowEditing")));
        VFT_CONNECTION_PROPERTIES.addField(FieldFormat.create(VF_CALCULATE_CHECKSUM,  FieldFormat.BOOLEAN_FIELD, Lres.get().getString("calculateChecksum")));
        // incrementalReading is enabled by readContents, and maxReadSize and backlog are enabled
        // by incrementalReading. allowEditing is hidden while incrementalReading is on, which
        // matches SambaService.getAllowEditing returning false.
        VFT_CONNECTION_PROPERTIES.addBinding(VF_INCREMENTAL_READING + "#enabled", "{" + VF_READ_CONTENTS + "}");
        VFT_CONNECTION_PROPERTIES.addBinding(VF_MAX_READ_SIZE + "#enabled", "{" + VF_INCREMENTAL_READING + "}");
        VFT_CONNECTION_PROPERTIES.addBinding(VF_BACKLOG + "#enabled", "{" + VF_INCREMENTAL_READING + "}");
        VFT_CONNECTION_PROPERTIES.addBinding(VF_ALLOW_EDITING + "#hidden", "{" + VF_INCREMENTAL_READING + "}");
        // The enabled field is added after the others but with position 0.
        VFT_CONNECTION_PROPERTIES.addField(CommonFieldFormat.enabled(VF_CONNECTION_PROPERTIES_ENABLED, Cres.get().getString("enabled"), false), 0);
        VFT_CONNECTION_PROPERTIES.addField(enableAuthenticationF);
        VFT_CONNECTION_PROPERTIES.addField(userNameF);
        VFT_CONNECTION_PROPERTIES.addField(passwordF);
    }
    
    // Samba local variables
    public static final String VF_LOCAL_VARIABLES = "localVariables";
    public static final String VF_CURRENT_READ_POSITION = "currentReadPosition";
    public static final String VF_PREVIOUS_FILE_SIZE = "previousFileSize";
    
    /**
     * This holds the two counters that SambaService reads and updates for incremental reading,
     * apart from user settings.
     */
    public static final TableFormat VFT_LOCAL_VARIABLES = new TableFormat(1, 1);
    static {
        VFT_LOCAL_VARIABLES.addField(FieldFormat.create("<" + VF_CURRENT_READ_POSITION + "><L><A=0>"));
        VFT_LOCAL_VARIABLES.addField(FieldFormat.create("<" + VF_PREVIOUS_FILE_SIZE + "><L><A=0>"));
    }
    
    /**
     * This is handed unchanged to every SambaService created by createService.
     */
    private final boolean isAlone;
    private final String settingsVariableName;

    // Samba service function results
    public static final String VF_ERROR = "error";

    /**
     * This two-field format is used only when the path type is unknown.
     */
    public static final TableFormat VFT_SERVICE_RESULT = new TableFormat(1, 1);
    static {
        VFT_SERVICE_RESULT.addField(CommonFieldFormat.FF_SUCCESSFUL);
        VFT_SERVICE_RESULT.addField(CommonFieldFormat.error(VF_ERROR, Cres.get().getString("error")));
    }

    /**
     * The file and folder formats share their field names and order and differ only in
     * descriptions. A four-value row built by SambaService therefore fits either one.
     */
    public static final TableFormat VFT_SERVICE_FILE_RESULT = new TableFormat(1, 1);
    static {
        VFT_SERVICE_FILE_RESULT.addField(FieldFormat.create("property", FieldFormat.TABLE_FIELD, Lres.get().getString("fileAttributes")).setNullable(true));
        VFT_SERVICE_FILE_RESULT.addField(FieldFormat.create("content", FieldFormat.TABLE_FIELD, Lres.get().getString("fileContents")).setNullable(true));
        VFT_SERVICE_FILE_RESULT.addField(CommonFieldFormat.FF_SUCCESSFUL);
        VFT_SERVICE_FILE_RESULT.addField(CommonFieldFormat.error(VF_ERROR, Cres.get().getString("error")));
    }

    public static final TableFormat VFT_SERVICE_FOLDER_RESULT = new TableFormat(1, 1);
    static {
        VFT_SERVICE_FOLDER_RESULT.addField(FieldFormat.create("property", FieldFormat.TABLE_FIELD, Lres.get().getString("folderAttributes")).setNullable(true));
        VFT_SERVICE_FOLDER_RESULT.addField(FieldFormat.create("content", FieldFormat.TABLE_FIELD, Lres.get().getString("folderContents")).setNullable(true));
        VFT_SERVICE_FOLDER_RESULT.addField(CommonFieldFormat.FF_SUCCESSFUL);
        VFT_SERVICE_FOLDER_RESULT.addField(CommonFieldFormat.error(VF_ERROR, Cres.get().getString("error")));
    }

    public SambaServiceDefinition(String settingsVariableName, boolean isAlone) {
        super(SERVICE_ID, SERVICE_DESCRIPTION);
        
        this.settingsVariableName = settingsVariableName;
        this.isAlone = isAlone;
    }
    
    @Override
    public SambaService createService(DeviceContext deviceContext) {
        return new SambaService(deviceContext, this, isAlone);
    }
    
    public VariableDefinition createSettingsVariableDefinition() {
        // The settings variable uses the connection-properties format. Writing it requires manager
        // permissions.
        VariableDefinition vd = new VariableDefinition(getSettingsVariableName(), VFT_CONNECTION_PROPERTIES, true, true, Lres.get().getString("sambaServerSettings"), getSettingsVariableGroup());
        vd.setHelpId("ls_drivers_samba");
        vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        return vd;
    }
    
    @Override
    public Map<String, SettingSynchronizationOptions> getDefaultSynchronizationOptions() {
        // Only the "samba" variable gets options: 365 × 86,400 × 1000 = 31,536,000,000 ms (one
        // year) and 10 × 60 × 1000 = 600,000 ms (ten minutes).
        return Collections.singletonMap(SambaServiceDefinition.V_SAMBA, new SettingSynchronizationOptions(365L * 86400L * 1000L, 10L * 60 * 1000L, 0));
    }
    
    @Override
    public String getResultVariableName() {
        return SambaServiceDefinition.V_SAMBA;
    }
    
    @Override
    public DiscoverableServiceDefinition createDiscoverableServiceDefinition(DiscoveryProvider discoveryProvider) {
        // Discovery is not supported, so this and the discovery-settings methods below return
        // null.
        return null;
    }
    
    public String getSettingsVariableName() {
        return settingsVariableName;
    }

    @Override
    public DataTable createDefaultDiscoverySettingsTable() {
        return null;
    }
    
    @Override
    public String getDefaultDiscoverySettingsVariableName() {
        return null;
    }
    
    @Override
    public TableFormat getDefaultDiscoverySettingsVariableFormat() {
        return null;
    }
    
    @Override
    public String getDefaultDiscoverySettingsVariableDescription() {
        return null;
    }
}
