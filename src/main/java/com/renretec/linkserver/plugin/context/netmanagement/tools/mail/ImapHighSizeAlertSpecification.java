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

public class ImapHighSizeAlertSpecification extends AlertSpecification implements NetworkManagementToolSpecification
{
  
  private static final String NAME = "imapHighSize";
  private static final String DESCRIPTION = Lres.get().getString("alertImapHighSize");
  /**
   * These defaults go unchanged to AlertSpecification as its period, delay and level.
   */
  private static final long DEFAULT_PERIOD = 300000;
  private static final long DEFAULT_DELAY = 1;
  private static final int DEFAULT_LEVEL = 3;
  
  private static String FIELD_THRESHOLD = "threshold";
  
  public ImapHighSizeAlertSpecification()
  {
    super(NAME, DESCRIPTION, DEFAULT_PERIOD, DEFAULT_DELAY, DEFAULT_LEVEL);
  }
  
  @Override
  public ToolBuilder createBuilder(DataRecord specificationDataRecord, final DeviceContext aDeviceContext, CallerController aCallerController)
  {
    // The threshold is read from the first record of the "parameters" table.
    // getDefaultSpecificParameters lays out that table under the same field name.
    DataTable parameter = specificationDataRecord.getDataTable("parameters");
    final Integer threshold = parameter.rec().getInt(FIELD_THRESHOLD);
    
    // The alert watches this service's result variable, so the device must have an IMAP service,
    // which is what isSupported looks for.
    Service service = ServiceAccessHelpers.getImapService(aDeviceContext);
    
    return new VariableTriggerAlertBuilder(specificationDataRecord, service.getResultVariableName(), false)
    {
      @Override
      public String getVariableTriggerExpression(DeviceContext aDeviceContext)
      {
        // The threshold is captured when the builder is created. For example, 5000 yields "{size}
        // > 5000", and a changed threshold takes effect only in a newly created builder.
        return "{size} > " + threshold;
      }
      
      @Override
      public String getVariableTriggerMessage(DeviceContext aDeviceContext)
      {
        return Lres.get().getString("alertImapHighSizeMessage");
      }
    };
    
  }
  
  @Override
  public DataTable getDefaultSpecificParameters(DeviceContext aDeviceContext, CallerController aCallerController)
  {
    TableFormat tableFormat = new TableFormat(1, 1);
    
    // This is the only field, typed 'I' to match the getInt read in createBuilder.
    tableFormat.addField(FieldFormat.create(FIELD_THRESHOLD, 'I', Lres.get().getString("imapSizeThreshold")));
    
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
