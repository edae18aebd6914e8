/*
 * Defines a monitoring tool that raises an alert when a device's SSH script output does or does
 * not contain a chosen string. getDefaultSpecificParameters supplies a parameter table holding the
 * comparison choice and the key string. createBuilder reads both back from the specification's
 * "parameters" table and returns a VariableTriggerAlertBuilder that watches the SSH service's
 * result variable. isSupported offers the tool only for devices with an enabled SSH service.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.ssh;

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
import com.renretec.linkserver.plugin.context.netmanagement.tools.Operation;
import com.renretec.linkserver.plugin.context.netmanagement.tools.OperationSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ServiceAccessHelpers;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.AlertSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.VariableTriggerAlertBuilder;

import java.text.MessageFormat;
import java.util.HashMap;

public class SSHScriptResultAlertSpecification extends AlertSpecification implements NetworkManagementToolSpecification
{
  private static final String NAME = "sshScriptAlert";
  private static final String DESCRIPTION = Lres.get().getString("alertSshScriptResult");
  /**
   * 1000 * 60 * 5 = 300000, which is five minutes when counted in milliseconds.
   */
  private static final long DEFAULT_PERIOD = 1000 * 60 * 5;
  private static final long DEFAULT_DELAY = 1;
  private static final int DEFAULT_LEVEL = 3;

  private static final String FIELD_KEY_STRING = "keyString";

  private static final FieldFormat<String> FF_KEY = FieldFormat.create(FIELD_KEY_STRING, FieldFormat.STRING_FIELD, Lres.get().getString("alertSshKeyString"));

  /**
   * Map keys are written verbatim as the function name in the trigger expression, so "!contains"
   * yields a negated contains call; the values are localized labels.
   */
  static final OperationSpecification OPERATION_SPEC = new OperationSpecification("comparison", Lres.get().getString("compare"), new HashMap<String, String>()
  {
    {
      put("contains", Lres.get().getString("contains"));
      put("!contains", Lres.get().getString("doesNotContain"));
    }
  });

  public SSHScriptResultAlertSpecification()
  {
    super(NAME, DESCRIPTION, DEFAULT_PERIOD, DEFAULT_DELAY, DEFAULT_LEVEL);
  }

  public ToolBuilder createBuilder(DataRecord specificationDataRecord, DeviceContext aDeviceContext, CallerController aCallerController)
  {
    // Both the key string and the operation come from the first record of the parameters table.
    final String keyString = specificationDataRecord.getDataTable("parameters").rec().getString(FIELD_KEY_STRING);
    // The lookup must return a service, because its result variable name is read unconditionally
    // below.
    Service service = ServiceAccessHelpers.getService("ssh", aDeviceContext);

    final Operation operation = OPERATION_SPEC.readValue(specificationDataRecord.getDataTable("parameters").rec());
    return new VariableTriggerAlertBuilder(specificationDataRecord, service.getResultVariableName(), false)
    {
      public String getVariableTriggerExpression(DeviceContext aDeviceContext)
      {
        String resultStringExpr = "{result}";
        // With keyString "error" and operation "!contains", this yields !contains({result},
        // "error"). The key string goes inside the quotes escaped.
        return operation.getValue() + "(" + resultStringExpr + ", \"" + ExpressionUtils.escapeStringLiteral(keyString) + "\")";
      }

      public String getVariableTriggerMessage(DeviceContext aDeviceContext)
      {
        // The key string fills the localized template unescaped, unlike in the trigger expression,
        // and the message is the same for both operations.
        return MessageFormat.format(Lres.get().getString("alertSshScriptResultContains"), keyString);
      }
    };
  }

  public DataTable getDefaultSpecificParameters(DeviceContext aDeviceContext, CallerController aCallerController)
  {
    TableFormat tableFormat = new TableFormat(1, 1);
    // A new parameter table defaults to the "contains" operation and also carries the key string
    // field.
    OPERATION_SPEC.addFields(tableFormat, "contains", FF_KEY);
    return new DataTable(tableFormat, true);
  }

  public boolean isSupported(Context aContext, CallerController<ServerCallerData> aCallerController)
  {
    Service service = ServiceAccessHelpers.getService("ssh", aContext);
    // A device with no SSH service, or with a disabled one, does not offer this tool.
    if(service != null && service.isEnabled())
      return true;
    return false;
  }
}
