/*
 * Defines the SSH service: its settings format, variable names, default synchronization timing,
 * and factories for the per-device SshService and its discovery definition. VFT_SSH_SETTINGS_SHORT
 * holds only the port and serves as the discovery settings format; VFT_SSH_SETTINGS starts as a
 * clone of it and adds the enabled flag, credentials, private key, script and both timeouts,
 * limited to one record. SshService reads the settings variable named here by these field names,
 * and each field except the enabled flag is bound so it is only editable while the service is
 * enabled.
 */
package com.renretec.linkserver.plugin.device.ip.ssh;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.DataFieldFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.discovery.DiscoverableService;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.device.service.AbstractServiceDefinition;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.plugin.device.ip.DiscoverableIpServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.util.Collections;
import java.util.Map;

public class SshServiceDefinition extends AbstractServiceDefinition
{
    public static final String SERVICE_ID = "ssh";
    public static final String SERVICE_DESCRIPTION = Lres.get().getString("ssh");
    public static final String V_SSH = "ssh";
    public static final String V_SSH_SETTINGS = "sshSettings";
    /**
     * Minimum one record with no upper limit; it holds only the port field, defaulting to SSH_PORT
     * (22).
     */
    public static final TableFormat VFT_SSH_SETTINGS_SHORT = new TableFormat(1, Integer.MAX_VALUE);
    
    public static final TableFormat VFT_SSH_SETTINGS;
    
    public static final String VF_SSH_SETTINGS_AUTH_PRIV_KEY = "authPrivKey";
    public static final String VF_SSH_SETTINGS_AUTH_PRIV_KEY_PASSWORD = "authPrivKeyPassword";
    public static final String VF_SSH_SETTINGS_SCRIPT = "script";
    
    private static final String VF_SERVICE_ENABLED = "enabled";
    
    public static final int SSH_PORT = 22;
    
    static
    {
        VFT_SSH_SETTINGS_SHORT.addField(CommonFieldFormat.port("port", Cres.get().getString("port"), SSH_PORT));
        
        // Cloning before the remaining fields are added keeps the short format port-only, and the
        // full format is then capped at one record.
        VFT_SSH_SETTINGS = VFT_SSH_SETTINGS_SHORT.clone();
        VFT_SSH_SETTINGS.setMaxRecords(1);
        VFT_SSH_SETTINGS.addField(CommonFieldFormat.userName("userName", Cres.get().getString("username")));
        VFT_SSH_SETTINGS.addField(CommonFieldFormat.password("password", Cres.get().getString("password")));
        VFT_SSH_SETTINGS.addField(FieldFormat.create("<" + VF_SSH_SETTINGS_AUTH_PRIV_KEY + "><S><D=" + Lres.get().getString("sshAuthModePKey") + "><E=textarea>"));
        VFT_SSH_SETTINGS.addField(CommonFieldFormat.password(VF_SSH_SETTINGS_AUTH_PRIV_KEY_PASSWORD, Lres.get().getString("privKeyPassword")));
        FieldFormat scriptF = FieldFormat.create("<" + VF_SSH_SETTINGS_SCRIPT + "><A><D=" + Lres.get().getString("scriptFile") + "><E=dtext>");
        scriptF.setEditorOptions(DataFieldFormat.encodeTextEditorOptions("shellscript"));
        VFT_SSH_SETTINGS.addField(scriptF);
        // Inserted at index 0 so the enabled flag is the first field; its default of false keeps
        // the service off until a user enables it.
        VFT_SSH_SETTINGS.addField(CommonFieldFormat.enabled(VF_SERVICE_ENABLED, Cres.get().getString("enabled"), false), 0);
        VFT_SSH_SETTINGS.addField(CommonFieldFormat.timeout("connectionTimeout", Lres.get().getString("connectionTimeout"), CommonFieldFormat.DEFAULT_SERVICE_TIMEOUT, CommonFieldFormat.MIN_TIMEOUT_MILLIS));
        // Execution timeout defaults to 1000 * 60 = 60000 ms, one minute, while the connection
        // timeout uses the common service default; both share the same minimum.
        VFT_SSH_SETTINGS.addField(CommonFieldFormat.timeout("executionTimeout", Lres.get().getString("executionTimeout"), 1000 * 60, CommonFieldFormat.MIN_TIMEOUT_MILLIS));
        // Each binding targets the enabled property of a field ("field#enabled") with the
        // expression {enabled}, so that field is editable only when the enabled checkbox is set.
        VFT_SSH_SETTINGS.addBinding("port" + "#" + VF_SERVICE_ENABLED, "{" + VF_SERVICE_ENABLED + "}");
        VFT_SSH_SETTINGS.addBinding("userName" + "#" + VF_SERVICE_ENABLED, "{" + VF_SERVICE_ENABLED + "}");
        VFT_SSH_SETTINGS.addBinding("password" + "#" + VF_SERVICE_ENABLED, "{" + VF_SERVICE_ENABLED + "}");
        VFT_SSH_SETTINGS.addBinding(VF_SSH_SETTINGS_AUTH_PRIV_KEY + "#" + VF_SERVICE_ENABLED, "{" + VF_SERVICE_ENABLED + "}");
        VFT_SSH_SETTINGS.addBinding(VF_SSH_SETTINGS_AUTH_PRIV_KEY_PASSWORD + "#" + VF_SERVICE_ENABLED, "{" + VF_SERVICE_ENABLED + "}");
        VFT_SSH_SETTINGS.addBinding(VF_SSH_SETTINGS_SCRIPT + "#" + VF_SERVICE_ENABLED, "{" + VF_SERVICE_ENABLED + "}");
        VFT_SSH_SETTINGS.addBinding("connectionTimeout" + "#" + VF_SERVICE_ENABLED, "{" + VF_SERVICE_ENABLED + "}");
        VFT_SSH_SETTINGS.addBinding("executionTimeout" + "#" + VF_SERVICE_ENABLED, "{" + VF_SERVICE_ENABLED + "}");
    }
    
    public SshServiceDefinition()
    {
        super(SERVICE_ID, SERVICE_DESCRIPTION);
    }
    
    @Override
    public Service createService(DeviceContext deviceContext)
    {
        return new SshService(deviceContext, this);
    }
    
    /**
     * Options are keyed by the ssh result variable rather than the settings variable, so this
     * timing governs how often the stored script is rerun.
     */
    @Override
    public Map<String, SettingSynchronizationOptions> getDefaultSynchronizationOptions()
    {
        // Sync period of one year, cache period of ten minutes
        return Collections.singletonMap(V_SSH, new SettingSynchronizationOptions(31536000000L, 600000L, 0));
    }
    
    @Override
    public VariableDefinition createSettingsVariableDefinition()
    {
        // Writing the settings, which include passwords and the private key, requires manager
        // permissions.
        VariableDefinition vd = new VariableDefinition(V_SSH_SETTINGS, VFT_SSH_SETTINGS, true, true, Lres.get().getString("sshSettings"), getSettingsVariableGroup());
        vd.setHelpId("ls_drivers_ip_host_ssh_settings");
        vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        return vd;
    }
    
    @Override
    public DiscoverableServiceDefinition createDiscoverableServiceDefinition(DiscoveryProvider aDiscoveryProvider)
    {
        // createServiceInstance builds an SshDiscoverableService from this definition's connection
        // options; the discovery settings table comes from
        // getOrCreateDefaultDiscoverySettingsTable.
        return new DiscoverableIpServiceDefinition(aDiscoveryProvider, SERVICE_ID, SERVICE_DESCRIPTION, getOrCreateDefaultDiscoverySettingsTable(aDiscoveryProvider), 1000, 1)
        {
            
            public DiscoverableService createServiceInstance()
            {
                return new SshDiscoverableService(getConnectionOptions());
            }
            
        };
    }
    
    @Override
    public String getSettingsVariableName()
    {
        return SshServiceDefinition.V_SSH_SETTINGS;
    }
    
    public DataTable createDefaultDiscoverySettingsTable()
    {
        // One record of the port-only short format, so discovery starts with the default port 22.
        return new DataTable(getDefaultDiscoverySettingsVariableFormat(), 1);
    }
    
    public String getDefaultDiscoverySettingsVariableDescription()
    {
        return Lres.get().getString(V_SSH_SETTINGS);
    }
    
    public TableFormat getDefaultDiscoverySettingsVariableFormat()
    {
        return VFT_SSH_SETTINGS_SHORT;
    }
    
    public String getDefaultDiscoverySettingsVariableName()
    {
        return V_SSH_SETTINGS;
    }
    
    public String getResultVariableName()
    {
        return SshServiceDefinition.V_SSH;
    }
    
}
