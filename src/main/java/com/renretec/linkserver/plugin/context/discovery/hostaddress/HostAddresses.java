/*
 * Produces host addresses from a discovery data record and writes them as rows to an address
 * table. createOn picks the range-based subclass when the record's rangeType equals
 * RangesStage.VAL_RANGE, and the mask-based one otherwise. addAllTo adds one record per address,
 * holding its dotted text.
 */
package com.renretec.linkserver.plugin.context.discovery.hostaddress;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.plugin.context.discovery.DiscoveryAction;
import com.renretec.linkserver.plugin.context.discovery.misc.RangeHostAddresses;
import com.renretec.linkserver.plugin.context.discovery.stages.concrete.RangesStage;

import java.util.List;

public abstract class HostAddresses
{
  
  public static HostAddresses createOn(DataRecord aDataRecord)
  {
    boolean isRangeTypeRange = aDataRecord.getInt("rangeType").equals(RangesStage.VAL_RANGE);
    return isRangeTypeRange ? new RangeHostAddresses(aDataRecord) : new MaskHostAddresses(aDataRecord);
  }  

  public abstract List<HostAddress> addressesCollection();

  public void addAllTo(DataTable addressesTable)
  {
    for (HostAddress each : addressesCollection())
    {
      addressesTable.addRecord(new DataRecord(DiscoveryAction.addressTableFormat()).addString(each.toString()));
    }
  }
}
