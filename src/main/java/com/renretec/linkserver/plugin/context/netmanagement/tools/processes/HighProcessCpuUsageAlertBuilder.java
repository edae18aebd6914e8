/*
 * Alert that fires when the summed CPU value of all matching instances of one process is above the
 * configured threshold. TYPE registers the alert. It builds instances over the processList
 * variable and supplies the base form plus threshold as default parameters. The class itself only
 * names the CPU column and formats the alert message.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.processes;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.AlertSpecification;

import java.text.MessageFormat;

public class HighProcessCpuUsageAlertBuilder extends AbstractProcessAlertBuilder
{
   /**
    * One shared specification for this alert; the numeric arguments are passed to
    * AlertSpecification as given.
    */
   public static final NetworkManagementToolSpecification TYPE = new AlertSpecification(
           "processCpu",
           Lres.get().getString("alertProcessCpu"),
           10000L,
           1000L,
           3)
   {
      @Override
      public ToolBuilder createBuilder(DataRecord alertDataRecord, DeviceContext aDeviceContext, CallerController aCallerController)
      {
         // processList is the same table that the base class query reads from.
         return new HighProcessCpuUsageAlertBuilder(alertDataRecord, "processList");
      }
      
      @Override
      public DataTable getDefaultSpecificParameters(DeviceContext aDeviceContext, CallerController aCallerController)
      {
         return new DataTable(createSpecificDefaultParametersTableFormat(aDeviceContext, aCallerController), true);
      }

      @Override
      public boolean isSupported(Context aContext, CallerController<ServerCallerData> aCallerController)
      {
         // Offered only on contexts that define hrSWRunPerfTable, which is also the source of the
         // process-name choices in the form.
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
   
   public static NetworkManagementToolSpecification getType()
   {
      return TYPE;
   }
   
   public HighProcessCpuUsageAlertBuilder(DataRecord specificationDataRecord, String variableTriggerVariableString)
   {
      super(specificationDataRecord, variableTriggerVariableString);
   }
   
   @Override
   public String getValueName()
   {
      return "hrSWRunPerfCPU";
   }
   
   @Override
   public String getVariableTriggerMessage(DeviceContext aDeviceContext)
   {
      // Message arguments in order: process name, device text, threshold text.
      return MessageFormat.format(Lres.get().getString("processCpuAlertMessage"), processName, aDeviceContext.toString(), threshold);
   }
}
