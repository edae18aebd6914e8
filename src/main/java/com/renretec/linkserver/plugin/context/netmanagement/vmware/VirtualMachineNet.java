/*
 * Points the shared statistics logic at the vmwNetTable variable, matching rows on netVMID, and
 * names the packet and kilobyte transmit and receive columns for callers that read the row found.
 */
package com.renretec.linkserver.plugin.context.netmanagement.vmware;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;

public class VirtualMachineNet extends VirtualMachineInformation
{
  public static final String VF_NET_VMID = "netVMID";

  public static final String VF_PACKETS_TX = "pktsTx";
  public static final String VF_PACKETS_RX = "pktsRx";
  public static final String VF_KB_TX = "kbTx";
  public static final String VF_KB_RX = "kbRx";

  public VirtualMachineNet(VirtualMachine virtualMachine, DeviceContext context, CallerController callerController)
  {
    super(virtualMachine, context, callerController);
  }

  @Override
  public DataTable getDataTable() throws ContextException
  {
    return context.getVariable("vmwNetTable", callerController);
  }

  @Override
  public String getIdFieldName()
  {
    // getRecordIndex in the base class uses this column to find the owner's row, so it must match
    // the column name in vmwNetTable.
    return VF_NET_VMID;
  }
}
