/*
 * Keeps a per-virtual-machine disk I/O table variable, vmHBA, on a device context and rebuilds it
 * on every updateData call. Each refresh records the current read and written kilobyte counters
 * with the timestamp for every machine. Where a row for the same machine exists in the previous
 * table, it copies the previous counters and timestamp and derives read and write rates in
 * kilobytes per second. The rates come from the counter difference divided by the elapsed time.
 * createAndAddTo defines the variable and registers the listener.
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

import java.text.MessageFormat;
import java.util.Date;

public class VMHBAUpdateListener extends VMUpdateListener
{

  public static final String VM_HBA = "vmHBA";
  public static final String VF_CURRENT_READ_KB = "vmCurrentHDDReadKB";
  public static final String VF_CURRENT_WRITTEN_KB = "vmCurrentHDDWrittenKB";
  public static final String VF_PREVIOUS_READ_KB = "vmPreviousHDDReadKB";
  public static final String VF_PREVIOUS_WRITTEN_KB = "vmPreviousHDDWrittenKB";
  public static final String VF_READ_RATE = "vmHDDReadRate";
  public static final String VF_WRITE_RATE = "vmHDDWriteRate";
  /**
   * Row layout built once by the static block. The two rate labels are formatted with the
   * kilobytes-per-second unit text.
   */
  private static final TableFormat VFT_HBA = new TableFormat();

  static
  {
    addCommonFieldsTo(VFT_HBA);
    VFT_HBA.addField(FieldFormat.create(VF_CURRENT_READ_KB, 'I', Lres.get().getString("vmCurrentHDDReadKB")).setNullable(true));
    VFT_HBA.addField(FieldFormat.create(VF_PREVIOUS_READ_KB, 'I', Lres.get().getString("vmPreviousHDDReadKB")).setNullable(true));
    VFT_HBA.addField(FieldFormat.create(VF_CURRENT_WRITTEN_KB, 'I', Lres.get().getString("vmCurrentHDDWrittenKB")).setNullable(true));
    VFT_HBA.addField(FieldFormat.create(VF_PREVIOUS_WRITTEN_KB, 'I', Lres.get().getString("vmPreviousHDDWrittenKB")).setNullable(true));
    VFT_HBA.addField(FieldFormat.create(VF_READ_RATE, 'F', MessageFormat.format(Lres.get().getString("vmHDDReadRate"), Lres.get().getString("unitsKbytesPerSecond"))).setNullable(true));
    VFT_HBA.addField(FieldFormat.create(VF_WRITE_RATE, 'F', MessageFormat.format(Lres.get().getString("vmHDDWriteRate"), Lres.get().getString("unitsKbytesPerSecond"))).setNullable(true));
  }

  public static void createAndAddTo(DefaultDeviceContext aDeviceContext)
  {
    createVariableAndRegisterListener(aDeviceContext, new VMHBAUpdateListener(aDeviceContext), VM_HBA, VFT_HBA, Lres.get().getString("vmHBA"));
  }

  public VMHBAUpdateListener(DefaultDeviceContext aDeviceContext)
  {
    super(aDeviceContext, "vmwHBATable");
  }

  @Override
  public void updateData(CallerController aCallerController, Date currentTimestamp) throws EventHandlingException
  {
    try
    {
      DataTable previousData = context.getVariable(VM_HBA, aCallerController);
      DataTable newData = new DataTable(VFT_HBA);
      for (VirtualMachine each : new VMware(context).getVirtualMachines())
      {
        DataRecord rec = newData.addRecord();
        rec.setValue(VF_VM_ID, each.getId());

        // getHBA is called once for each counter, so the two readings come from separate calls.
        Integer currentHDDRead = each.getHBA(context, aCallerController).getReadKB();
        Integer currentHDDWritten = each.getHBA(context, aCallerController).getWrittenKB();

        rec.setValue(VF_CURRENT_TIMESTAMP, currentTimestamp);
        rec.setValue(VF_CURRENT_READ_KB, currentHDDRead);
        rec.setValue(VF_CURRENT_WRITTEN_KB, currentHDDWritten);

        DataRecord previousDataRecord = previousData.select(VF_VM_ID, each.getId());

        // With no earlier row for this machine there is nothing to diff against. Only current
        // values are stored, and both rates stay null.
        if (previousDataRecord == null)
        {
          continue;
        }
        
        // The previous values come from the old row's current fields, so each refresh shifts
        // current into previous.
        Date previousTimestamp = previousDataRecord.getDate(VF_CURRENT_TIMESTAMP);
        Integer previousHDDRead = previousDataRecord.getInt(VF_CURRENT_READ_KB);        
        Integer previousHDDWritten = previousDataRecord.getInt(VF_CURRENT_WRITTEN_KB);

        rec.setValue(VF_PREVIOUS_TIMESTAMP, previousTimestamp);
        rec.setValue(VF_PREVIOUS_READ_KB, previousHDDRead);
        rec.setValue(VF_PREVIOUS_WRITTEN_KB, previousHDDWritten);

        // Elapsed milliseconds between the two samples, used as the divisor for both rates.
        Long period = currentTimestamp.getTime() - previousTimestamp.getTime();

        // Each rate needs both of its own readings. A null read counter leaves the read rate null,
        // while the write rate can still be filled.
        if (currentHDDRead != null && previousHDDRead != null)
        {
          Integer read = currentHDDRead - previousHDDRead;
          // Multiplying by 1000.0 turns per-millisecond into per-second. For example, 5000 and
          // 2000 KB taken 10000 ms apart give 3000 * 1000.0 / 10000 = 300.0 KB/s.
          rec.setValue(VF_READ_RATE, (float) (read * 1000.0) / period);
        }
        if (currentHDDWritten != null && previousHDDWritten != null)
        {
          Integer written = currentHDDWritten - previousHDDWritten;
          rec.setValue(VF_WRITE_RATE, (float) (written * 1000.0) / period);
        }

      }
      // Replaces the whole table, so only machines returned in this pass remain.
      context.setVariable(VM_HBA, aCallerController, newData);
    } catch (Exception ex)
    {
      // Any failure skips setVariable, leaving the previous table unchanged.
      throw new EventHandlingException(Lres.get().getString("vmCPUTableUpdateError") + ex.getMessage(), ex);

    }
  }
}
