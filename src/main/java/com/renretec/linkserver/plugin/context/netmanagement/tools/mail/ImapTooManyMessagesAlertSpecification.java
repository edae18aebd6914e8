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

public class ImapTooManyMessagesAlertSpecification extends AlertSpecification implements NetworkManagementToolSpecification
{
  
  private static final String NAME = "imapTooManyMessages";
  private static final String DESCRIPTION = Lres.get().getString("alertImapTooManyMessages");
  /**
   * These defaults are passed as-is to AlertSpecification as period, delay and level, the same
   * values the other mail alerts use.
   */
  private static final long DEFAULT_PERIOD = 300000;
  private static final long DEFAULT_DELAY = 1;
  private static final int DEFAULT_LEVEL = 3;
  
  private String FIELD_THRESHOLD = "threshold";
  
  public ImapTooManyMessagesAlertSpecification()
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
    
    // The trigger is tied to this service's result variable, so the IMAP service has to be
    // present; isSupported checks the same lookup.
    Service service = ServiceAccessHelpers.getImapService(aDeviceContext);
    
    return new VariableTriggerAlertBuilder(specificationDataRecord, service.getResultVariableName(), false)
    {
      @Override
      public String getVariableTriggerExpression(DeviceContext aDeviceContext)
      {
        // Built by string concatenation from the captured threshold. For example, 200 gives
        // "{messages} > 200", which fires at 201 messages but not at 200.
        return "{messages} > " + threshold;
      }
      
      @Override
      public String getVariableTriggerMessage(DeviceContext aDeviceContext)
      {
        return Lres.get().getString("alertImapTooManyMessagesMessage");
      }
    };
    
  }
  
  @Override
  public DataTable getDefaultSpecificParameters(DeviceContext aDeviceContext, CallerController aCallerController)
  {
    TableFormat tableFormat = new TableFormat(1, 1);
    
    // A single integer field, read back through getInt when the builder is made.
    tableFormat.addField(FieldFormat.create(FIELD_THRESHOLD, 'I', Lres.get().getString("imapMessagesThreshold")));
    
    return new DataTable(tableFormat, true);
  }
  
  @Override
  public boolean isSupported(Context aContext, CallerController<ServerCallerData> aCallerController)
  {
    Service imapService = ServiceAccessHelpers.getImapService(aContext);
    if (imapService != null && imapService.isEnabled())
    {
      return true;
    }
    return false;
  }
  
}
