/*
 * Queries DNS servers with dnsjava for two purposes: a discovery check of whether an address
 * answers DNS, and reading the configured request list into a result table. Both paths build a
 * SimpleResolver in createResolver and run each query through dnsLookup. dnsLookup binds a Lookup
 * to that resolver via prepareLookup and turns the answers into detail rows with
 * prepareResultRecords. The discovery check resolves one fixed host name as an A record.
 */
package com.renretec.linkserver.plugin.device.ip.dns;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.linkserver.plugin.MultiSettingsDiscoverableService;

import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DnsDiscoverableService extends MultiSettingsDiscoverableService
{
  
  private static final String DEFAULT_HOST = "renretec.com";
  /**
   * Static and false, so prepareLookup clears each Lookup's cache and every query reaches the
   * configured server instead of being answered from dnsjava's shared cache.
   */
  private static boolean useCache = false;
  
  public DnsDiscoverableService(DataTable connectionProperties) {
    super(connectionProperties);
  }
  
  @Override
  public List<DiscoveryResultItem> checkAndReturnConnectionPropertiesIfSuccessfulOrNullOtherwise(DiscoverableServiceDefinition aDiscoverableServiceDefinition, String address, long discoveryTimeout, int triesCount, DataRecord connectionProperties)
  {    
    try
    {
      boolean udp = connectionProperties.getBoolean("protocol");
      int port = connectionProperties.getInt(DnsServiceDefinition.VF_DNS_SETTINGS_PORT);
      // A positive discovery timeout overrides the stored one, while zero or a negative value
      // falls back to the settings' "timeout" value.
      long timeout = discoveryTimeout <= 0 ? connectionProperties.getLong("timeout") : discoveryTimeout;            
      Resolver resolver = createResolver(address, udp, port, timeout);
      DataRecord[] result = dnsLookup(resolver, DEFAULT_HOST, Type.A);
      // A failed query yields exactly one row with an error, and answers yield rows without one,
      // so only the single-row case can mean failure.
      if (result.length == 1)
      {
        String error = result[0].getString(DnsServiceDefinition.VF_DNS_SETTINGS_ERROR);
        if (error != null) return null;
      }
      return Collections.<DiscoveryResultItem> singletonList(new DiscoveryResultItem(aDiscoverableServiceDefinition, connectionProperties));
    }
    catch (Exception ex)
    {
      return null;
    }
  }
  
  /**
   * Runs every configured request against the server at address and gathers all rows into one
   * details table. successful ends true only if no row has a non-empty error, and an empty request
   * list gives true with no rows.
   */
  public DataTable readDnsVariableValue(String address) throws DeviceException
  {
    boolean udp = getConnectionProperties().rec().getBoolean("protocol");
    int port = getConnectionProperties().rec().getInt(DnsServiceDefinition.VF_DNS_SETTINGS_PORT);
    long timeout = getConnectionProperties().rec().getLong("timeout");
    Resolver res = createResolver(address, udp, port, timeout);
    DataTable requests = getConnectionProperties().rec().getDataTable(DnsServiceDefinition.VF_DNS_SETTINGS_REQUESTS);
    DataTable dt = new DataTable(DnsService.VFT_RESULT, true);
    DataTable details = dt.rec().getDataTable(DnsService.VF_RESULT_DETAILS);
    boolean success = true;
    for (DataRecord requestRecord : requests.getRecords())
    {
      String request = requestRecord.getString(DnsServiceDefinition.VF_DNS_SETTINGS_REQUEST);
      int type = requestRecord.getInt(DnsServiceDefinition.VF_DNS_SETTINGS_TYPE);
      DataRecord[] results = dnsLookup(res, request, type);
      for (DataRecord result : results)
      {
        String error = result.getString(DnsServiceDefinition.VF_DNS_SETTINGS_ERROR);
        success &= error == null || error.isEmpty();
        details.addRecord(result);
      }
    }
    dt.rec().setValue(DnsService.VF_RESULT_SUCCESSFUL, success);
    dt.rec().setValue(DnsService.VF_RESULT_DETAILS, details);
    return dt;
  }
  
  private Resolver createResolver(String address, boolean udp, int port, long timeout) throws DeviceException
  {
    Resolver res;
    boolean tcp;
    try
    {
      res = new SimpleResolver(address);
      // The protocol flag means UDP when true, so TCP is its negation.
      tcp = !udp;
    }
    catch (UnknownHostException ex)
    {
      throw new DeviceException(ex);
    }
    res.setTCP(tcp);
    // The timeout arrives in milliseconds but the resolver takes whole seconds, so 60000 becomes
    // 60 and 1500 is truncated to 1.
    res.setTimeout((int) (timeout/1000));
    res.setPort(port);
    return res;
  }
  
  public DataRecord[] dnsLookup(Resolver res, String request, int type) throws DeviceException
  {
    Lookup lookup = prepareLookup(res, request, type);
    Record[] records = lookup.run();
    // A getResult() of 0 is dnsjava's success code. It and the error string matter only when run()
    // returned no record array.
    return prepareResultRecords(request, type, lookup.getResult() == 0, records, lookup.getErrorString());
  }
  
  /**
   * Makes one detail row per answer record, holding the request, type and rdata text. When records
   * is null it makes a single row with no result, which gets the error string only if success is
   * false.
   */
  public static DataRecord[] prepareResultRecords(String request, int type,  boolean success, Record[] records, String errorString)
  {
    DataRecord[] recs;
    if (records != null)
    {
      recs = new DataRecord[records.length];
      for (int i = 0; i < records.length; i++)
      {
        recs[i] = new DataRecord(DnsService.VFT_RESULT_DETAILS);
        recs[i].setValue(DnsService.VF_SETTINGS_REQUEST, request);
        recs[i].setValue(DnsServiceDefinition.VF_DNS_SETTINGS_TYPE, type);
        recs[i].setValue(DnsServiceDefinition.VF_DNS_SETTINGS_RESULT, records[i].rdataToString());            
      }
    }
    else
    {
      recs = new DataRecord[1];
      recs[0] = new DataRecord(DnsService.VFT_RESULT_DETAILS);
      recs[0].setValue(DnsService.VF_SETTINGS_REQUEST, request);
      recs[0].setValue(DnsServiceDefinition.VF_DNS_SETTINGS_TYPE, type);
      if (!success)
      {        
        recs[0].setValue(DnsServiceDefinition.VF_DNS_SETTINGS_ERROR, errorString);                        
      }
    }
    return recs;
  }
  
  protected Lookup prepareLookup(Resolver res, String request, int type) throws DeviceException
  {
    Lookup lookup;
    try
    {
      lookup = new Lookup(request, type);
    }
    catch (TextParseException ex)
    {
      throw new DeviceException(ex);
    }
    if (!useCache) lookup.setCache(null);
    lookup.setResolver(res);
    return lookup;
  }
  
}
