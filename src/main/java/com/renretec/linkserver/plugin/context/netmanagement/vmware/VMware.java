/*
 * Reads virtual machines from a device context's vmTable variable and turns each row into a
 * VirtualMachine, which callers use to fill selection lists or a new table in VirtualMachine's
 * format. Static helpers take the context as an argument, while instance methods read through the
 * stored context using the server caller controller.
 */
package com.renretec.linkserver.plugin.context.netmanagement.vmware;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.device.DefaultDeviceContext;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class VMware
{
  public static final String VM_VMID = "vmVMID";
  public static final String VM_DISPLAYNAME = "vmDisplayName";
  public static final String VM_STATE = "vmState";

  /**
   * Copies the vmVMID and vmDisplayName columns into a new record in VirtualMachine's format, with
   * enabled fixed to true, so a row with id 3 and name web becomes 3, web, true.
   */
  public static VirtualMachine buildVirtualMachine(DataRecord aDataRecord)
  {
    return new VirtualMachine(aDataRecord.getInt(VM_VMID), aDataRecord.getString(VM_DISPLAYNAME), true);
  }

  public static void createVariablesAndListeners(DefaultDeviceContext aDeviceContext)
  {
    VMCpuUpdateListener.createAndAddTo(aDeviceContext);
    VMHBAUpdateListener.createAndAddTo(aDeviceContext);
  }

  /**
   * Tests only for the vmTable definition, not its value, so it returns true even when the table
   * has no rows.
   */
  public static boolean exists(Context aDeviceContext, CallerController<ServerCallerData> callerController)
  {
    if (aDeviceContext.getVariableDefinition("vmTable", callerController) != null)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Reads the table with the server's caller controller, not a caller's, and matches rows on the
   * vmVMID column.
   */
  public static VirtualMachine getVM(int id, BaseServerContext aDeviceContext) throws ContextException
  {
    DataTable vmTable = aDeviceContext.getVariable("vmTable", Server.getCallerController());
    return buildVirtualMachine(vmTable.select(VMware.VM_VMID, id));
  }

  private final DeviceContext context;

  public VMware(DeviceContext aDeviceContext)
  {
    context = aDeviceContext;
  }

  public void addVirtualMachinesAsSelectionValuesTo(FieldFormat aFieldFormat)
  {
    for (Map.Entry<Integer, String> each : getVirtualMachineNamesAsSelectionValues().entrySet())
    {
      aFieldFormat.addSelectionValue(each.getKey(), each.getValue());
    }
  }

  public DataTable fillVmTable(DataTable vmDataTable)
  {
    for (VirtualMachine each : getVirtualMachines())
    {
      vmDataTable.addRecord(each.getRecord());
    }
    return vmDataTable;
  }

  public Map<Integer, String> getVirtualMachineNamesAsSelectionValues()
  {
    // A LinkedHashMap keeps the table's row order; a repeated id keeps its first position but
    // takes the later name.
    Map<Integer, String> map = new LinkedHashMap<Integer, String>();
    for (VirtualMachine each : getVirtualMachines())
    {
      map.put(each.getId(), each.getName());
    }

    return map;
  }

  public List<VirtualMachine> getVirtualMachines()
  {
    List<VirtualMachine> list = new LinkedList<VirtualMachine>();
    DataTable vmTable = getVmTable();
    // getVmTable has already logged the read failure, so an unreadable table gives an empty list,
    // not an exception.
    if (vmTable == null) return list;
    for (DataRecord each : vmTable.getRecords())
    {
      list.add(buildVirtualMachine(each));
    }
    return list;
  }

  public VirtualMachine getVM(int id)
  {
    DataTable vmTable = getVmTable();
    if (vmTable == null) return null;
    return buildVirtualMachine(vmTable.select(VMware.VM_VMID, id));
  }

  /**
   * Logs to the ag.netmanagement logger and returns null on ContextException, so instance callers
   * must check for null.
   */
  private DataTable getVmTable()
  {
    try
    {
      return context.getVariable("vmTable", Server.getCallerController());
    }
    catch (ContextException ex)
    {
      Logger.getLogger("ag.netmanagement").error(new StringBuilder().append("Unable to get vmTable variable in ").append(context).toString(), ex);
    }

    return null;
  }

  public DataTable getVMTable() throws ContextException
  {
    // Builds a new table on each call, whose rows come from getRecord and so carry only id, name
    // and enabled.
    DataTable vmDataTable = new DataTable(VirtualMachine.getTableFormat(), true);
    return fillVmTable(vmDataTable);
  }
}
