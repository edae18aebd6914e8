/*
 * Service definition that turns user options into the settings table a generic service reads. When
 * enabled, setEnabledInContext copies the rows of the nested table found in the options' first
 * record into a new table built with the subclass's settings format. When disabled, it writes an
 * empty table. Either way the result overwrites the device's settings variable.
 */
package com.renretec.linkserver.plugin.device.ip.generic;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.device.service.AbstractServiceDefinition;

public abstract class GenericServiceDefinition extends AbstractServiceDefinition
{
  /**
   * Names the settings field holding the port number, the same field name GenericService reads.
   */
  public static final String VF_PORT = "port";
  
  public GenericServiceDefinition(String nameString, String descriptionString)
  {
    super(nameString, descriptionString);
  }
  
  @Override
  public void setEnabledInContext(
        boolean enabledBoolean, 
        DeviceContext aDeviceContext,
        DataTable serviceOptionsDataTable,
        CallerController aCallerController) throws ContextException
  {
    // The table starts empty, so disabling the service stores an empty settings table, which
    // GenericService treats as not enabled.
    DataTable settings = new DataTable(getSettingsFormat());
    if (enabledBoolean)
    {
      // The port list is the table held in field 0 of the options table's first record.
      copyRecordsFromTo(serviceOptionsDataTable.rec().getDataTable(0), settings);
    }
    aDeviceContext.setVariable(getSettingsVariableName(), aCallerController, settings);
  }
  
  private void copyRecordsFromTo(DataTable serviceOptionsDataTable, DataTable settings)
  {
    for (DataRecord dr : serviceOptionsDataTable.getRecords())
    {
      // Adds one settings record for each source record and copies the source values into it.
      DataRecord record = settings.addRecord();
      DataTableReplication.copyRecord(dr, record);
    }
  }
  
  public abstract TableFormat getSettingsFormat();
  
  @Override
  public void addConnectionStatusRecordsTo(DataTable dataTable)
  {
  }
}
