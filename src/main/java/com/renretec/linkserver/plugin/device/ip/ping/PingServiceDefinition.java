/*
 * Describes the ping service type for IP devices. It supplies the identifiers, the pingSettings
 * variable with its format, permissions and upgrade converter, a default synchronization period
 * for the ping result variable, and factories for the live PingService and its discovery
 * counterpart. Discovery uses a separate pingDiscoverySettings table in PingHelper's short
 * settings format. Its values become the connection options handed to each
 * PingDiscoverableService. The names "ping" and "pingSettings" must match the ones PingService
 * looks up.
 */
package com.renretec.linkserver.plugin.device.ip.ping;

import com.renretec.aggregate.common.context.CompatibilityConverter;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.discovery.DiscoverableService;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.device.service.AbstractServiceDefinition;
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.plugin.device.ip.DiscoverableIpServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.Lres;
import com.renretec.linkserver.util.ping.Ping;
import com.renretec.linkserver.util.ping.PingHelper;

import java.util.Collections;
import java.util.Map;

/**
 * IP service monitored by PING protocol.
 */
public class PingServiceDefinition extends AbstractServiceDefinition
{

  public static final String SERVICE_ID = "ping";
  /**
   * Localized once, when the class is initialized.
   */
  public static final String SERVICE_DESCRIPTION = Lres.get().getString("ping");
  public static final String V_PING_SETTINGS = "pingSettings";

  public PingServiceDefinition()
  {
    super(SERVICE_ID, SERVICE_DESCRIPTION);
  }

  @Override
  public VariableDefinition createSettingsVariableDefinition()
  {
    VariableDefinition vd =  new VariableDefinition(V_PING_SETTINGS, Ping.VFT_PING_SETTINGS, true, true, Lres.get().getString("pingSettings"), getSettingsVariableGroup());
    vd.setHelpId("ls_drivers_ip_host_ping_settings");
    // Writing the settings needs manager permissions, the same as calling the ping function.
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());

    // Upgrades stored values in which the window size was held in requestCount, moving it into
    // storageSize of the new value.
    vd.addCompatibilityConverter(new CompatibilityConverter()
        {

      @Override
      public DataTable convert(DataTable oldValue, DataTable newValue)
      {

        //Check is this value of the old format?
        if (!oldValue.getFormat().hasField("requestCount"))
        {
          return newValue;
        }

        //If so - move all data to the new field
        for (int i = 0; i < Math.min(oldValue.getRecordCount(), newValue.getRecordCount()); i++)
        {
          // Copies run up to the shorter table only: with 3 old records and 1 new record, only
          // record 0 is copied, and other fields of newValue keep what they came with.
          Integer pingStorageSize = oldValue.getRecord(i).getInt("requestCount");
          newValue.getRecord(i).setValue("storageSize", pingStorageSize);
        }

        return newValue;
      }
    }
        );

    return vd;
  }

  @Override
  public Map<String, SettingSynchronizationOptions> getDefaultSynchronizationOptions()
  {
    // The key must equal the result variable name "ping"; the period is 60 * 1000L = 60000, with
    // null and 0 passed for the other two options.
    return Collections.singletonMap("ping", new SettingSynchronizationOptions(null, 60 * 1000L, 0));
  }

  @Override
  public String getSettingsVariableName()
  {
    return V_PING_SETTINGS;
  }

  public String getResultVariableName()
  {
    return "ping";
  }

  @Override
  public Service createService(DeviceContext deviceContext)
  {
    return new PingService(deviceContext, this);
  }


  @Override
  public DiscoverableServiceDefinition createDiscoverableServiceDefinition(DiscoveryProvider discoveryProvider)
  {
    // Timeout and retry defaults come from PingDiscoverableService (500 and 2), and the settings
    // table is fetched or created for the given provider.
    return new DiscoverableIpServiceDefinition(discoveryProvider, SERVICE_ID, SERVICE_DESCRIPTION, getOrCreateDefaultDiscoverySettingsTable(discoveryProvider), PingDiscoverableService.DEFAULT_TIMEOUT, PingDiscoverableService.DEFAULT_RETRIES)
          {
            public DiscoverableService createServiceInstance()
            {
              // Each instance receives this definition's current connection options, from which
              // check reads packetDataSize.
              return new PingDiscoverableService(getConnectionOptions());
            }
          };
  }

  public DataTable createDefaultDiscoverySettingsTable()
  {
    // The same table that the no-argument PingDiscoverableService constructor uses.
    return PingDiscoverableService.defaultDataTable();
  }

  public String getDefaultDiscoverySettingsVariableDescription()
  {
    return Lres.get().getString("pingSettings");
  }

  public TableFormat getDefaultDiscoverySettingsVariableFormat()
  {
    // Must contain packetDataSize, which PingDiscoverableService reads from the discovery
    // settings.
    return PingHelper.VFT_PING_SETTINGS_SHORT;
  }

  public String getDefaultDiscoverySettingsVariableName()
  {
    // Kept distinct from pingSettings so that discovery options do not overwrite per-device
    // settings.
    return "pingDiscoverySettings";
  }
}
