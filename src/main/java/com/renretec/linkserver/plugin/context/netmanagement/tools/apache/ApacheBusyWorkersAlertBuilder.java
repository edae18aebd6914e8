/*
 * Defines an alert that fires when the Apache busy-worker count rises above a user-set integer
 * threshold. The static TYPE specification supplies a one-field parameter table that defaults to
 * 5. It is offered only for contexts that define a serverPidfile variable, and it creates a
 * builder from a saved alert record. The builder reads the threshold once in its constructor and
 * uses it for both the trigger expression and the alert message.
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

public class ApacheBusyWorkersAlertBuilder extends VariableTriggerAlertBuilder {

  private static final String VARIABLE = "busyWorkers";
  private static final String VF_THRESHOLD = "threshold";
  /**
   * Shared specification instance; getType returns this same object on every call, so all callers
   * see one definition.
   */
  private static final NetworkManagementToolSpecification TYPE =
      new AlertSpecification("apacheBusyWorkers", Lres.get().getString("alertApacheBusyWorkers"), 10000L, 1000L, 3) {

        @Override
        public ToolBuilder createBuilder(DataRecord alertDataRecord, DeviceContext aDeviceContext, CallerController aCallerController) {
          return new ApacheBusyWorkersAlertBuilder(alertDataRecord, VARIABLE);
        }

        @Override
        public DataTable getDefaultSpecificParameters(DeviceContext aDeviceContext, CallerController aCaller) {
          TableFormat rf = new TableFormat(1, 1);
          // Integer field ('I') defaulting to 5; its name must match VF_THRESHOLD, which the
          // constructor reads back with getInt.
          rf.addField(FieldFormat.create(VF_THRESHOLD, 'I', Lres.get().getString("threshold"), 5));
          return new DataTable(rf, true);
        }

        @Override
        public boolean isSupported(Context aContext, CallerController<ServerCallerData> aCallerController) {
          // Support depends only on whether the context defines a serverPidfile variable; no other
          // check is made.
          if (aContext.getVariableDefinition("serverPidfile") != null)
            return true;
          else
            return false;
        }
      };

  public static NetworkManagementToolSpecification getType() {
    return TYPE;
  }

  protected Integer threshold;

  public ApacheBusyWorkersAlertBuilder(DataRecord alertDataRecord, String variableTriggerVariableString) {
    super(alertDataRecord, variableTriggerVariableString);
    // The threshold is fixed at construction, so a change to the alert's parameters applies only
    // to a builder created afterwards.
    this.threshold = getParametersDataRecord(alertDataRecord).getInt(VF_THRESHOLD);
  }

  @Override
  public String getVariableTriggerExpression(DeviceContext aDeviceContext) {
    // With a threshold of 5 the expression is {busyWorkers} > 5. It always names the variable in
    // VARIABLE, not the constructor argument.
    return new StringBuilder("{").append(VARIABLE).append("} > ").append(threshold).toString();
  }

  @Override
  public String getVariableTriggerMessage(DeviceContext aDeviceContext) {
    return MessageFormat.format(Lres.get().getString("busyWorkersAllertMessage"), threshold);
  }

}
