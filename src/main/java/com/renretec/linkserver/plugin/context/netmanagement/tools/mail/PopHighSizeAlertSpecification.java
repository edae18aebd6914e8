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

public class PopHighSizeAlertSpecification extends AlertSpecification implements NetworkManagementToolSpecification
{
  
  private static final String NAME = "popHighSize";
  private static final String DESCRIPTION = Lres.get().getString("alertPopHighSize");
  /**
   * These defaults are handed to AlertSpecification unchanged as period, delay and level.
   */
  private static final long DEFAULT_PERIOD = 300000;
  private static final long DEFAULT_DELAY = 1;
  private static final int DEFAULT_LEVEL = 3;
  
  private static String FIELD_THRESHOLD = "threshold";
  
  public PopHighSizeAlertSpecification()
  {
    super(NAME, DESCRIPTION, DEFAULT_PERIOD, DEFAULT_DELAY, DEFAULT_LEVEL);
  }
  
  @Override
  public ToolBuilder createBuilder(DataRecord specificationDataRecord, final DeviceContext aDeviceContext, CallerController aCallerController)
  {
    DataTable parameter = specificationDataRecord.getDataTable("parameters");
    // The threshold comes from the first record of the "parameters" table, under the field name
    // that getDefaultSpecificParameters declares.
    final Integer threshold = parameter.rec().getInt(FIELD_THRESHOLD);
    
    // This looks up the POP3 service, not the IMAP one, so the trigger watches the POP3 result
    // variable. isSupported makes the same lookup.
    Service service = ServiceAccessHelpers.getPop3Service(aDeviceContext);
    
    return new VariableTriggerAlertBuilder(specificationDataRecord, service.getResultVariableName(), false)
    {
      @Override
      public String getVariableTriggerExpression(DeviceContext aDeviceContext)
      {
        // The value is fixed when the builder is created. For example, a threshold of 10000 gives
        // "{size} > 10000", and exactly 10000 does not trigger.
        return "{size} > " + threshold;
      }
      
      @Override
      public String getVariableTriggerMessage(DeviceContext aDeviceContext)
      {
        return Lres.get().getString("alertPopHighSizeMessage");
      }
    };
    
  }
  
  @Override
  public DataTable getDefaultSpecificParameters(DeviceContext aDeviceContext, CallerController aCallerController)
  {
    TableFormat tableFormat = new TableFormat(1, 1);
    
    // The single field is typed 'I' so that getInt in createBuilder can read it.
    tableFormat.addField(FieldFormat.create(FIELD_THRESHOLD, 'I', Lres.get().getString("imapSizeThreshold")));
    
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
