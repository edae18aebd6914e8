/*
 * Defines an HTTP alert tool whose trigger expression is just the {reply} field of the HTTP
 * service's result variable. It is offered only when an enabled HTTP service exists and takes no
 * specific parameters. Unlike the other two HTTP alerts, it passes true as the third argument of
 * the VariableTriggerAlertBuilder constructor.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.http;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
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

public class HttpReplyChangedAlertSpecification extends AlertSpecification implements NetworkManagementToolSpecification
{
  private final static String NAME = "httpReplyChanged";
  private final static String DESCRIPTION = Lres.get().getString("alertHttpReplyChanged");
  
  /**
   * Evaluates to 300000 as a long; the other HTTP alert specifications use the same period, delay
   * and level defaults.
   */
  private final static long DEFAULT_PERIOD = 5 * 60 * 1000L;
  private final static long DEFAULT_DELAY = 1;
  private final static int DEFAULT_LEVEL = 3;
  
  public HttpReplyChangedAlertSpecification()
  {
    super(NAME, DESCRIPTION, DEFAULT_PERIOD, DEFAULT_DELAY, DEFAULT_LEVEL);
  }
  
  @Override
  public boolean isSupported(Context aContext, CallerController<ServerCallerData> aCallerController)
  {
    Service httpService = ServiceAccessHelpers.getHttpService(aContext);
    // Both a null service and a disabled one give false.
    if (httpService != null && httpService.isEnabled())
    {
      return true;
    }
    
    return false;
  }
  
  @Override
  public DataTable getDefaultSpecificParameters(DeviceContext aDeviceContext, CallerController aCallerController)
  {
    // The table format declares no fields, so createBuilder has no user-set parameters to read
    // back.
    return new DataTable(new TableFormat(1,1), true);
  }
  
  @Override
  public ToolBuilder createBuilder(final DataRecord specificationDataRecord, DeviceContext aDeviceContext, CallerController aCallerController)
  {
    // Looked up again from the device context rather than reusing the lookup made in isSupported.
    Service service = ServiceAccessHelpers.getHttpService(aDeviceContext);
    
    return new VariableTriggerAlertBuilder(specificationDataRecord, service.getResultVariableName(), true)
    {
      @Override
      public String getVariableTriggerExpression(DeviceContext aDeviceContext)
      {
        // The expression names only the {reply} field, with no comparison.
        return "{reply}";
      }
      
      @Override
      public String getVariableTriggerMessage(DeviceContext aDeviceContext)
      {
        return Lres.get().getString("alertHttpReplyChangedMessage");
      }
    };
  }
}
