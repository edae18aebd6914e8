/*
 * Defines the POP3 service: its identifiers, settings formats, defaults and the factories that
 * create its runtime and discovery objects. A static block builds a short settings format holding
 * only the port, used as the discovery settings. It then derives the full single-record settings
 * format, which adds enabled, credentials, timeout and advanced properties. The definition creates
 * a Pop3Service for a device, and it creates an IP discovery definition whose instances are
 * Pop3DiscoverableService objects built from the discovery connection options. Both the settings
 * and result variable names returned here must match the names the service and discoverable
 * service read.
 */
package com.renretec.linkserver.plugin.device.ip.email.pop3;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.discovery.DiscoverableService;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.plugin.device.ip.DiscoverableIpServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.Lres;
import com.renretec.linkserver.plugin.device.ip.email.EmailHelper;
import com.renretec.linkserver.util.PropertiesHelper;

import java.util.Collections;
import java.util.Map;

public class Pop3ServiceDefinition extends MailServiceDefinition
{
    public static final String SERVICE_ID = "pop3";
    public static final String SERVICE_DESCRIPTION = Lres.get().getString("pop3");
    
    /**
     * The result variable shares its name with the service id.
     */
    public static final String V_POP3 = "pop3";
    public static final String V_POP3_SETTINGS = "pop3Settings";
    
    public static TableFormat VFT_POP3_SETTINGS;
    /**
     * The short format allows one record up to an unbounded count, so discovery settings can list
     * several ports to try.
     */
    public static TableFormat VFT_POP3_SETTINGS_SHORT = new TableFormat(1, Integer.MAX_VALUE);
    
    public static final int POP3_PORT = 110;
    
    public static final String VF_SETTINGS_ADVANCED = "advancedSettings";
    
    static
    {
        VFT_POP3_SETTINGS_SHORT.addField(CommonFieldFormat.port("port", Cres.get().getString("port"), POP3_PORT));
        
        // The clone is taken after the port field is added, and the remaining fields are added
        // only to the full format.
        VFT_POP3_SETTINGS = VFT_POP3_SETTINGS_SHORT.clone();
        
        // Device settings hold exactly one configuration, unlike the multi-record discovery
        // format.
        VFT_POP3_SETTINGS.setMaxRecords(1);
        VFT_POP3_SETTINGS.addField(CommonFieldFormat.userName("userName", Cres.get().getString("username")));
        VFT_POP3_SETTINGS.addField(CommonFieldFormat.password("password", Cres.get().getString("password")));
        // The enabled field is inserted at index 0, so it comes before the port field in the full
        // format.
        VFT_POP3_SETTINGS.addField(CommonFieldFormat.enabled("enabled", Cres.get().getString("enabled"), false), 0);
        VFT_POP3_SETTINGS.addField(CommonFieldFormat.timeout("timeout", Cres.get().getString("timeout"), EmailHelper.DEFAULT_MAIL_TIMEOUT, CommonFieldFormat.MIN_TIMEOUT_MILLIS));
        // The advanced settings field is a nested table in the properties format, and it defaults
        // to an empty table of that format.
        VFT_POP3_SETTINGS.addField(FieldFormat.create(VF_SETTINGS_ADVANCED, 'T', Lres.get().getString("mailAdvancedSettings"), new DataTable(PropertiesHelper.FORMAT)));
        
        // Settings fields are editable only while the service is enabled
        VFT_POP3_SETTINGS.addBinding("port#enabled", "{enabled}");
        VFT_POP3_SETTINGS.addBinding("timeout#enabled", "{enabled}");
        VFT_POP3_SETTINGS.addBinding("userName#enabled", "{enabled}");
        VFT_POP3_SETTINGS.addBinding("password#enabled", "{enabled}");
        VFT_POP3_SETTINGS.addBinding(VF_SETTINGS_ADVANCED + "#enabled", "{enabled}");
    }
    
    public Pop3ServiceDefinition()
    {
        super(SERVICE_ID, SERVICE_DESCRIPTION);
    }
    
    @Override
    public VariableDefinition createSettingsVariableDefinition()
    {
        VariableDefinition vd = new VariableDefinition(V_POP3_SETTINGS, VFT_POP3_SETTINGS, true, true, Lres.get().getString(
                "pop3ServerSettings"), getSettingsVariableGroup());
        
        vd.setHelpId("ls_drivers_ip_host_pop3_settings");
        // Only manager permissions may change the settings, which include the stored credentials.
        vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        
        return vd;
    }
    
    @Override
    public Map<String, SettingSynchronizationOptions> getDefaultSynchronizationOptions()
    {
        // 365 days, 10 minutes
        return Collections.singletonMap(V_POP3, new SettingSynchronizationOptions(Long.valueOf(31536000000L), Long.valueOf(600000L), 0));
    }
    
    @Override
    public Service createService(DeviceContext deviceContext)
    {
        return new Pop3Service(deviceContext, this);
    }
    
    @Override
    public DiscoverableServiceDefinition createDiscoverableServiceDefinition(DiscoveryProvider aDiscoveryProvider)
    {
        // The anonymous subclass ties discovery to this service, so each discovery instance reads
        // the discovery connection options in the short port-only format.
        return new DiscoverableIpServiceDefinition(aDiscoveryProvider, Pop3ServiceDefinition.SERVICE_ID, Pop3ServiceDefinition.SERVICE_DESCRIPTION,
                getOrCreateDefaultDiscoverySettingsTable(aDiscoveryProvider), 1000, 1)
                        {
                            @Override
                            public DiscoverableService createServiceInstance()
                            {
                                return new Pop3DiscoverableService(getConnectionOptions());
                            }
                        };
    }
    
    @Override
    public String getSettingsVariableName()
    {
        return V_POP3_SETTINGS;
    }
    
    @Override
    public DataTable createDefaultDiscoverySettingsTable()
    {
        // The default discovery table starts with one record, whose port field defaults to
        // POP3_PORT.
        return new DataTable(VFT_POP3_SETTINGS_SHORT, 1);
    }
    
    @Override
    public String getDefaultDiscoverySettingsVariableDescription()
    {
        return Lres.get().getString("pop3ServerSettings");
    }
    
    @Override
    public TableFormat getDefaultDiscoverySettingsVariableFormat()
    {
        return VFT_POP3_SETTINGS_SHORT;
    }
    
    @Override
    public String getDefaultDiscoverySettingsVariableName()
    {
        // The variable name is fixed, distinct from the device's pop3Settings, so discovery
        // options and device settings are stored apart.
        return "pop3DiscoverySettings";
    }
    
    @Override
    public String getResultVariableName()
    {
        return V_POP3;
    }
}
