/*
 * Defines an alert tool that fires when the HTTP service's reply code differs from a configured
 * expected value. isSupported offers it only when an enabled HTTP service exists.
 * getDefaultSpecificParameters declares one integer field that defaults to 200. createBuilder
 * reads that field back from the record's 'parameters' table and returns a builder whose trigger
 * expression and message both embed the value.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.http;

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

import java.text.MessageFormat;

public class HttpIncorrectReplyCodeAlertSpecification extends AlertSpecification implements NetworkManagementToolSpecification
{
  private final static String NAME = "httpIncorrectReply";
  /**
   * Resolved by key once, when the class loads, not on each call.
   */
  private final static String DESCRIPTION = Lres.get().getString("alertHttpIncorrectReply");
  
  /**
   * 5 * 60 * 1000L evaluates to 300000; the L suffix makes the whole product a long.
   */
  private final static long DEFAULT_PERIOD = 5 * 60 * 1000L;
  private final static long DEFAULT_DELAY = 1;
  private final static int DEFAULT_LEVEL = 3;
  
  private String FIELD_EXPECTED_REPLY = "expectedReply";
  private final static Integer DEFAULT_EXPECTED_REPLY = 200;
  
  public HttpIncorrectReplyCodeAlertSpecification()
  {
    super(NAME, DESCRIPTION, DEFAULT_PERIOD, DEFAULT_DELAY, DEFAULT_LEVEL);
  }
  
  @Override
  public boolean isSupported(Context aContext, CallerController<ServerCallerData> aCallerController)
  {
    Service httpService = ServiceAccessHelpers.getHttpService(aContext);
    // A missing service and a disabled one both lead to false.
    if (httpService != null && httpService.isEnabled())
    {
      return true;
    }
    
    return false;
  }
  
  @Override
  public DataTable getDefaultSpecificParameters(DeviceContext aDeviceContext, CallerController aCallerController)
  {
    TableFormat tableFormat = new TableFormat(1,1);
    // Type code 'I' with default 200; createBuilder reads the field back with getInt under the
    // same FIELD_EXPECTED_REPLY name.
    tableFormat.addField(FieldFormat.create(FIELD_EXPECTED_REPLY, 'I', Lres.get().getString("httpExpectedReply"), DEFAULT_EXPECTED_REPLY));
    
    return new DataTable(tableFormat, true);
  }
  
  @Override
  public ToolBuilder createBuilder(final DataRecord specificationDataRecord, DeviceContext aDeviceContext, CallerController aCallerController)
  {
    // Read once here and captured by the anonymous builder, so its expression keeps this value
    // even if the record changes later.
    final Integer expectedReply = specificationDataRecord.getDataTable("parameters").rec().getInt(FIELD_EXPECTED_REPLY);

    Service service = ServiceAccessHelpers.getHttpService(aDeviceContext);
    
    return new VariableTriggerAlertBuilder(specificationDataRecord, service.getResultVariableName())
    {
      @Override
      public String getVariableTriggerExpression(DeviceContext aDeviceContext)
      {
        // With expectedReply 200 this yields {replyCode} != 200.
        return "{replyCode} != " + expectedReply;
      }
      
      @Override
      public String getVariableTriggerMessage(DeviceContext aDeviceContext)
      {
        // expectedReply fills placeholder {0}; MessageFormat formats the Integer with the default
        // locale's number format.
        return MessageFormat.format(Lres.get().getString("alertHttpIncorrectReplyMessage"), expectedReply);
      }
    };
  }
}
