/*
 * Reads a start address and a mask from a record's startAddress and mask fields. It lists that
 * network's addresses, leaving out the network and broadcast addresses.
 */
package com.renretec.linkserver.plugin.context.discovery.hostaddress;

import com.renretec.aggregate.common.datatable.DataRecord;

import java.util.List;

public class MaskHostAddresses extends HostAddresses
{
  public MaskHostAddresses(DataRecord aDataRecord)
  {
    startAddress = new HostAddress(aDataRecord.getString("startAddress"));
    mask = new Mask(aDataRecord.getString("mask"));
  }
  
  @Override
  public List<HostAddress> addressesCollection()
  {
    return startAddress.allAddressesInNetworkBy(mask);
  }

  private HostAddress startAddress;

  private Mask mask;
}
