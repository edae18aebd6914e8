/*
 * Defines an alert that fires when Apache traffic in kilobytes per second exceeds a user-set
 * decimal threshold. The shared specification builds a one-field parameter table whose label
 * includes the unit and whose default is 15. It is offered only for contexts that define a
 * serverPidfile variable, and it creates builders from saved records. Each builder fixes the
 * threshold at construction and uses it for the trigger expression and the message.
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

public class ApacheTrafficOverloadAlertBuilder extends VariableTriggerAlertBuilder {

  private static final String VARIABLE = "serverKBytesPerSec";
  private static final String VF_THRESHOLD = "threshold";
  private static final NetworkManagementToolSpecification TYPE =
      new AlertSpecification("apacheHttpTrafficOverload", Lres.get().getString("alertApacheHttpTrafficOverload"), 10000L, 1000L, 3) {

        @Override
        public ToolBuilder createBuilder(DataRecord alertDataRecord, DeviceContext aDeviceContext, CallerController aCallerController) {
          return new ApacheTrafficOverloadAlertBuilder(alertDataRecord, VARIABLE);
        }

        @Override
        public DataTable getDefaultSpecificParameters(DeviceContext aDeviceContext, CallerController aCaller) {
          TableFormat rf = new TableFormat(1, 1);
          // The label is built by inserting the short kilobytes-per-second unit into the localized
          // threshold pattern.
          rf.addField(FieldFormat.create(VF_THRESHOLD, 'F', MessageFormat.format(Lres.get().getString("thresholdWithUnits"),
              Lres.get().getString("unitsKilobytesPerSecondShort")), 15f));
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

  public ApacheTrafficOverloadAlertBuilder(DataRecord alertDataRecord, String variableTriggerVariableString) {
    super(alertDataRecord, variableTriggerVariableString);
    // Read once here; a changed threshold applies only to a builder created afterwards.
    this.threshold = getParametersDataRecord(alertDataRecord).getFloat(VF_THRESHOLD);
  }

  @Override
  public String getVariableTriggerExpression(DeviceContext aDeviceContext) {
    // Float.toString gives the decimal form, so the default of 15 yields {serverKBytesPerSec} >
    // 15.0.
    return new StringBuilder("{").append(VARIABLE).append("} > ").append(threshold).toString();
  }

  @Override
  public String getVariableTriggerMessage(DeviceContext aDeviceContext) {
    // Here the threshold is argument 0 and the unit is argument 1, the reverse of the requests
    // alert. Through MessageFormat the default prints as 15, not 15.0.
    return MessageFormat.format(Lres.get().getString("trafficOverloadAllertMessage"), threshold, Lres.get().getString("unitsKbytesPerSecond"));
  }

}
