/*
 * Probes an address for an SNMP agent during discovery. A device proxy is opened with one
 * candidate set of connection properties, then asked for the variable after the record's
 * initialOid. An answer yields one result item carrying the full SNMP settings, while an empty
 * answer or any exception yields null instead of throwing. The proxy lives in a field between the
 * check and disconnect, and each check replaces it.
 */
package com.renretec.linkserver.plugin.device.snmp.discovery;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.linkserver.plugin.MultiSettingsDiscoverableService;
import com.renretec.linkserver.plugin.device.snmp.SnmpData;
import com.renretec.linkserver.plugin.device.snmp.SnmpDeviceProxy;
import com.renretec.linkserver.plugin.device.snmp.SnmpServiceDefinition;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class SnmpDiscoverableService extends MultiSettingsDiscoverableService
{
  private SnmpDeviceProxy proxy;
  
  public SnmpDiscoverableService(DataTable connectionProperties)
  {    
    super(connectionProperties);
  }

  @Override
  public List<DiscoveryResultItem> checkAndReturnConnectionPropertiesIfSuccessfulOrNullOtherwise(DiscoverableServiceDefinition aDiscoverableServiceDefinition, String address, long discoveryTimeout, int triesCount, DataRecord connectionProperties)
  {
    try
    {
      proxy = new SnmpDeviceProxy(address, discoveryTimeout, triesCount, connectionProperties, false);
      String initialOid = connectionProperties.getString("initialOid");
      
      // A null answer to the next-variable request from initialOid means these settings reach no
      // usable agent, so the candidate is rejected.
      if(proxy.getNextVariable(initialOid, new SnmpData()) == null)
      {
        return null;
      }

      return createDiscoveryResultItems(aDiscoverableServiceDefinition, connectionProperties);
    }
    catch (Exception ex)
    {
      // Any exception is logged at debug level and reported as null, the same as a missing answer.
      Logger.getLogger("ag.device.snmp").debug("Error while connecting to SNMP at '" + address + "' with '" + connectionProperties + "'", ex);
      return null;
    }
    finally
    {
      // Runs on every path, including the early null return, so the connection is closed after
      // each probe.
      disconnect(address, connectionProperties);
    }
  }

  private List<DiscoveryResultItem> createDiscoveryResultItems(DiscoverableServiceDefinition aDiscoverableServiceDefinition, DataRecord connectionProperties)
  {
    // Works on a clone, so the static settings format is not the one whose enabled field is marked
    // hidden.
    TableFormat fullFormat = SnmpServiceDefinition.VFT_SNMP_SETTINGS.clone();
    fullFormat.getField("enabled").setHidden(true);
    DataRecord fullConnectionProperties = new DataRecord(fullFormat);
    // Copies each field of the probed record by name into the fuller record; fields the probe
    // lacks keep whatever the new record holds.
    for (FieldFormat each : connectionProperties.getFormat().getFields())
    {
      String fieldName = each.getName();
      fullConnectionProperties.setValue(fieldName, connectionProperties.getValue(fieldName));
    }
    // Retries is set to 3 in the result, whatever triesCount was used for the probe.
    fullConnectionProperties.setValue("retries", 3);
    return Collections.singletonList(new DiscoveryResultItem(aDiscoverableServiceDefinition, fullConnectionProperties));
  }

  public void disconnect(String address, DataRecord connectionProperties)
  {
    try
    {
      if (proxy != null)
      {
        proxy.closeConnection();
      }
    }
    catch (IOException ex)
    {
      Logger.getLogger("ag.device.snmp").debug("Error while disconnecting SNMP  at '" + address + "' with '" + connectionProperties + "'", ex);
    }
  }
}
