/*
 * Base for the per-machine statistics views: each subclass names its table variable and id column,
 * and this class keeps the owner machine, the context and the caller controller used to read them.
 */
package com.renretec.linkserver.plugin.context.netmanagement.vmware;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;

public abstract class VirtualMachineInformation
{
  protected Context context;
  protected CallerController callerController;
  protected VirtualMachine owner;

  public VirtualMachineInformation(VirtualMachine aVirtualMachine, Context aDeviceContext, CallerController aCallerController)
  {
    setOwner(aVirtualMachine);
    context = aDeviceContext;
    callerController = aCallerController;
  }

  public abstract DataTable getDataTable() throws ContextException;

  public abstract String getIdFieldName();

  public VirtualMachine getOwner()
  {
    return owner;
  }

  public Integer getRecordIndex() throws ContextException
  {
    // Finds the owner's row position by matching the subclass's id column to the owner's id,
    // reading the table again each time.
    return getDataTable().findIndex(getIdFieldName(), owner.getId());
  }

  protected void setOwner(VirtualMachine aVirtualMachine)
  {
    owner = aVirtualMachine;
  }
}
