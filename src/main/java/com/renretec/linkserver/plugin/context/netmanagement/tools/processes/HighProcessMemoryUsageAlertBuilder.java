/*
 * Alert on the summed memory use of one process, where the user chooses between a relative and an
 * absolute memory column. The specification adds a value field to the base form with threshold.
 * The constructor reads that choice into valueName. getValueName passes it to the base query, and
 * getUnits turns it into the unit shown in the alert message.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.processes;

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

import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;

public class HighProcessMemoryUsageAlertBuilder extends AbstractProcessAlertBuilder
{
   // Configuration fields
   public static final String VF_ALERT_CONFIG_VALUE = "value";

   public final static NetworkManagementToolSpecification TYPE = new AlertSpecification(
           "processMemory",
           Lres.get().getString("alertProcessMemory"),
           10000L,
           1000L,
           3)
   {
      @Override
      public ToolBuilder createBuilder(DataRecord alertDataRecord, DeviceContext aDeviceContext, CallerController aCallerController)
      {
         return new HighProcessMemoryUsageAlertBuilder(alertDataRecord, "processList");
      }

      @Override
      public DataTable getDefaultSpecificParameters(DeviceContext aDeviceContext, CallerController aCallerController)
      {
         TableFormat tf = createSpecificDefaultParametersTableFormat(aDeviceContext, aCallerController);
         // Extension is disabled, so the value can only be one of the two keys from
         // getValueNamesMap; the field is inserted at position 3 of the format.
         tf.addField(FieldFormat.create(VF_ALERT_CONFIG_VALUE, FieldFormat.STRING_FIELD, Lres.get().getString("alertValue")).setExtendableSelectionValues(false).setSelectionValues(getValueNamesMap()), 3);
         return new DataTable(tf, true);
      }
      
      private Map getValueNamesMap()
      {
         // LinkedHashMap keeps insertion order, so the percent option is listed before the
         // kilobyte option; both labels fill the same pattern with their unit.
         return new LinkedHashMap()
         {
            {
               put("hrSWRunPerfMemRelative",
                       MessageFormat.format(Lres.get().getString("memoryWithUnits"), Lres.get().getString("unitsPercents")));
               put("hrSWRunPerfMem",
                       MessageFormat.format(Lres.get().getString("memoryWithUnits"), Lres.get().getString("unitsKbytes")));
            }
         };
      }

      @Override
      public boolean isSupported(Context aContext, CallerController<ServerCallerData> aCallerController)
      {
         if(aContext.getVariableDefinition("hrSWRunPerfTable", aCallerController) != null)
         {
            return true;
         }
         else
         {
            return false;
         }
      }
   };

   /**
    * Key of the processList column chosen in the value field; it is set once, in the constructor.
    */
   protected String valueName;

   public static NetworkManagementToolSpecification getType()
   {
      return TYPE;
   }

   public HighProcessMemoryUsageAlertBuilder(DataRecord specificationDataRecord, String variableTriggerVariableString)
   {
      super(specificationDataRecord, variableTriggerVariableString);

      // Read from the same parameter record that the base constructor used for process, path,
      // parameters and threshold.
      valueName = getParametersDataRecord(specificationDataRecord).getString(VF_ALERT_CONFIG_VALUE);
   }

   String getUnits()
   {
      // Maps the chosen column to its unit label; any other key gives "???" in the message.
      if (valueName.equals("hrSWRunPerfMemRelative"))
      {
         return Lres.get().getString("unitsPercents");
      }
      else if (valueName.equals("hrSWRunPerfMem"))
      {
         return Lres.get().getString("unitsKbytes");
      }

      return "???";
   }

   @Override
   public String getValueName()
   {
      return valueName;
   }

   @Override
   public String getVariableTriggerMessage(DeviceContext aDeviceContext)
   {
      // Message arguments in order: process name, device text, threshold text, unit.
      return MessageFormat.format(Lres.get().getString("processMemoryAlertMessage"), processName, aDeviceContext.toString(), threshold, getUnits());
   }
}
