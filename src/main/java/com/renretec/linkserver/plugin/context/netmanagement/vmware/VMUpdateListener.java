/*
 * Base class for listeners that rebuild a per-virtual-machine statistics table on a device
 * context. Subclasses supply the table format and updateData. createVariableAndRegisterListener
 * declares the table as a variable on the context and subscribes the listener to the context's
 * updated event. handleUpdate then ignores the event contents and calls updateData with the server
 * caller controller and the current time.
 */
package com.renretec.linkserver.plugin.context.netmanagement.vmware;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.ServerVariableUpdateListener;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;

import java.util.Date;

public abstract class VMUpdateListener extends ServerVariableUpdateListener
{
  public static final String VF_VM_ID = "vmID";
  public static final String VF_CURRENT_TIMESTAMP = "vmCurrentTimestamp";
  public static final String VF_PREVIOUS_TIMESTAMP = "vmPreviousTimestamp";
  
  protected DefaultDeviceContext context;

  /**
   * Subclasses call this first in their static blocks, so every format has the VM id and both
   * timestamps that the row lookup and previous-value copying rely on.
   */
  public static void addCommonFieldsTo(TableFormat tableFormat)
  {
    tableFormat.addField(FieldFormat.create(VF_VM_ID, 'I', Lres.get().getString("vmID")));
    tableFormat.addField(FieldFormat.create(VF_CURRENT_TIMESTAMP, 'D', Lres.get().getString("vmCurrentTimestamp")));
    tableFormat.addField(FieldFormat.create(VF_PREVIOUS_TIMESTAMP, 'D', Lres.get().getString("vmPreviousTimestamp")));
  }

  protected static void createVariableAndRegisterListener(DefaultDeviceContext aDeviceContext, VMUpdateListener aListener, String nameString, TableFormat tableFormat, String descriptionString)
  {
    VariableDefinition vd = new VariableDefinition(nameString, tableFormat, true, false, descriptionString);
    aDeviceContext.addVariableDefinition(vd);
    aDeviceContext.addEventListener("updated", aListener);
  }
  
  public VMUpdateListener(DefaultDeviceContext aDeviceContext, String variableNameString)
  {
    // The name given to the base listener ('cpuTable' or 'vmwHBATable' in the subclasses) is
    // separate from the variable each subclass writes.
    super(variableNameString);
    this.context = aDeviceContext;
  }

  public void handleUpdate(Event event, DataTable variableValue) throws EventHandlingException
  {
    CallerController aCallerController = Server.getCallerController();
    // One timestamp is taken per refresh and stored in every row, so all rows of a table share the
    // same sampling time.
    updateData(aCallerController, new Date());
  }
  
  public abstract void updateData(CallerController aCallerController, Date currentTimestamp) throws EventHandlingException;
}
