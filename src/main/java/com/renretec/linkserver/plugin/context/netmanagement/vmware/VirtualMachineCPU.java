/*
 * Reads a virtual machine's CPU utilisation from the context's cpuTable variable, finding its row
 * where cpuVMID equals the machine's id.
 */
package com.renretec.linkserver.plugin.context.netmanagement.vmware;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;

public class VirtualMachineCPU extends VirtualMachineInformation
{
  public static final String VF_CPU_VMID = "cpuVMID";
  public static final String VF_CPU_UTIL = "cpuUtil";

  public VirtualMachineCPU(VirtualMachine virtualMachine, DeviceContext context, CallerController callerController)
  {
    super(virtualMachine, context, callerController);
  }

  public Integer getCPUUtilization() throws ContextException
  {
    // The table is fetched again on each call; a missing row gives null, while a failure to read
    // the table throws ContextException.
    DataRecord record = getDataTable().select(getIdFieldName(), owner.getId());
    if (record == null) return null;
    return record.getInt(VF_CPU_UTIL);
  }

  @Override
  public DataTable getDataTable() throws ContextException
  {
    return context.getVariable("cpuTable", callerController);
  }

  @Override
  public String getIdFieldName()
  {
    return VF_CPU_VMID;
  }

}
