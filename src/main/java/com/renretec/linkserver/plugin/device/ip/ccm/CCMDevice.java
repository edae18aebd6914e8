/*
 * Contract for a device-type driver that CCMContext obtains from a detector and shares among its
 * functions. A driver reads and writes configurations over a named transport, reports its backup,
 * restore and default configuration types and its settings format, and runs scripts or
 * parameterizer code against a device address. CCMContext compares getTypeName with detector type
 * names to decide when to replace the device.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceException;

public abstract interface CCMDevice {
  public abstract DataTable readConfiguration(String configurationType, String transportProtocol) throws DeviceException;

  public abstract DataTable writeConfiguration(String configurationType, Data configuration, String transportProtocol) throws DeviceException;

  public abstract CCMDeviceDetector getDetector();

  public abstract TableFormat getBackupConfigurationTypes();

  public abstract DataTable getRestoreConfigurationTypes() throws DeviceException;

  public abstract DataTable getDefaultConfigurationType() throws DeviceException;
  
  public abstract TableFormat getSettingsTableFormat();

  public abstract String getTypeName();
  
  /**
   * CCMContext's runScript passes the rotated script parameters, the device address, the original
   * call parameters and a null controller.
   */
  public DataTable runScriptTable(DataTable args, DataTable script, String deviceAddress, DataTable parameters, RequestController controller) throws DeviceException;

  public DataTable runParameterizer(DataTable args, String parameterizer, String deviceAddress, DataTable parameters, RequestController controller) throws DeviceException;
  
  public DataTable makeScriptTableFromCmdString(String cmdString);
  
  public DataTable execExpect(String expressionName) throws DeviceException;
}
