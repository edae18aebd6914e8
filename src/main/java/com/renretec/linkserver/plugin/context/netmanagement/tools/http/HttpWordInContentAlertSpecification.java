/*
 * Defines an HTTP alert tool built around one user-entered string, the magic word.
 * getDefaultSpecificParameters declares it as a string field. createBuilder reads it from the
 * first record of the 'parameters' table and builds a trigger expression that calls contains on
 * the {reply} field of the HTTP service's result variable. The alert message embeds the same word,
 * and availability depends on an enabled HTTP service, as in the other HTTP alerts.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.http;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.expression.ExpressionUtils;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ServiceAccessHelpers;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.AlertSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.VariableTriggerAlertBuilder;

import java.text.MessageFormat;

public class HttpWordInContentAlertSpecification extends AlertSpecification implements NetworkManagementToolSpecification
{
  private final static String NAME = "httpWordInContent";
  private final static String DESCRIPTION = Lres.get().getString("alertHttpWordInContent");
  
  private final static long DEFAULT_PERIOD = 5 * 60 * 1000L;
  private final static long DEFAULT_DELAY = 1;
  private final static int DEFAULT_LEVEL = 3;
  
  /**
   * Both the parameter definition and createBuilder use this value as the field key, so the two
   * must stay equal.
   */
  private String FIELD_MAGIC_WORD = "magicWord";
  
  public HttpWordInContentAlertSpecification()
  {
    super(NAME, DESCRIPTION, DEFAULT_PERIOD, DEFAULT_DELAY, DEFAULT_LEVEL);
  }
  
  @Override
  public boolean isSupported(Context aContext, CallerController<ServerCallerData> aCallerController)
  {
    Service httpService = ServiceAccessHelpers.getHttpService(aContext);
    // A null service and a disabled one both yield false.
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
    // Type code 'S'; unlike the reply-code field, no default value is passed to
    // FieldFormat.create.
    tableFormat.addField(FieldFormat.create(FIELD_MAGIC_WORD, 'S', Lres.get().getString("httpMagicWord")));
    
    return new DataTable(tableFormat, true);
  }
  
  @Override
  public ToolBuilder createBuilder(final DataRecord specificationDataRecord, DeviceContext aDeviceContext, CallerController aCallerController)
  {
    // Captured as a final local, so the anonymous builder's expression and message always use the
    // value read at this call.
    final String magicWord = specificationDataRecord.getDataTable("parameters").rec().getString(FIELD_MAGIC_WORD);
    
    Service service = ServiceAccessHelpers.getHttpService(aDeviceContext);
    
    return new VariableTriggerAlertBuilder(specificationDataRecord, service.getResultVariableName())
    {
      @Override
      public String getVariableTriggerExpression(DeviceContext aDeviceContext)
      {
        // The word is placed inside double quotes escaped, e.g. magicWord "error" gives
        // contains({reply}, "error").
        return "contains({reply}, \"" + ExpressionUtils.escapeStringLiteral(magicWord) + "\")";
      }
      
      @Override
      public String getVariableTriggerMessage(DeviceContext aDeviceContext)
      {
        // The unescaped word fills {0} of the localized pattern, while the expression uses the
        // escaped form.
        return MessageFormat.format(Lres.get().getString("alertHttpWordInContentMessage"), magicWord);
      }
    };
  }
}
