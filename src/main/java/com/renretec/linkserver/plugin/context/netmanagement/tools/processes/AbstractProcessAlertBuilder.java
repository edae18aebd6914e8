/*
 * Builds variable-trigger alerts that fire when a summed per-process metric for one named process
 * goes above a threshold. Static helpers count the rows of the device's hrSWRunPerfTable by
 * process name. They turn those counts into a sorted choice list and build the parameter form,
 * whose path and parameters choices are bound to the selected process. The constructor copies the
 * chosen process, path, parameters and threshold from the alert's parameter record.
 * getAlertRequest turns them into a query, and getVariableTriggerExpression compares that query's
 * result with the threshold, while subclasses pick the summed column through getValueName.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.processes;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.expression.ExpressionUtils;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.VariableTriggerAlertBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public abstract class AbstractProcessAlertBuilder extends VariableTriggerAlertBuilder
{
   // Configuration fields
   public static final String VF_ALERT_CONFIG_PROCESS = "processName";
   public static final String VF_ALERT_CONFIG_PATH = "path";
   public static final String VF_ALERT_CONFIG_PARAMETERS = "parameters";
   public static final String VF_ALERT_CONFIG_THRESHOLD = "threshold";
   
   // Configuration parameter values
   protected String processName;
   /**
    * Path and parameters may be null; getAlertRequest then leaves them out of the WHERE clause, so
    * only the process name narrows the match.
    */
   protected String path;
   protected String parameters;
   /**
    * Kept as text because it is appended as-is to the end of the trigger expression.
    */
   protected String threshold;

   /**
    * Builds the three shared selection fields. Process names come from the given map, and the path
    * and parameters choices are computed by bindings that read the currently selected process, so
    * they follow the user's selection.
    */
   public static TableFormat createBaseAlertParametersTableFormat(DeviceContext aDeviceContext, Map<String, String> processNames)
   {
      TableFormat tf = new TableFormat(1, 1);
      tf.addField(FieldFormat.create(AbstractProcessAlertBuilder.VF_ALERT_CONFIG_PROCESS, FieldFormat.STRING_FIELD, Lres.get().getString("alertProcessName")).setSelectionValues(processNames).setExtendableSelectionValues(true));
      // Path and parameters default to null, which means no extra filter in the generated query.
      tf.addField(FieldFormat.create(AbstractProcessAlertBuilder.VF_ALERT_CONFIG_PATH, FieldFormat.STRING_FIELD, Lres.get().getString("alertProcessPath")).setExtendableSelectionValues(true).setNullable(true).setDefault(null));
      tf.addField(FieldFormat.create(AbstractProcessAlertBuilder.VF_ALERT_CONFIG_PARAMETERS, FieldFormat.STRING_FIELD, Lres.get().getString("alertProcessParameters")).setExtendableSelectionValues(true).setNullable(true).setDefault(null));

      String ref = AbstractProcessAlertBuilder.VF_ALERT_CONFIG_PATH + "#choices";
      // For a device path p this yields {netmanagement:getProcessInfo("p", '{processName}', 0,
      // NULL)}; the {processName} reference reads the process chosen in the record being edited.
      String exp = "{netmanagement:getProcessInfo(\"" + aDeviceContext.getPath() + "\", '{" + VF_ALERT_CONFIG_PROCESS + "}', 0, " + "NULL)}";
      tf.addBinding(ref, exp);

      ref = AbstractProcessAlertBuilder.VF_ALERT_CONFIG_PARAMETERS + "#choices";
      // Parameters choices also pass the selected path, so they depend on both the chosen process
      // and the chosen path.
      exp = "{netmanagement:getProcessInfo(\"" + aDeviceContext.getPath() + "\", '{" + VF_ALERT_CONFIG_PROCESS + "}', 1, '{" + VF_ALERT_CONFIG_PATH + "}')}";
      tf.addBinding(ref, exp);
      
      return tf;
   }

   public static final TableFormat createSpecificDefaultParametersTableFormat(DeviceContext aDeviceContext, CallerController aCallerController)
   {
      // Process names are read once, at the moment the format is built.
      Map processNames = AbstractProcessAlertBuilder.getProcessNamesAsMap(aDeviceContext, aCallerController);

      TableFormat tf = createBaseAlertParametersTableFormat(aDeviceContext, processNames);

      // Threshold is added after the base fields as an integer field.
      tf.addField(FieldFormat.create(AbstractProcessAlertBuilder.VF_ALERT_CONFIG_THRESHOLD, FieldFormat.INTEGER_FIELD, Lres.get().getString("threshold")));
      return tf;
   }

   /**
    * Returns a name-to-label map sorted by name. If reading the table throws ContextException, the
    * error is logged at debug level and an empty map is returned, so the form can still be built.
    */
   public static Map getProcessNamesAsMap(DeviceContext aDeviceContext, CallerController aCallerController)
   {
      Map result = new TreeMap<String, String>();
      
      try
      {
         Map<String, Integer> quantities = quantities(aDeviceContext, aCallerController);

         for (Map.Entry<String, Integer> each : quantities.entrySet())
         {
            String key = each.getKey();

            // A TreeMap with natural ordering rejects null keys, so rows without a name are
            // skipped here.
            if (key == null) continue;
            // Example: three rows named java produce key java with label "java (3)".
            result.put(key, key + " (" + each.getValue() + ")");
         }

         return result;
      }
      catch (ContextException ex)
      {
         Logger.getLogger("ag.netmanagement").debug("Unable to get hrSWRunPerfTable in " + aDeviceContext.toString(), ex);
      }

      return result;
   }

   /**
    * Counts rows per hrSWRunName value and throws ContextException if the variable cannot be read.
    * Example: names a, b, a give {a=2, b=1}; rows with a null name are counted under a null key.
    */
   public static Map<String, Integer> quantities(DeviceContext aDeviceContext, CallerController aCallerController) throws ContextException
   {
      Map<String, Integer> quantities = new HashMap<String, Integer>();

      for (DataRecord each : aDeviceContext.getVariable("hrSWRunPerfTable", aCallerController))
      {
         String processName = each.getString("hrSWRunName");
         Integer q = quantities.get(processName);
         if (q == null) q = 0;
         quantities.put(processName, q + 1);
      }

      return quantities;
   }
   
   public AbstractProcessAlertBuilder(DataRecord alertDataRecord, String variableTriggerVariableString)
   {
      super(alertDataRecord, variableTriggerVariableString);
      
      processName = getParametersDataRecord(alertDataRecord).getString(VF_ALERT_CONFIG_PROCESS);
      path = getParametersDataRecord(alertDataRecord).getString(VF_ALERT_CONFIG_PATH);
      parameters = getParametersDataRecord(alertDataRecord).getString(VF_ALERT_CONFIG_PARAMETERS);
      // Read as an integer and stored as its decimal text.
      threshold = getParametersDataRecord(alertDataRecord).getInt(VF_ALERT_CONFIG_THRESHOLD).toString();
   }
   
   @Override
   public String getVariableTriggerExpression(DeviceContext aDeviceContext)
   {
      // Example for the CPU subclass with process java and threshold 80: cell({:executeQuery("
      // SELECT SUM(data.processList$hrSWRunPerfCPU) as value FROM <device path>:processList as
      // data     WHERE       processList$hrSWRunName = 'java' " )}, "value")  > 80.
      String expression = "cell({:executeQuery(\"" + 
              getAlertRequest(aDeviceContext) + " \" )}, \"value\")  > " + threshold;
      
      return expression;
   }

   public String getAlertRequest(DeviceContext aDeviceContext)
   {
      // Sums the subclass's column over the device's processList rows that match the process name,
      // plus path and parameters when set. Each value is escaped twice because it sits in a quoted
      // literal of the query, and the query in turn goes inside the quoted string of the trigger
      // expression.
      return "  SELECT SUM(data." + "processList" + "$" + getValueName() + ") as value FROM " +
              aDeviceContext.getPath() + ":" + "processList" + " as data " +
              "    WHERE " +
              "      " + "processList" + "$" + "hrSWRunName" + " = " + "'" + (processName == null ? null : ExpressionUtils.escapeStringLiteral(ExpressionUtils.escapeStringLiteral(processName))) + "'" +
          (path == null ? "" : " AND " + "processList" + "$" + "hrSWRunPath" + " = " + "'" + ExpressionUtils.escapeStringLiteral(ExpressionUtils.escapeStringLiteral(path)) + "'") +
          (parameters == null ? "" : " AND " + "processList" + "$" + "hrSWRunParameters" + " = " + "'" + ExpressionUtils.escapeStringLiteral(ExpressionUtils.escapeStringLiteral(parameters)) + "'");
   }
   
   /**
    * Column of processList that the alert query sums.
    */
   public abstract String getValueName();
}
