/*
 * Registers the generic UDP service type. It names the settings variable and its table format,
 * creates a GenericUdpService for monitoring a device, and creates a discovery definition whose
 * instances are GenericUdpDiscoverableService objects. The static block builds the settings
 * formats once, at class load. Both the monitoring settings and the default discovery settings
 * carry the port, timeout and hex payload fields that the service and the discovery probe read
 * from each record. getServicePortValues supplies the choices for the port field.
 */
package com.renretec.linkserver.plugin.device.ip.generic.udp;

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

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class GenericUdpServiceDefinition extends GenericServiceDefinition {
  
  public static final String SERVICE_ID = "genericUdp";
  /**
   * Looked up from the localized resources once, when the class loads.
   */
  public static final String SERVICE_DESCRIPTION = Lres.get().getString("genericUdp");
  
  public static final String V_UDP = "genericUdp";
  public static final String V_SETTINGS = "udpSettings";
  
  public static final String VF_SETTINGS_DATA = "data";
  public static final String VF_SETTINGS_PORT = "port";
  public static final String VF_SETTINGS_TIMEOUT = "timeout";
  
  public static TableFormat VFT_SETTINGS_SHORT;
  public static TableFormat VFT_SETTINGS;
  
  static {
    VFT_SETTINGS_SHORT = new TableFormat();
    // Well-known ports are offered as choices, and extendable selection values still let any other
    // port be entered.
    VFT_SETTINGS_SHORT.addField(CommonFieldFormat.port(VF_SETTINGS_PORT, Cres.get().getString("port"), 0)
        .setSelectionValues(getServicePortValues())
        .setExtendableSelectionValues(true));
    // The default and minimum timeout values come from CommonFieldFormat, in milliseconds,
    // matching how the services pass the value to the socket timeout.
    VFT_SETTINGS_SHORT.addField(CommonFieldFormat.timeout(VF_SETTINGS_TIMEOUT, Cres.get().getString("timeout"), CommonFieldFormat.DEFAULT_SERVICE_TIMEOUT, CommonFieldFormat.MIN_TIMEOUT_MILLIS));
    // Binary field holding the raw payload bytes, stored inline and edited as hex; it is sent
    // as-is as the datagram body.
    VFT_SETTINGS_SHORT.addField(FieldFormat.create(VF_SETTINGS_DATA, 'A', Lres.get()
        .getString("udpData")).setInlineData(true)
        .setEditor("hex"));
    
    VFT_SETTINGS_SHORT.setReorderable(true);
    // Rows can be reordered, which matters because discovery probes them in table order, and a
    // key-fields validator is attached at table level.
    VFT_SETTINGS_SHORT.addTableValidator(new TableKeyFieldsValidator());
    
    // VFT_SETTINGS is derived from the short format via clone, so the settings variable and the
    // discovery defaults start with the same fields.
    VFT_SETTINGS = VFT_SETTINGS_SHORT.clone();
  }
  
  public GenericUdpServiceDefinition() {
    super(SERVICE_ID, SERVICE_DESCRIPTION);
  }
  
  @Override
  public Service createService(DeviceContext deviceContext) {
    return new GenericUdpService(deviceContext, this);
  }
  
  @Override
  public Map<String, SettingSynchronizationOptions> getDefaultSynchronizationOptions() {
    // No synchronization options are supplied; each call returns a new empty map.
    return new HashMap<String, SettingSynchronizationOptions>();
  }
  
  @Override
  public VariableDefinition createSettingsVariableDefinition() {
    VariableDefinition vd = new VariableDefinition(V_SETTINGS, VFT_SETTINGS, true, true,
        Lres.get().getString("udpSettings"), getSettingsVariableGroup());
    vd.setHelpId("ls_drivers_ip_host_udp_settings");
    // Writing the settings requires manager permissions, and the help id ties the variable to its
    // help page.
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    return vd;
  }
  
  private static Map getServicePortValues() {
    // LinkedHashMap keeps insertion order, so the choices appear in ascending port order, keyed by
    // Integer values that match the port field.
    Map<Object, String> map = new LinkedHashMap<Object, String>();
    map.put(23, "Telnet");
    map.put(37, "Time");
    map.put(42, "Nameserver");
    map.put(43, "whois");
    map.put(69, "TFTP");
    map.put(79, "Finger");
    map.put(115, "SFTP");
    map.put(119, "NNTP");
    map.put(123, "NTP/SNTP");
    map.put(137, "NetBIOS-ns");
    map.put(138, "NetBIOS-dgm");
    map.put(139, "NetBIOS");
    map.put(179, "BGP");
    map.put(194, "IRC");
    map.put(213, "IPX");
    map.put(443, "Secure HTTP");
    map.put(445, "Microsoft-ds");
    map.put(535, "IIOP");
    map.put(993, "SIMAP");
    map.put(995, "SPOP");
    map.put(1352, "Lotus Notes");
    map.put(1433, "Microsoft SQL Server");
    map.put(1494, "Citrix ICA Protocol");
    map.put(1521, "Oracle");
    map.put(1604, "Citrix ICA / Microsoft Terminal Server");
    map.put(2049, "NFS");
    map.put(3306, "MySQL");
    map.put(5190, "ICQ");
    map.put(5632, "PCAnywhere");
    map.put(5900, "VNC (5900)");
    map.put(6000, "X Windowing System");
    map.put(8080, "HTTP (8080)");
    
    return map;
  }
  
  @Override
  public DiscoverableServiceDefinition createDiscoverableServiceDefinition(
      final DiscoveryProvider aDiscoveryProvider) {
    
    // Each discovery instance is a GenericUdpDiscoverableService built from the definition's
    // connection options, whose records supply the port and data it probes.
    return new DiscoverableIpServiceDefinition(aDiscoveryProvider, SERVICE_ID, SERVICE_DESCRIPTION, getOrCreateDefaultDiscoverySettingsTable(aDiscoveryProvider), 1000, 1) {
    
      @Override
      public DiscoverableService createServiceInstance() {
        return new GenericUdpDiscoverableService(getConnectionOptions());
      }
    };
  }
  
  @Override
  public String getSettingsVariableName() {
    return V_SETTINGS;
  }
  
  @Override
  public TableFormat getSettingsFormat() {
    return VFT_SETTINGS;
  }
  
  public DataTable createDefaultDiscoverySettingsTable() {
    // The table starts with no rows, so each port to probe has to be added as a row.
    return new DataTable(VFT_SETTINGS_SHORT);
  }
  
  public String getDefaultDiscoverySettingsVariableDescription() {
    return Lres.get().getString("udpSettings");
  }
  
  public TableFormat getDefaultDiscoverySettingsVariableFormat() {
    return VFT_SETTINGS_SHORT;
  }
  
  public String getDefaultDiscoverySettingsVariableName() {
    return "genericUdpDiscoverySettings";
  }
  
  public String getResultVariableName() {
    // Returns null because this service type has no result variable.
    return null;
  }
}
