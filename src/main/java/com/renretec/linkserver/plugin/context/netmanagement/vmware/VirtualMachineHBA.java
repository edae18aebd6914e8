/*
 * Reads a virtual machine's HBA read and write counters from the vmwHBATable variable, matching
 * rows on hbaVMID against the owning machine's id.
 */
package com.renretec.linkserver.plugin.context.netmanagement.vmware;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;

public class VirtualMachineHBA extends VirtualMachineInformation
{
  public static final String VF_DISK_VMID = "hbaVMID";
  public static final String VF_WRITES_NUMBER = "numWrites";
  public static final String VF_READS_NUMBER = "numReads";
  public static final String VF_KB_WRITTEN = "kbWritten";
  public static final String VF_KB_READ = "kbRead";

  public VirtualMachineHBA(VirtualMachine aVirtualMachine, Context aContext, CallerController aCallerController)
  {
    super(aVirtualMachine, aContext, aCallerController);
  }

  @Override
  public DataTable getDataTable() throws ContextException
  {
    return (context.getVariable(getTableName(), callerController));
  }

  @Override
  public String getIdFieldName()
  {
    return VF_DISK_VMID;
  }

  public Integer getReadKB() throws ContextException
  {
    // Both kilobyte getters share this lookup and each reads the table again; null means the
    // machine has no row, so callers must handle a missing value.
    DataRecord record = getRecord();
    if (record == null) return null;
    return record.getInt(VF_KB_READ);
  }

  /**
   * Selects by getIdFieldName rather than the constant, so a subclass that overrides it changes
   * which column is matched.
   */
  private DataRecord getRecord() throws ContextException
  {
    return getDataTable().select(getIdFieldName(), owner.getId());
  }

  /**
   * Public so that callers can name the same variable that getDataTable reads.
   */
  public String getTableName()
  {
    return "vmwHBATable";
  }

  public Integer getWrittenKB() throws ContextException
  {
    DataRecord record = getRecord();
    if (record == null) return null;
    return record.getInt(VF_KB_WRITTEN);
  }

}
