/*
 * Checks whether an FTP server answers at an address by opening a control connection, using the
 * port and timeout from the stored connection properties. A completed connect yields a one-item
 * discovery result that carries the service definition and those properties. Any exception is
 * logged and yields null. Either way, the connection is closed in the finally block.
 */
package com.renretec.linkserver.plugin.device.ip.ftp;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.linkserver.plugin.AbstractDiscoverableService;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;

import java.util.Collections;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;

public class FtpDiscoverableService extends AbstractDiscoverableService
{
  /**
   * Set anew by each check call and read by disconnect.
   */
  private FTPClient client;
  public FtpDiscoverableService(DataTable connectionProperties)
  {
    super(connectionProperties);
  }
  
  @Override
  public List<DiscoveryResultItem> check(DiscoverableServiceDefinition aDiscoverableServiceDefinition, String addressString, long discoveryTimeout, int triesCount) 
  {
    DataRecord connectionProperties = getConnectionProperties().rec();
    int port = connectionProperties.getInt("port");
    // A positive discovery timeout wins; 0 or less falls back to the stored value. For example,
    // discoveryTimeout 0 with a stored 5000 gives 5000.
    long timeout = discoveryTimeout <= 0 ? connectionProperties.getLong("timeout") : discoveryTimeout;
    try 
    {
      client = new FTPClient();
      client.setConnectTimeout((int) timeout);
      client.setDataTimeout((int) timeout);
      IpHostDeviceDriver.LOGGER.debug("Connecting over FTP to " + addressString + ":" + port);
      client.connect(addressString, port);
      IpHostDeviceDriver.LOGGER.debug("Connected over FTP to " + addressString + ":" + port);
      return Collections.singletonList(new DiscoveryResultItem(aDiscoverableServiceDefinition, connectionProperties));
    } 
    catch (Exception ex) 
    {
      IpHostDeviceDriver.LOGGER.debug("Unable to establish FTP connection to " + addressString + ":" + port, ex);
      return null;
    }
    finally
    {
      // Runs after either return, so the probe connection is closed whether or not it succeeded.
      disconnect();
    }
  }
  
  public void disconnect()
  {
    try
    {
      client.disconnect();
    }
    catch(Exception ex)
    {
      // Close failures are only logged, so check still returns the value it already chose.
      IpHostDeviceDriver.LOGGER.error("Unable to close FTP connection to " + client.getRemoteAddress() + ":" + client.getRemotePort(), ex);
    }
  }
  
}
