package com.renretec.linkserver.plugin.context.discovery;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;

/**
 * Keeps discovered service data as a record and tells if the service was
 * discovered/alive.
 */
public interface ServiceDiscoveryResult {
  
  public DataRecord getRecord();
  
  /**
   * The flag mirrors the option that keeps devices which failed ping.
   */
  public void addToTableOnCondition(DataTable table, boolean discoverPingFailedDevices);
  
  public boolean isDiscovered();
}
