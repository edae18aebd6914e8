package com.renretec.linkserver.plugin.context.netmanagement.tools.mail;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ServiceAccessHelpers;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.AlertSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.VariableTriggerAlertBuilder;

public class PopTooManyMessagesAlertSpecification extends AlertSpecification implements NetworkManagementToolSpecification
{
  
  private static final String NAME = "popTooManyMessages";
  private static final String DESCRIPTION = Lres.get().getString("alertPopTooManyMessages");
  /**
   * These defaults pass straight to AlertSpecification as period, delay and level, matching the
   * other three mail alerts.
   */
  private static final long DEFAULT_PERIOD = 300000;
  private static final long DEFAULT_DELAY = 1;
  private static final int DEFAULT_LEVEL = 3;
  
  private String FIELD_THRESHOLD = "threshold";
  
  public PopTooManyMessagesAlertSpecification()
  {
    super(NAME, DESCRIPTION, DEFAULT_PERIOD, DEFAULT_DELAY, DEFAULT_LEVEL);
  }
  
  @Override
  public ToolBuilder createBuilder(DataRecord specificationDataRecord, final DeviceContext aDeviceContext, CallerController aCallerController)
  {
    DataTable parameter = specificationDataRecord.getDataTable("parameters");
    // The field name must match the one declared in getDefaultSpecificParameters, or the threshold
    // cannot be found in the record.
    final Integer threshold = parameter.rec().getInt(FIELD_THRESHOLD);
    
    // The trigger is attached to this POP3 service's result variable, so the service must exist on
    // the device, as isSupported checks.
    Service service = ServiceAccessHelpers.getPop3Service(aDeviceContext);

    return new VariableTriggerAlertBuilder(specificationDataRecord, service.getResultVariableName(), false)
    {
      @Override
      public String getVariableTriggerExpression(DeviceContext aDeviceContext)
      {
        // The expression is built from the captured threshold. For example, 50 gives "{messages} >
        // 50", so the alert fires from the 51st message onward.
        return "{messages} > " + threshold;
      }
      
      @Override
      public String getVariableTriggerMessage(DeviceContext aDeviceContext)
      {
        return Lres.get().getString("alertPopTooManyMessagesMessage");
      }
    };
    
  }
  
  @Override
  public DataTable getDefaultSpecificParameters(DeviceContext aDeviceContext, CallerController aCallerController)
  {
    TableFormat tableFormat = new TableFormat(1, 1);
    
    // A single integer field, read back with getInt when the builder is created.
    tableFormat.addField(FieldFormat.create(FIELD_THRESHOLD, 'I', Lres.get().getString("imapMessagesThreshold")));
    
    return new DataTable(tableFormat, true);
  }
  
  @Override
  public boolean isSupported(Context aContext, CallerController<ServerCallerData> aCallerController)
  {
    Service popService = ServiceAccessHelpers.getPop3Service(aContext);
    if (popService != null && popService.isEnabled())
    {
      return true;
    }
    return false;
  }
  
}
