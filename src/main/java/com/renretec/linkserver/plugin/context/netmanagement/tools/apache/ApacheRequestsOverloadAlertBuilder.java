/*
 * Defines an alert that fires when Apache requests per second exceed a user-set decimal threshold.
 * Its shared specification supplies a one-field parameter table defaulting to 1.5. It is offered
 * only for contexts that define a serverPidfile variable, and it creates builders from saved alert
 * records. Each builder reads the threshold once and uses it for both the trigger expression and
 * the message.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.apache;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.AlertSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.VariableTriggerAlertBuilder;

import java.text.MessageFormat;

public class ApacheRequestsOverloadAlertBuilder extends VariableTriggerAlertBuilder {

  private static final String VARIABLE = "serverRequestsPerSec";
  private static final String VF_THRESHOLD = "threshold";
  private static final NetworkManagementToolSpecification TYPE =
      new AlertSpecification("apacheRequestsOverload", Lres.get().getString("alertApacheRequestsOverload"), 10000L, 1000L, 3) {

        @Override
        public ToolBuilder createBuilder(DataRecord alertDataRecord, DeviceContext aDeviceContext, CallerController aCallerController) {
          return new ApacheRequestsOverloadAlertBuilder(alertDataRecord, VARIABLE);
        }

        @Override
        public DataTable getDefaultSpecificParameters(DeviceContext aDeviceContext, CallerController aCaller) {
          TableFormat rf = new TableFormat(1, 1);
          // Float field ('F') defaulting to 1.5; the constructor reads it back with getFloat under
          // the same name.
          rf.addField(FieldFormat.create(VF_THRESHOLD, 'F', Lres.get().getString("threshold"), 1.5f));
          return new DataTable(rf, true);
        }

        @Override
        public boolean isSupported(Context aContext, CallerController<ServerCallerData> aCallerController) {
          if (aContext.getVariableDefinition("serverPidfile") != null)
            return true;
          else
            return false;
        }
      };

  public static NetworkManagementToolSpecification getType() {
    return TYPE;
  }

  protected Float threshold;

  public ApacheRequestsOverloadAlertBuilder(DataRecord alertDataRecord, String variableTriggerVariableString) {
    super(alertDataRecord, variableTriggerVariableString);
    // Read once here, so a parameter edit takes effect only in a builder created afterwards.
    this.threshold = getParametersDataRecord(alertDataRecord).getFloat(VF_THRESHOLD);
  }

  @Override
  public String getVariableTriggerExpression(DeviceContext aDeviceContext) {
    // The Float is appended through its toString, so a threshold of 1.5 gives
    // {serverRequestsPerSec} > 1.5 whatever the locale.
    return new StringBuilder("{").append(VARIABLE).append("} > ").append(threshold).toString();
  }

  @Override
  public String getVariableTriggerMessage(DeviceContext aDeviceContext) {
    // The unit text is argument 0 and the threshold is argument 1, and the message pattern must
    // match that order. MessageFormat formats the number by the locale's rules, unlike the
    // expression.
    return MessageFormat.format(Lres.get().getString("requestsOverloadAllertMessage"), Lres.get().getString("rps"), threshold);
  }
}
