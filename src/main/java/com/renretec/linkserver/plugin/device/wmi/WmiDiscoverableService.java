/*
 * Probes one address during discovery, using domain, username, password and namespace from a
 * single settings record. When a connection succeeds, it reports that record as a discovered
 * service: the record is widened to the full connection-properties format and enabled is set to
 * true. The proxy built for each attempt is used only to test connect.
 */
package com.renretec.linkserver.plugin.device.wmi;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.linkserver.plugin.MultiSettingsDiscoverableService;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiProxy;

import java.util.Collections;
import java.util.List;

public class WmiDiscoverableService extends MultiSettingsDiscoverableService
{
  public WmiDiscoverableService(DataTable aConnectionProperties)
  {
    super(aConnectionProperties);
  }

  @Override
  public List<DiscoveryResultItem> checkAndReturnConnectionPropertiesIfSuccessfulOrNullOtherwise(
      DiscoverableServiceDefinition aDiscoverableServiceDefinition, String aAddress, long aDiscoveryTimeout, int retriesCount,
      DataRecord aConnectionProperties)
  {
    String domain = aConnectionProperties.getString(WmiServiceDefinition.VF_CONNECTION_PROPERTIES_DOMAIN);
    String username = aConnectionProperties.getString(WmiServiceDefinition.VF_CONNECTION_PROPERTIES_USERNAME);
    String password = aConnectionProperties.getString(WmiServiceDefinition.VF_CONNECTION_PROPERTIES_PASSWORD);
    String namespace = aConnectionProperties.getString(WmiServiceDefinition.VF_CONNECTION_PROPERTIES_NAMESPACE);

    // Tries up to retriesCount times, building a new proxy each time. A WmiException moves on to
    // the next try, and the first successful connect returns at once. With retriesCount 2 and two
    // failures, the result is null; with zero, no attempt is made and null comes back. The long
    // timeout is narrowed to int for the proxy.
    for (int i = 0; i < retriesCount; ++i)
    {
      WmiProxy proxy = new WmiProxy(aAddress, domain, username, password, namespace, (int) aDiscoveryTimeout);

      try
      {
        proxy.connect();
      }
      catch (WmiException ex)
      {
        continue;
      }

      return Collections.singletonList(createDiscoveryResultItem(aDiscoverableServiceDefinition, aConnectionProperties));
    }

    return null;
  }

  public DiscoveryResultItem createDiscoveryResultItem(DiscoverableServiceDefinition aDiscoverableServiceDefinition,
    DataRecord aConnectionProperties)
  {
    // Copies each field of the discovery record into a record of the full format by name. Fields
    // the discovery format lacks, such as assetView and timeout, keep whatever a new record of
    // that format holds. Enabled is then forced to true, overriding any copied value.
    DataRecord fullConnectionProperties = new DataRecord(WmiServiceDefinition.VFT_CONNECTION_PROPERTIES);

    for (FieldFormat each : aConnectionProperties.getFormat().getFields())
    {
      String fieldName = each.getName();

      fullConnectionProperties.setValue(fieldName, aConnectionProperties.getValue(fieldName));
    }

    fullConnectionProperties.setValue(WmiServiceDefinition.VF_CONNECTION_PROPERTIES_ENABLED, true);

    return new DiscoveryResultItem(aDiscoverableServiceDefinition, fullConnectionProperties);
  }
}
