/*
 * Probes a host during discovery with one ping and reports it as found when the ping succeeds.
 * Options are a table whose first record supplies the packetDataSize used for the ping, and that
 * same record becomes the connection properties of the found item. The no-argument constructor
 * takes its options from PingHelper's short ping-settings format. PingServiceDefinition builds
 * instances from its discovery connection options and supplies the timeout and retry defaults
 * declared here.
 */
package com.renretec.linkserver.plugin.device.ip.ping;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.discovery.DiscoverableService;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;
import com.renretec.linkserver.plugin.device.ip.Lres;
import com.renretec.linkserver.util.ping.PingHelper;
import com.renretec.linkserver.util.ping.PingRequestResult;

import java.util.Collections;
import java.util.List;

public class PingDiscoverableService implements DiscoverableService
{
  /**
   * Default for the packetDataSize field in the format built by getPingOptionsFormat.
   */
  static final int DEFAULT_DATASIZE = 64;
  /**
   * Handed, together with DEFAULT_RETRIES, to the discoverable definition that
   * PingServiceDefinition builds.
   */
  static final int DEFAULT_TIMEOUT = 500;
  public static final int DEFAULT_RETRIES = 2;

  private final DataTable options;



  public static final String FN_PING_DATASIZE = "packetDataSize";


  public PingDiscoverableService(DataTable optionsDataTable)
  {
    options = optionsDataTable;
  }

  public PingDiscoverableService()
  {
    this(defaultDataTable());
  }

  /**
   * The triesCount argument is not read: one ping is sent with the caller's timeout and a fresh
   * process id. On success the result is a one-item list carrying the options record. On a failed
   * ping, or when pingHost throws DeviceException, the result is null rather than an empty list.
   */
  public List<DiscoveryResultItem> check(DiscoverableServiceDefinition aDiscoverableServiceDefinition, String hostAddress, long timeout, int triesCount)
  {
    IpHostDeviceDriver.LOGGER.debug("Checking ping @ " + hostAddress);

    // The first record supplies both the packet size and the properties attached to a found item.
    DataRecord connectionProperties = options.rec();

    try
    {
      PingRequestResult request = PingHelper.pingHost(hostAddress, timeout, PingHelper.getNewProcessID(), dataSize(connectionProperties));
      Exception exception = request.getException();
      // An exception recorded in the result is only logged at debug level; isSuccess alone decides
      // the outcome.
      if (exception != null)
      {
        IpHostDeviceDriver.LOGGER.debug("Exception while pinging " + hostAddress + ": " + exception, exception);
      }

      return request.isSuccess() ? Collections.singletonList(new DiscoveryResultItem(aDiscoverableServiceDefinition, connectionProperties)) : null;
    }
    catch (DeviceException ex)
    {
      IpHostDeviceDriver.LOGGER.error(ex.getMessage(), ex);
      return null;
    }
  }


  private int dataSize(DataRecord connectionProperties)
  {
    return connectionProperties.getInt(FN_PING_DATASIZE);
  }

  static TableFormat getPingOptionsFormat()
  {
    TableFormat optionsFormat = new TableFormat(1, 1);
    optionsFormat.addField(FieldFormat.create(FN_PING_DATASIZE, 'I', Lres.get().getString("pingDataSize"), DEFAULT_DATASIZE));
    return optionsFormat;
  }

  static DataTable defaultDataTable()
  {
    // Built from PingHelper's short settings format rather than from getPingOptionsFormat, so that
    // format must contain packetDataSize for dataSize to read it.
    return new DataTable(PingHelper.VFT_PING_SETTINGS_SHORT, true);
  }

  public static DiscoverableServiceDefinition createDefinition()
  {
    // The definition is created with a null discovery provider.
    return new PingServiceDefinition().createDiscoverableServiceDefinition(null);
  }
}
