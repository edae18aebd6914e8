/*
 * Declares the DNS service for IP devices: its identifiers, the table formats for settings and
 * requests, and the factories that create the live DnsService, the settings variable and the
 * discovery definition. The static block builds a short format with port and protocol, used for
 * discovery settings. It also builds a full format that adds the enabled flag, timeout and request
 * list. Request types are stored as integer DNS type codes, with names offered as selection
 * values.
 */
package com.renretec.linkserver.plugin.device.ip.dns;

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
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.plugin.device.ip.DiscoverableIpServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DnsServiceDefinition extends AbstractServiceDefinition
{

  public static final String SERVICE_ID = "dns";
  public static final String SERVICE_DESCRIPTION = Lres.get().getString("dns");

  public static final String V_DNS = "dns";
  public static final String V_DNS_SETTINGS = "dnsSettings";

  public static TableFormat VFT_DNS_SETTINGS;
  public static TableFormat VFT_DNS_SETTINGS_SHORT;
  public static TableFormat VFT_DNS_REQUESTS;
  public static final String VF_DNS_SETTINGS_REQUESTS = "requests";
  public static final String VF_DNS_SETTINGS_REQUEST = "request";
  public static final String VF_DNS_SETTINGS_RESULT = "result";
  public static final String VF_DNS_SETTINGS_ERROR = "error";
  public static final String VF_DNS_SETTINGS_TYPE = "type";
  public static final String VF_DNS_SETTINGS_PORT = "port";
  public static final String VF_DNS_ADDRESS = "address";
  
  public static final int DNS_PORT = 53;
  /**
   * In milliseconds. DnsDiscoverableService divides it by 1000, so the default gives the resolver
   * 60 seconds.
   */
  public static int DEFAULT_DNS_TIMEOUT = 60000;
  public static final String DEFAULT_DNS_REQUEST = "www.iana.org";

  static
  {    
    VFT_DNS_SETTINGS_SHORT = new TableFormat(1, Integer.MAX_VALUE);
    VFT_DNS_SETTINGS_SHORT.addField(CommonFieldFormat.port(VF_DNS_SETTINGS_PORT, Cres.get().getString("port"), DNS_PORT));
    VFT_DNS_SETTINGS_SHORT.addField(CommonFieldFormat.protocol("protocol", Lres.get().getString("protocol")));
   
    // Must be built before VFT_DNS_SETTINGS, whose requests field defaults to a one-row table of
    // this format.
    VFT_DNS_REQUESTS = new TableFormat(1, Integer.MAX_VALUE);
    VFT_DNS_REQUESTS.addField(FieldFormat.create("<" + VF_DNS_SETTINGS_TYPE + "><I><D=" + Lres.get().getString("requestType") + ">").setSelectionValues(getDnsRequestTypeSV()));
    VFT_DNS_REQUESTS.addField(FieldFormat.create("<" + VF_DNS_SETTINGS_REQUEST + "><S><D=" + Lres.get().getString("request") + ">").setDefault(DEFAULT_DNS_REQUEST));

    // Cloning leaves the short format untouched for discovery while the full one gains fields, and
    // setMaxRecords(1) makes the settings a single record.
    VFT_DNS_SETTINGS = VFT_DNS_SETTINGS_SHORT.clone();
    VFT_DNS_SETTINGS.setMaxRecords(1);
    VFT_DNS_SETTINGS.addField(FieldFormat.create("<" + VF_DNS_SETTINGS_REQUESTS + "><T><D=" + Lres.get().getString("requests") + ">").setDefault(new DataTable(VFT_DNS_REQUESTS, 1)));
    // Index 0 puts the enabled flag first, and its default of false means the service starts
    // disabled.
    VFT_DNS_SETTINGS.addField(CommonFieldFormat.enabled("enabled", Cres.get().getString("enabled"), false), 0);
    VFT_DNS_SETTINGS.addField(CommonFieldFormat.timeout("timeout", Cres.get().getString("timeout"), DEFAULT_DNS_TIMEOUT, CommonFieldFormat.MIN_TIMEOUT_MILLIS));    
    // Each binding ties a field's enabled state to the enabled flag, so port, protocol, timeout
    // and requests are editable only while the service is enabled.
    VFT_DNS_SETTINGS.addBinding("port#enabled", "{enabled}");
    VFT_DNS_SETTINGS.addBinding("protocol#enabled", "{enabled}");
    VFT_DNS_SETTINGS.addBinding("timeout#enabled", "{enabled}");
    VFT_DNS_SETTINGS.addBinding("requests#enabled", "{enabled}");
  }

  public DnsServiceDefinition()
  {
    super(SERVICE_ID, SERVICE_DESCRIPTION);
  }

  @Override
  public Service createService(DeviceContext deviceContext)
  {
    return new DnsService(deviceContext, this);
  }
  
  @Override
  public Map<String, SettingSynchronizationOptions> getDefaultSynchronizationOptions()
  {
    // Long literals keep the arithmetic in 64 bits: 365*24*3600*1000 is 31,536,000,000, far past
    // the int range, and 300*1000 is 300,000, or five minutes.
    return Collections.singletonMap(V_DNS, new SettingSynchronizationOptions(365L * 24 * 3600 * 1000, 300L * 1000, 0));
  }

  @Override
  public VariableDefinition createSettingsVariableDefinition()
  {
    VariableDefinition vd = new VariableDefinition(V_DNS_SETTINGS, VFT_DNS_SETTINGS, true, true, Lres.get().getString("dnsSettings"), getSettingsVariableGroup());
    vd.setHelpId("ls_drivers_ip_host_dns_settings");
    // Only manager-level permissions may write the settings.
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    return vd;
  }
  
  /**
   * Keys are the standard DNS record type codes, the same numbers Lookup takes as its type, so a
   * stored type passes straight to dnsLookup. The LinkedHashMap keeps this display order.
   */
  public static Map<Integer, String> getDnsRequestTypeSV()
  {
    Map map = new LinkedHashMap();
    map.put(1, "A");
    map.put(28, "AAAA");
    map.put(5, "CNAME");
    map.put(2, "NS");
    map.put(15, "MX");
    return map;
  }

  @Override
  public DiscoverableServiceDefinition createDiscoverableServiceDefinition(DiscoveryProvider discoveryProvider)
  {
    return new DiscoverableIpServiceDefinition(discoveryProvider, SERVICE_ID, SERVICE_DESCRIPTION, getOrCreateDefaultDiscoverySettingsTable(discoveryProvider), 1000, 1)
    {
      @Override
      public DiscoverableService createServiceInstance()
      {
        // Each discovery instance is built from the current connection options, which
        // DnsDiscoverableService checks against its fixed test host.
        return new DnsDiscoverableService(getConnectionOptions());
      }
    };
  }
  
  @Override
  public String getSettingsVariableName()
  {
    return V_DNS_SETTINGS;
  }

  @Override
  public DataTable createDefaultDiscoverySettingsTable()
  {
    // One default row of the short format, holding only port and protocol with their defaults, 53
    // for the port.
    return new DataTable(VFT_DNS_SETTINGS_SHORT, 1);
  }

  @Override
  public String getDefaultDiscoverySettingsVariableDescription()
  {
    return Lres.get().getString("dnsSettings");
  }

  @Override
  public TableFormat getDefaultDiscoverySettingsVariableFormat()
  {
    return VFT_DNS_SETTINGS_SHORT;
  }

  @Override
  public String getDefaultDiscoverySettingsVariableName()
  {
    return "dnsDiscoverySettings";
  }

  @Override
  public String getResultVariableName()
  {
    return V_DNS;
  }

}
