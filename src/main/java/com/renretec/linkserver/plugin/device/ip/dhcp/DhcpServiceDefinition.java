/*
 * Declares the DHCP service to the server: the table formats for its settings, a factory for
 * per-device service objects, the discovery definition and the default sync schedule for its
 * result variable. The static block builds the short format, which holds only the MAC address. It
 * then derives the full single-record settings format from it by adding the enabled and timeout
 * fields. The short format serves as the default discovery settings. The full one backs the
 * dhcpSettings variable, whose timeout DhcpDiscoverableService.execute reads.
 */
package com.renretec.linkserver.plugin.device.ip.dhcp;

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
import com.renretec.linkserver.device.service.AbstractServiceDefinition;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.plugin.device.ip.DiscoverableIpServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.util.Collections;
import java.util.Map;

public class DhcpServiceDefinition extends AbstractServiceDefinition<DhcpService>
{
    public static final String SERVICE_ID = "dhcp";
    public static final String SERVICE_DESCRIPTION = Lres.get().getString(SERVICE_ID);
    
    public static final String V_DHCP = "dhcp";
    public static final String V_SETTINGS = "dhcpSettings";

    /**
     * Holds only the macAddress field, added in the static block, and serves as the discovery
     * settings format.
     */
    public static TableFormat VFT_SETTINGS_SHORT = new TableFormat(1, Integer.MAX_VALUE);
    public static TableFormat VFT_SETTINGS;

    public static final String VF_SETTINGS_MAC_ADDRESS = "macAddress";
    
    static
    {
        VFT_SETTINGS_SHORT.addField(FieldFormat.create(VF_SETTINGS_MAC_ADDRESS, 'S',  Lres.get().getString(VF_SETTINGS_MAC_ADDRESS), "00:00:00:00:00:00"));

        // The clone must follow the MAC field's addition so the full format contains it; the
        // changes below are made on VFT_SETTINGS.
        VFT_SETTINGS = VFT_SETTINGS_SHORT.clone();
        VFT_SETTINGS.setMaxRecords(1);
        // Index 0 puts enabled first, so the field order becomes enabled, macAddress, timeout.
        VFT_SETTINGS.addField(CommonFieldFormat.enabled("enabled", Cres.get().getString("enabled"), false), 0);
        VFT_SETTINGS.addField(CommonFieldFormat.timeout("timeout", Cres.get().getString("timeout"), CommonFieldFormat.DEFAULT_SERVICE_TIMEOUT, CommonFieldFormat.MIN_TIMEOUT_MILLIS));

        // Field 0 of the short format is macAddress, so both lines build the key
        // macAddress#enabled, tying that field's enabled state to the value of the enabled field.
        VFT_SETTINGS.addBinding(VFT_SETTINGS_SHORT.getField(0).getName() + "#" + "enabled", "{enabled}");
        VFT_SETTINGS.addBinding(VF_SETTINGS_MAC_ADDRESS+ "#" + "enabled", "{enabled}");
    }
    
    public DhcpServiceDefinition()
    {
        super(SERVICE_ID, SERVICE_DESCRIPTION);
    }
    
    @Override
    public DhcpService createService(DeviceContext aDeviceContext)
    {
        return new DhcpService(aDeviceContext, this);
    }

    /**
     * The schedule is keyed by V_DHCP, the result variable, and no other variable gets defaults
     * here.
     */
    @Override
    public Map<String, SettingSynchronizationOptions> getDefaultSynchronizationOptions()
    {
        // one year and five minutes, in milliseconds
        return Collections.singletonMap(V_DHCP, new SettingSynchronizationOptions(31536000000L, 300000L, 0));
    }
    
    @Override
    public VariableDefinition createSettingsVariableDefinition()
    {
        // The variable uses the full format VFT_SETTINGS, and writing it requires manager
        // permissions.
        VariableDefinition vd = new VariableDefinition(V_SETTINGS, VFT_SETTINGS, true, true, Lres.get().getString(V_SETTINGS), getSettingsVariableGroup());
        vd.setHelpId("ls_drivers_ip_host_dhcp_settings");
        vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        return vd;
    }

    @Override
    public DiscoverableServiceDefinition createDiscoverableServiceDefinition(DiscoveryProvider aDiscoveryProvider)
    {
        // The anonymous subclass gives each new DhcpDiscoverableService the connection options
        // table as its service properties.
        return new DiscoverableIpServiceDefinition(aDiscoveryProvider, SERVICE_ID, SERVICE_DESCRIPTION,
                getOrCreateDefaultDiscoverySettingsTable(aDiscoveryProvider), 1000, 1)
        {
            public DiscoverableService createServiceInstance()
            {
                return new DhcpDiscoverableService(getConnectionOptions());
            }
        };
    }

    @Override
    public String getSettingsVariableName()
    {
        return V_SETTINGS;
    }

    public DataTable createDefaultDiscoverySettingsTable()
    {
        // Created with the short format and a record count of 1, so discovery settings start from
        // the default MAC string set in the static block.
        return new DataTable(VFT_SETTINGS_SHORT, 1);
    }

    public String getDefaultDiscoverySettingsVariableDescription()
    {
        return Lres.get().getString(V_SETTINGS);
    }

    public TableFormat getDefaultDiscoverySettingsVariableFormat()
    {
        return VFT_SETTINGS_SHORT;
    }

    public String getDefaultDiscoverySettingsVariableName()
    {
        return "dhcpDiscoverySettings";
    }

    public String getResultVariableName()
    {
        return V_DHCP;
    }

}
