/*
 * Defines an alert that watches one chosen kind of HTTP error on an Apache server. The selectable
 * kinds live in knownErrorKinds, each key mapped to a localized description. The specification
 * offers those keys as the choices of a single parameter field. The builder reads the chosen key
 * back to form a trigger expression on that variable and a message that names its description.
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
import java.util.HashMap;
import java.util.Map;

public class ApacheHttpErrorAlertBuilder extends VariableTriggerAlertBuilder {

  private static final String VF_ERROR = "errorKind";

  /**
   * The static block below fills this map before TYPE is created, since static initializers run in
   * textual order. Because it is a HashMap, the order in which the choices are iterated is not the
   * insertion order.
   */
  public static Map<String, String> knownErrorKinds = new HashMap<String, String>();
  static {
    knownErrorKinds.put("httpError400", Lres.get().getString("httpError400"));
    knownErrorKinds.put("httpError403", Lres.get().getString("httpError403"));
    knownErrorKinds.put("httpError404", Lres.get().getString("httpError404"));
    knownErrorKinds.put("httpError405", Lres.get().getString("httpError405"));
    knownErrorKinds.put("httpError500", Lres.get().getString("httpError500"));
    knownErrorKinds.put("httpError501", Lres.get().getString("httpError501"));
    knownErrorKinds.put("httpError505", Lres.get().getString("httpError505"));
  }

  private static final NetworkManagementToolSpecification TYPE =
      new AlertSpecification("apacheHttpError", Lres.get().getString("alertApacheHttpError"), 10000L, 1000L, 3) {

        @Override
        public ToolBuilder createBuilder(DataRecord alertDataRecord, DeviceContext aDeviceContext, CallerController aCallerController) {
          return new ApacheHttpErrorAlertBuilder(alertDataRecord);
        }

        @Override
        public DataTable getDefaultSpecificParameters(DeviceContext aDeviceContext, CallerController aCaller) {
          TableFormat tf = new TableFormat(1, 1);
          // Choices come straight from knownErrorKinds, so the stored value is one of its keys,
          // such as httpError404.
          tf.addField(FieldFormat.create(VF_ERROR, 'S', Lres.get().getString("httpErrorKind")).setSelectionValues(knownErrorKinds));

          return new DataTable(tf, true);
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

  protected String variableName;

  public ApacheHttpErrorAlertBuilder(DataRecord alertDataRecord) {
    super(alertDataRecord);
    // Set after super, so this builder overrides whatever the base constructor left in the
    // inherited flag.
    this.monitorStateChange = true;
    variableName = getParametersDataRecord(alertDataRecord).getString(VF_ERROR);

    setVariable(knownErrorKinds.get(variableName));
  }

  @Override
  public String getVariableTriggerExpression(DeviceContext aDeviceContext) {
    // The expression is the variable alone, with no comparison: choosing httpError404 yields
    // {httpError404}.
    return new StringBuilder("{").append(variableName).append("}").toString();
  }

  @Override
  public String getVariableTriggerMessage(DeviceContext aDeviceContext) {
    // The message shows the localized description for the chosen key, not the raw key.
    return MessageFormat.format(Lres.get().getString("httpErrorAllertMessage"), knownErrorKinds.get(variableName));
  }

}
