/*
 * Wraps one data record holding a virtual machine's id, name and enabled flag, and hands out
 * per-machine views of CPU, HBA, memory and network statistics. The record is either passed in or
 * built from values in the table format defined here, and the getters read straight from it, so
 * changes to the record show through. Each statistics view is created anew on every call and binds
 * this machine to the given context and caller controller.
 */
package com.renretec.linkserver.plugin.context.netmanagement.vmware;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;

public class VirtualMachine
{
  /**
   * Builds a new format on each call; the id column is hidden and the name is read-only, leaving
   * only enabled editable when the table is shown.
   */
  public static TableFormat getTableFormat()
  {
    TableFormat rf = new TableFormat();
    rf.addField(FieldFormat.create(FIELD_ID, 'I', Lres.get().getString("vmID")).setHidden(true));
    rf.addField(FieldFormat.create(FIELD_NAME, 'S', Lres.get().getString("vmName")).setReadonly(true));
    rf.addField(FieldFormat.create(FIELD_ENABLED, 'B', Cres.get().getString("enabled")));
    return rf;
  }

  /**
   * Uses a newly built format, so the field constants below must match the names used in
   * getTableFormat.
   */
  private static DataRecord createRecord(Integer id, String name, boolean enabled)
  {
    DataRecord rec = new DataRecord(getTableFormat());
    rec.setValue(FIELD_ID, id);
    rec.setValue(FIELD_NAME, name);
    rec.setValue(FIELD_ENABLED, enabled);
    return rec;
  }

  private DataRecord dataRecord;

  public VirtualMachine(DataRecord aDataRecord)
  {
    dataRecord = aDataRecord;
  }

  public VirtualMachine(Integer id, String name, boolean enabled)
  {
    this(createRecord(id, name, enabled));
  }

  public VirtualMachineCPU getCPU(DeviceContext aDeviceContext, CallerController aCallerController)
  {
    return new VirtualMachineCPU(this, aDeviceContext, aCallerController);
  }

  public VirtualMachineHBA getHBA(DeviceContext aDeviceContext, CallerController aCallerController)
  {
    return new VirtualMachineHBA(this, aDeviceContext, aCallerController);
  }

  public Integer getId()
  {
    return dataRecord.getInt(FIELD_ID);
  }

  public VirtualMachineMemory getMemory(DeviceContext aDeviceContext, CallerController aCallerController)
  {
    return new VirtualMachineMemory(this, aDeviceContext, aCallerController);
  }

  public String getName()
  {
    return dataRecord.getString(FIELD_NAME);
  }

  public VirtualMachineNet getNet(DeviceContext aDeviceContext, CallerController aCallerController)
  {
    return new VirtualMachineNet(this, aDeviceContext, aCallerController);
  }

  public DataRecord getRecord()
  {
    return dataRecord;
  }

  public boolean isEnabled()
  {
    return dataRecord.getBoolean(FIELD_ENABLED);
  }

  protected static final String FIELD_NAME = "vmName";
  protected static final String FIELD_ENABLED = "enabled";
  protected static final String FIELD_ID = "vmID";
}
