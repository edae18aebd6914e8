/*
 * Points the shared statistics logic at the memTable variable, matching rows on memVMID, and
 * exposes the memUtil and memConfigured column names for callers that read the row.
 */
package com.renretec.linkserver.plugin.context.netmanagement.vmware;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;

public class VirtualMachineMemory extends VirtualMachineInformation
{

  public static final String VF_MEM_UTIL = "memUtil";
  public static final String VF_MEM_CONFIGURED = "memConfigured";
  public static final String VF_MEM_VMID = "memVMID";

  public VirtualMachineMemory(VirtualMachine virtualMachine, DeviceContext deviceContext, CallerController callerController)
  {
    super(virtualMachine, deviceContext, callerController);
  }

  @Override
  public DataTable getDataTable() throws ContextException
  {
    // Each call reads the variable again through the caller controller given at construction.
    return context.getVariable("memTable", callerController);
  }

  @Override
  public String getIdFieldName()
  {
    return VF_MEM_VMID;
  }
}
