/*
 * Keeps a per-virtual-machine CPU table variable, vmCPU, on a device context and rebuilds it each
 * time updateData runs. A refresh reads the previous table and builds a fresh one with one row per
 * virtual machine, holding the current CPU time reading and timestamp. When that machine also had
 * a row last time, the refresh copies the old reading and timestamp and derives a utilization
 * percentage from the difference. createAndAddTo must be called first to define the variable and
 * register the listener.
 */
package com.renretec.linkserver.plugin.context.netmanagement.vmware;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;

import java.util.Date;

import org.apache.log4j.Logger;

public class VMCpuUpdateListener extends VMUpdateListener
{
  public static final String VM_CPU = "vmCPU";
  public static final String VF_CURRENT_UTIL_TIME = "vmCurrentCPUUtilTime";
  public static final String VF_PREVIOUS_UTIL_TIME = "vmPreviousCPUUtilTime";
  public static final String VF_TIME_UTIL_PERCENTS = "vmCPUUtilPercents";
  /**
   * Row layout used by every refresh. The static block fills it once with the common id and
   * timestamp fields plus the three nullable CPU fields.
   */
  private static final TableFormat VFT_CPU = new TableFormat();
  
  static
  {
    addCommonFieldsTo(VFT_CPU);
    VFT_CPU.addField(FieldFormat.create(VF_CURRENT_UTIL_TIME, 'I').setNullable(true));
    VFT_CPU.addField(FieldFormat.create(VF_PREVIOUS_UTIL_TIME, 'I').setNullable(true));
    VFT_CPU.addField(FieldFormat.create(VF_TIME_UTIL_PERCENTS, 'F', Lres.get().getString("vmCPUUtilPercents")).setNullable(true));
  }

  public static void createAndAddTo(DefaultDeviceContext aDeviceContext)
  {
    createVariableAndRegisterListener(aDeviceContext, new VMCpuUpdateListener(aDeviceContext), VM_CPU, VFT_CPU, Lres.get().getString("vmCPU"));
  }

  public VMCpuUpdateListener(DefaultDeviceContext aDeviceContext)
  {
    super(aDeviceContext, "cpuTable");
  }

  @Override
  public void updateData(CallerController aCallerController, Date currentTimestamp) throws EventHandlingException
  {
    try
    {
      DataTable previousData = context.getVariable(VM_CPU, aCallerController);
      DataTable newData = new DataTable(VFT_CPU);
      for (VirtualMachine each : new VMware(context).getVirtualMachines())
      {
        DataRecord rec = newData.addRecord();
        rec.setValue(VF_VM_ID, each.getId());
        rec.setValue(VF_CURRENT_TIMESTAMP, currentTimestamp);
        DataRecord previousDataRecord = previousData.select(VF_VM_ID, each.getId());

        //Current cpu utilization time 
        Integer currentCPUUtil = each.getCPU(context, aCallerController).getCPUUtilization();
        rec.setValue(VF_CURRENT_UTIL_TIME, currentCPUUtil);

        // A machine seen for the first time has no baseline. Its row keeps only the current
        // values, and the previous fields and percentage stay null until the next refresh.
        if (previousDataRecord == null)
        {
          continue;
        }

        Date previousTimestamp = previousDataRecord.getDate(VF_CURRENT_TIMESTAMP);
        Integer previousCPUUtil = previousDataRecord.getInt(VF_CURRENT_UTIL_TIME);

        rec.setValue(VF_PREVIOUS_UTIL_TIME, previousCPUUtil);
        // This literal is the same name as VF_PREVIOUS_TIMESTAMP.
        rec.setValue("vmPreviousTimestamp", previousTimestamp);

        Long period = currentTimestamp.getTime() - previousTimestamp.getTime();
        if (currentCPUUtil != null && previousCPUUtil != null)
        {
          Integer util = currentCPUUtil - previousCPUUtil; // total seconds

          // Converts the reading delta per elapsed milliseconds into a percentage. For example,
          // readings of 100 then 130 taken 60000 ms apart give 30 * 1000 * 100 / 60000 = 50.0.
          float cpuTimePercentage = (float) (util * 1000 * 100) / period; // total seconds to millisecond and to percentage
          if (cpuTimePercentage > 100)
          {
            Logger.getLogger("ag.netmanagement").debug("CPU Time Utilization > 100% (Current: " + currentCPUUtil + "@" + currentTimestamp + " Previous: " + previousCPUUtil + "@" + previousTimestamp + ")");
            // Values above 100 are logged at debug level and clamped, so the stored percentage
            // never exceeds 100.
            cpuTimePercentage = 100;
          }
          rec.setValue(VF_TIME_UTIL_PERCENTS, cpuTimePercentage);
        }
      }
      // The new table replaces the old one as a whole, so machines no longer returned by
      // getVirtualMachines drop out of the variable.
      context.setVariable(VM_CPU, aCallerController, newData);
    } catch (Exception ex)
    {
      // A failure on any machine aborts the whole refresh before setVariable runs. The previous
      // table stays in place, and the error is rethrown as an EventHandlingException.
      throw new EventHandlingException(Lres.get().getString("vmCPUTableUpdateError") + ex.getMessage(), ex);
    }
  }
}
