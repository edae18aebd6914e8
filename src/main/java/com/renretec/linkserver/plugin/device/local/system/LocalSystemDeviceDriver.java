/*
 * Exposes statistics of the machine running the server as three table variables: CPU, memory and
 * disk. readVariableDefinitions declares the variables with the static table formats below, and
 * readVariableValue builds an empty table from a variable's format and hands it by name to one of
 * the fill methods. The CPU and memory fill methods read the JVM's com.sun.management
 * OperatingSystemMXBean, and the disk one reads File.listRoots. Each fill method passes values to
 * addRecord in the same order as the fields of its format, so a field added or moved in a format
 * needs the same change in the matching fill method.
 */
package com.renretec.linkserver.plugin.device.local.system;

import com.sun.management.OperatingSystemMXBean;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.AbstractDeviceDriver;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class LocalSystemDeviceDriver extends AbstractDeviceDriver {

    public static Logger LOGGER = Logger.getLogger("ag.device.local.system");

    // Device type.
    public static final String DEVICE_TYPE = "localsystem";

    // Device driver name
    public static final String DRIVER_NAME = Lres.get().getString("driverName");

    // Table variables
    public static final String V_CPU_TABLE = "cpu";
    public static final String V_MEMORY_TABLE = "memory";
    public static final String V_DISK_TABLE = "disk";

    public static final String VF_CPU_DESCRIPTION = "description";
    public static final String VF_CPU_SYSTEM_LOAD = "cpuSystemLoad";
    public static final String VF_CPU_COUNT = "cpuCount";

    public static final String VF_MEMORY_TOTAL_PHYSICAL_SIZE = "memoryTotalPhysicalSize";
    public static final String VF_MEMORY_FREE_PHYSICAL_SIZE = "memoryFreePhysicalSize";
    public static final String VF_SWAP_TOTAL_SPACE_SIZE = "swapTotalSpaceSize";
    public static final String VF_SWAP_FREE_SPACE_SIZE = "swapFreeSpaceSize";
    public static final String VF_VIRTUAL_MEMORY_COMMITTED_SIZE = "virtualMemoryCommittedSize";

    public static final String VF_DISK_ROOT = "diskRoot";
    public static final String VF_DISK_TOTAL_SPACE = "diskTotalSpace";
    public static final String VF_DISK_FREE_SPACE = "diskFreeSpace";
    public static final String VF_DISK_USABLE_SPACE = "diskUsableSpace";

    /**
     * Fields run load first, then processor count, which is the argument order fillCpuTable passes
     * to addRecord.
     */
    public static TableFormat VFT_CPU = new TableFormat(1, 1);

    static {
        VFT_CPU.addField(FieldFormat.create(VF_CPU_SYSTEM_LOAD, 'I', Lres.get().getString("cpuLoad")).setNullable(true));
        VFT_CPU.addField(FieldFormat.create(VF_CPU_COUNT, 'I', Lres.get().getString("cpuCount")).setNullable(true));
    }

    public static TableFormat VFT_MEMORY = new TableFormat(1, 1);

    static {
        // The five memory fields are in bytes, matching the values the bean returns, and their
        // order must match the addRecord call in fillMemoryTable.
        VFT_MEMORY.addField(FieldFormat.create(VF_MEMORY_TOTAL_PHYSICAL_SIZE, 'L', Lres.get().getString("memTotalPhysical")).setNullable(true).setEditor("bytes"));
        VFT_MEMORY.addField(FieldFormat.create(VF_MEMORY_FREE_PHYSICAL_SIZE, 'L', Lres.get().getString("memFreePhysical")).setNullable(true).setEditor("bytes"));
        VFT_MEMORY.addField(FieldFormat.create(VF_SWAP_TOTAL_SPACE_SIZE, 'L', Lres.get().getString("memTotalSwap")).setNullable(true).setEditor("bytes"));
        VFT_MEMORY.addField(FieldFormat.create(VF_SWAP_FREE_SPACE_SIZE, 'L', Lres.get().getString("memFreeSwap")).setNullable(true).setEditor("bytes"));
        VFT_MEMORY.addField(FieldFormat.create(VF_VIRTUAL_MEMORY_COMMITTED_SIZE, 'L', Lres.get().getString("memCommittedVirtual")).setNullable(true).setEditor("bytes"));
    }

    /**
     * Built without the two arguments the CPU and memory formats take, because fillDiskTable adds
     * one record per filesystem root and the root count varies by machine.
     */
    public static TableFormat VFT_DISK = new TableFormat();

    static {
        // Root path first, then total, free and usable space, which is the argument order
        // fillDiskTable uses.
        VFT_DISK.addField(FieldFormat.create(VF_DISK_ROOT, 'S', Lres.get().getString("diskRoot")).setNullable(true));
        VFT_DISK.addField(FieldFormat.create(VF_DISK_TOTAL_SPACE, 'L', Lres.get().getString("diskTotalSpace")).setNullable(true).setEditor("bytes"));
        VFT_DISK.addField(FieldFormat.create(VF_DISK_FREE_SPACE, 'L', Lres.get().getString("diskFreeSpace")).setNullable(true).setEditor("bytes"));
        VFT_DISK.addField(FieldFormat.create(VF_DISK_USABLE_SPACE, 'L', Lres.get().getString("diskUsageSpace")).setNullable(true).setEditor("bytes"));
    }

    public LocalSystemDeviceDriver() {
        super(DRIVER_NAME, null);
    }

    @Override
    public void setupDeviceContext(final DeviceContext aDeviceContext) throws ContextException {
        // The base setup runs first so that getDeviceContext returns the context before the
        // synchronization period and device type are set on it.
        super.setupDeviceContext(aDeviceContext);
        getDeviceContext().setDefaultSynchronizationPeriod(60000L);
        getDeviceContext().setDeviceType(DEVICE_TYPE);
    }

    @Override
    public void connect() throws DeviceException {
        // No connection state is kept here; every value is read from the local machine when
        // requested, so connecting adds nothing to the base behaviour.
        super.connect();
    }

    @Override
    public void disconnect() throws DeviceException {
        super.disconnect();
    }

    public boolean isUsesAssets() {
        return false;
    }

    public boolean isUsesConnections() {
        return true;
    }

    public List<VariableDefinition> readVariableDefinitions() throws ContextException, DeviceException, DisconnectionException {
        List<VariableDefinition> defs = new LinkedList<VariableDefinition>();
        VariableDefinition vd;

        // Each definition carries the shared static format, and readVariableValue later uses
        // vd.getFormat() to build the table, so the fill methods always receive a table with these
        // fields.
        vd = new VariableDefinition(V_CPU_TABLE, VFT_CPU, true, false, Lres.get().getString("cpuTable"), "remote");
        defs.add(vd);

        vd = new VariableDefinition(V_MEMORY_TABLE, VFT_MEMORY, true, false, Lres.get().getString("memTable"), "remote");
        defs.add(vd);

        vd = new VariableDefinition(V_DISK_TABLE, VFT_DISK, true, false, Lres.get().getString("diskTable"), "remote");
        defs.add(vd);
        return defs;
    }

    public DataTable readVariableValue(final VariableDefinition vd) throws DeviceException, ContextException, DisconnectionException {
        String name = vd.getName();
        TableFormat format = vd.getFormat();
        DataTable result = new DataTable(format);
        // A name other than the three table variables skips every case and returns the table built
        // from the format with no records.
        switch (name) {
            case V_CPU_TABLE:
                result = fillCpuTable(result);
                break;
            case V_MEMORY_TABLE:
                result = fillMemoryTable(result);
                break;
            case V_DISK_TABLE:
                result = fillDiskTable(result);
                break;
        }
        return result;
    }

    private DataTable fillCpuTable(DataTable result) {
        OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        // The bean reports system CPU load as a fraction from 0.0 to 1.0, or a negative value when
        // it cannot be read.
        Double sysLoad = os.getSystemCpuLoad();
        Double sysAvgLoad = os.getSystemLoadAverage();
        // Turns the fraction into a percentage; for example 0.237 becomes 23.7, and intValue below
        // truncates it to 23.
        sysLoad = sysLoad * 100;
        sysAvgLoad = sysAvgLoad * 100;
        if (sysAvgLoad < 0) {
            sysAvgLoad = null;
        }
        // One record, matching VFT_CPU: the whole-number load percentage and the number of
        // processors available to the JVM.
        result.addRecord(sysLoad.intValue(), os.getAvailableProcessors());
        return result;
    }

    private DataTable fillMemoryTable(DataTable result){
        OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        // All five sizes come from the bean in bytes, and are stored unconverted in fields edited
        // as bytes.
        Long memTotalPhysical = os.getTotalPhysicalMemorySize();
        Long memFreePhysical = os.getFreePhysicalMemorySize();
        Long memTotalSwap = os.getTotalSwapSpaceSize();
        Long memFreeSwap = os.getFreeSwapSpaceSize();
        Long memCommittedVirtual = os.getCommittedVirtualMemorySize();
        result.addRecord(memTotalPhysical, memFreePhysical, memTotalSwap, memFreeSwap, memCommittedVirtual);
        return result;
    }

    private DataTable fillDiskTable(DataTable result) {
        // File.listRoots gives one root on Unix-like systems and one per drive on Windows, so the
        // table has that many records; the three space values are in bytes, and getTotalSpace
        // gives 0 when a root names no partition.
        File[] roots = File.listRoots();
        for (File root : roots) {
            result.addRecord(root.getAbsolutePath(), root.getTotalSpace(), root.getFreeSpace(), root.getUsableSpace());
        }
        return result;
    }

    @Override
    public void accessSettingUpdated(String nameString) {
        super.accessSettingUpdated(nameString);
    }

}
