/*
 * Runs a discovery check against an address once per record of the connection properties table and
 * stops at the first record for which the subclass's probe returns a non-null list. Subclasses
 * supply that per-record probe. The two close helpers let them release sockets and other
 * closeables, logging a warning instead of throwing when closing fails.
 */
package com.renretec.linkserver.plugin;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;

import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class MultiSettingsDiscoverableService extends AbstractDiscoverableService {

  /**
   * Log category that both close helpers use for their warnings.
   */
  protected static final String LOG = "ag.device.discovery";

  public MultiSettingsDiscoverableService(DataTable connectionProperties) {
    super(connectionProperties);
  }


  @Override
  public List<DiscoveryResultItem> check(DiscoverableServiceDefinition discoverableServiceDefinition, String address,
                                         long timeout, int triesCount) {
    // Records are tried in table order, so the first success wins; with three records where only
    // the second succeeds, the third is never probed.
    for (DataRecord connectionProperties : getConnectionProperties().getRecords()) {
       List<DiscoveryResultItem> result = checkAndReturnConnectionPropertiesIfSuccessfulOrNullOtherwise(
              discoverableServiceDefinition, address, timeout, triesCount, connectionProperties);
      if (result != null) {
        return result;
      }

    }
    // Null rather than an empty list is returned when no record succeeds, including when the table
    // has no records.
    return null;
  }


  /**
   * Returning null means failure and makes check move on to the next record; any non-null list,
   * even an empty one, ends the loop and is returned as is.
   */
  public abstract List<DiscoveryResultItem> checkAndReturnConnectionPropertiesIfSuccessfulOrNullOtherwise(DiscoverableServiceDefinition discoverableServiceDefinition, String address, long timeout, int triesCount,DataRecord connectionProperties);

  /**
   * Close socket if it is opened
   * 
   * @param socket Socket to disconnect
   */
  public void disconnectSocket(Socket socket, String address, int port, String serviceString) {

    if (socket != null) {
      try {
        socket.close();
      } catch (IOException ex) {
        Logger.getLogger(LOG).warn(serviceString + " failed to close socket at " + address + " : " + port, ex);
      }
    }
  }

  /**
   * Unlike disconnectSocket, this catches any Exception, including runtime ones, and the warning
   * names the closeable through its toString.
   */
  protected void disconnectCloseable(Closeable closeable, String address, int port, String serviceString) {
    try {
      if (closeable != null) {
        closeable.close();
      }
    } catch (Exception ex) {
      Logger.getLogger(LOG).warn(serviceString + " is unable to close " + closeable + "  at " + address + " : " + port, ex);
    }
  }



}
