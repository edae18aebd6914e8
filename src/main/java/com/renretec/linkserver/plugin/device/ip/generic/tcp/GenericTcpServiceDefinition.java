/*
 * Declares the generic TCP monitoring service: its identifiers, the settings table formats, the
 * port selection list, and the factories for the runtime service, the settings variable and the
 * discovery definition. The static block builds a short format (port and timeout) that discovery
 * uses and a full format that adds a data-to-send field for monitoring. Discovery then creates
 * GenericTcpDiscoverableService instances over a table in the short format, while configured
 * monitoring uses the full format through GenericTcpService.
 */
package com.renretec.linkserver.plugin.device.ip.generic.tcp;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.TableKeyFieldsValidator;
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
import com.renretec.linkserver.plugin.device.ip.generic.GenericServiceDefinition;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class GenericTcpServiceDefinition extends GenericServiceDefinition
{

    public static final String SERVICE_ID = "genericTcp";

    /**
     * Localized through the plugin resource bundle when the class is loaded.
     */
    public static final String SERVICE_DESCRIPTION = Lres.get().getString("genericTcp");

    public static final String TCP_SERVICE = "tcpService";

    /**
     * Holds the same text as SERVICE_ID.
     */
    public static final String V_TCP = "genericTcp";

    public static final String V_SETTINGS = "tcpSettings";

    public static final String VF_SETTINGS_PORT = "port";

    
    /**
     * Not final. It is filled in the static initializer below, and VFT_SETTINGS is derived from
     * it.
     */
    public static TableFormat VFT_SETTINGS_SHORT = new TableFormat();
    
    public static TableFormat VFT_SETTINGS;

    public static final String VF_TCP_SERVICES_TIMEOUT = "timeout";

    public static final String VF_TCP_SERVICES_DATA = "data";

    /**
     * Order matters here: the short format must be complete before it is cloned, and the data
     * field is added only to the clone, so discovery settings never include it.
     */
    static
    {
        // The port defaults to 23 and offers the ports from getServicePortsValues as selection
        // values.
        VFT_SETTINGS_SHORT.addField(CommonFieldFormat.port(VF_SETTINGS_PORT, Cres.get().getString("port"), 23).setSelectionValues(getServicePortsValues()));
        // The timeout field gets the shared default service timeout and the minimum allowed
        // millisecond value.
        FieldFormat timeoutMF = CommonFieldFormat.timeout(VF_TCP_SERVICES_TIMEOUT, Cres.get().getString("timeout"), CommonFieldFormat.DEFAULT_SERVICE_TIMEOUT, CommonFieldFormat.MIN_TIMEOUT_MILLIS);
        VFT_SETTINGS_SHORT.addField(timeoutMF);
        
        VFT_SETTINGS_SHORT.addTableValidator(new TableKeyFieldsValidator());
        
        // Rows can be reordered, which sets the order in which discovery probes ports.
        VFT_SETTINGS_SHORT.setReorderable(true);
        
        VFT_SETTINGS = VFT_SETTINGS_SHORT.clone();
        // The optional payload field is nullable and edited in a hex editor. TcpCommunicator skips
        // sending when the payload is null or empty.
        VFT_SETTINGS.addField(FieldFormat.create("<" + VF_TCP_SERVICES_DATA + "><A><F=I><D=" + Lres.get().getString("dataToSend") + ">").setNullable(true).setEditor("hex"));
    }

    
    public GenericTcpServiceDefinition()
    {
        super(SERVICE_ID, SERVICE_DESCRIPTION);
    }
    
    @Override
    public Service createService(DeviceContext deviceContext)
    {
        // Each device context gets its own GenericTcpService bound to this definition.
        return new GenericTcpService(deviceContext, this);
    }
    
    @Override
    public Map<String, SettingSynchronizationOptions> getDefaultSynchronizationOptions()
    {
        // No settings synchronization defaults are defined for this service.
        return Collections.emptyMap();
    }
    
    @Override
    public VariableDefinition createSettingsVariableDefinition()
    {
        // The settings variable uses the full format, including the data field, and only manager
        // permissions may write it.
        VariableDefinition vd = new VariableDefinition(V_SETTINGS, VFT_SETTINGS, true, true, Lres.get().getString("genericTCPServMonitors"), getSettingsVariableGroup());
        vd.setHelpId("ls_drivers_ip_host_tcp_settings");
        vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        return vd;
    }

    
    /**
     * Builds a new port-to-name map on each call. The LinkedHashMap keeps the listed order, which
     * is the order shown in the port selection list.
     */
    public static Map getServicePortsValues()
    {
        Map<Object, String> map = new LinkedHashMap<Object, String>();
        map.put(Integer.valueOf(23), "Telnet");
        map.put(Integer.valueOf(37), "Time");
        map.put(Integer.valueOf(42), "Nameserver");
        map.put(Integer.valueOf(43), "whois");
        map.put(Integer.valueOf(69), "TFTP");
        map.put(Integer.valueOf(79), "Finger");
        map.put(Integer.valueOf(115), "SFTP");
        map.put(Integer.valueOf(119), "NNTP");
        map.put(Integer.valueOf(123), "NTP/SNTP");
        map.put(Integer.valueOf(137), "NetBIOS-ns");
        map.put(Integer.valueOf(138), "NetBIOS-dgm");
        map.put(Integer.valueOf(139), "NetBIOS");
        map.put(Integer.valueOf(179), "BGP");
        map.put(Integer.valueOf(194), "IRC");
        map.put(Integer.valueOf(213), "IPX");
        map.put(Integer.valueOf(443), "Secure HTTP");
        map.put(Integer.valueOf(445), "Microsoft-ds");
        map.put(Integer.valueOf(535), "IIOP");
        map.put(Integer.valueOf(993), "SIMAP");
        map.put(Integer.valueOf(995), "SPOP");
        map.put(Integer.valueOf(1352), "Lotus Notes");
        map.put(Integer.valueOf(1433), "Microsoft SQL Server");
        map.put(Integer.valueOf(1494), "Citrix ICA Protocol");
        map.put(Integer.valueOf(1521), "Oracle");
        map.put(Integer.valueOf(1604), "Citrix ICA / Microsoft Terminal Server");
        map.put(Integer.valueOf(2049), "NFS");
        map.put(Integer.valueOf(3306), "MySQL");
        map.put(Integer.valueOf(4889), "Radmin");
        map.put(Integer.valueOf(5010), "Yahoo! Messenger");
        map.put(Integer.valueOf(5190), "ICQ");
        map.put(Integer.valueOf(5632), "PCAnywhere");
        map.put(Integer.valueOf(5800), "VNC (5800)");
        map.put(Integer.valueOf(5900), "VNC (5900)");
        map.put(Integer.valueOf(6000), "X Windowing System");
        map.put(Integer.valueOf(7070), "RealServer / QuickTime");
        map.put(Integer.valueOf(8080), "HTTP (8080)");
        return map;
    }

    @Override
    public DiscoverableServiceDefinition createDiscoverableServiceDefinition(final DiscoveryProvider aDiscoveryProvider)
    {
        // The anonymous definition builds each discoverable service from its current connection
        // options, which are the discovery settings table in the short format.
        return new DiscoverableIpServiceDefinition(aDiscoveryProvider, SERVICE_ID, SERVICE_DESCRIPTION, getOrCreateDefaultDiscoverySettingsTable(aDiscoveryProvider), 1000, 1)
        {
            
            public DiscoverableService createServiceInstance()
            {
                return new GenericTcpDiscoverableService(getConnectionOptions());
            }
        };
    }
    
    @Override
    public TableFormat getSettingsFormat()
    {
        return VFT_SETTINGS;
    }
    
    @Override
    public String getSettingsVariableName()
    {
        return V_SETTINGS;
    }
    
    public DataTable createDefaultDiscoverySettingsTable()
    {
        // Starts empty, so no ports are probed until rows are added.
        return new DataTable(VFT_SETTINGS_SHORT);
    }
    
    public String getDefaultDiscoverySettingsVariableDescription()
    {
        return Lres.get().getString("genericTCPServMonitors");
    }
    
    public TableFormat getDefaultDiscoverySettingsVariableFormat()
    {
        return VFT_SETTINGS_SHORT;
    }
    
    public String getDefaultDiscoverySettingsVariableName()
    {
        // Produces "genericTcpDiscoverySettings".
        return new StringBuilder().append(SERVICE_ID).append("DiscoverySettings").toString();
    }

    public String getResultVariableName()
    {
        // Returns null, meaning no separate result variable.
        return null;
    }
}
