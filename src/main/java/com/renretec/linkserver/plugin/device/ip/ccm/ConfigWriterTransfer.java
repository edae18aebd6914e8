/*
 * Declares one operation that takes two DataTables, table Data, a settings TableFormat and a
 * RequestController, and returns a resulting DataTable or fails with DeviceException.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceException;

public interface ConfigWriterTransfer
{
  
  DataTable execute(int factIndex, int factLocation, int ignoreSn, String ignoreSameProduct, DataTable dts, DataTable dtt, Data tableData, TableFormat settingsFormat, RequestController ctrl) throws DeviceException;
  
}
