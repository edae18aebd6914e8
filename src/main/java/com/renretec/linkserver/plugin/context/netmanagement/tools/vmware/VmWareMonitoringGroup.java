/*
 * Collects the VMware alert and chart specifications into one tool group labelled with the
 * localized "vmWareMonitoringGroup" text and keyed "nm_vmware". The constructor hands the static
 * ALERT_TYPES list to AbstractToolGroup. createConfiguratorFormat extends the inherited
 * configuration format so that alert configurations also offer a choice of virtual machine.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.vmware;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.AbstractToolGroup;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolSpecificationRegistry;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolType;
import com.renretec.linkserver.plugin.context.netmanagement.vmware.VMware;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class VmWareMonitoringGroup extends AbstractToolGroup {

  /**
   * Name of the field added to alert configurator formats; its selection values are the device's
   * virtual machine names.
   */
  public final static String ALERT_VM_FIELD = "vm";

  public VmWareMonitoringGroup() {
    // ALERT_TYPES is static, so it is already filled during class initialisation when this
    // constructor runs, even though it is declared further down.
    super(Lres.get().getString("vmWareMonitoringGroup"), "nm_vmware", ALERT_TYPES);
  }

  @Override
  public TableFormat createConfiguratorFormat(DeviceContext aDeviceContext, CallerController aCallerController, Map<String, String> typeSelectionValues, ToolType aToolType) {
    TableFormat format = super.createConfiguratorFormat(aDeviceContext, aCallerController, typeSelectionValues, aToolType);

    // Only the ALERT tool type receives the vm field; every other tool type gets the inherited
    // format unchanged.
    if(aToolType.equals(ToolSpecificationRegistry.ALERT)){
      // A new VMware object is created on each call to fetch the current machine names, and the
      // field is added with 1 as the position argument.
      format.addField(FieldFormat.create(ALERT_VM_FIELD, 'I', Lres.get().getString("vm")).setSelectionValues(new VMware(aDeviceContext).getVirtualMachineNamesAsSelectionValues()), 1);
    }

    return format;
  }

  /**
   * Holds six alert specifications followed by eleven chart specifications. The double-brace
   * initialiser fills an anonymous LinkedList subclass, and this insertion order is the order the
   * group receives them in.
   */
  public static List<NetworkManagementToolSpecification> ALERT_TYPES = new LinkedList<NetworkManagementToolSpecification>(){{
    add(VmWareStateAlertBuilder.getType());
    add(VmWareMemoryKilobytesAlertBuilder.getType());
    add(VmWareMemoryPercentageAlertBuilder.getType());
    add(VmWareCpuLoadAlertBuilder.getType());
    add(VmWareHddReadAlertBuilder.getType());
    add(VmWareHddWriteAlertBuilder.getType());
    
    add(VmWareCpuChartBuilder.getType());
    add(VmWareDiskWritesNumberChartBuilder.getType());
    add(VmWareDiskReadsNumberChartBuilder.getType());
    add(VmWareDiskWriteRateChartBuilder.getType());
    add(VmWareDiskReadRateChartBuilder.getType());
    add(VmWareMemoryVolumeChartBuilder.getType());
    add(VmWareMemoryPercentageChartBuilder.getType());
    add(VmWareNetPacketsTransmittedChartBuilder.getType());
    add(VmWareNetPacketsReceivedChartBuilder.getType());
    add(VmWareNetReceiveRateChartBuilder.getType());
    add(VmWareNetTransferRateChartBuilder.getType());
  }};
}
