/*
 * Chart that plots how many processes a device reports, taken as the record count of its
 * hrSWRunPerfTable variable. The specification has no parameters, so its table format is empty and
 * fillParametersTable adds nothing. getType builds a fresh specification on each call, and the
 * builder only supplies the single series.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.processes;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.widget.chart.VariableSeries;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.charts.ChartBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.charts.ChartSpecification;

import java.util.LinkedList;
import java.util.List;

public class ProcessCountChartBuilder extends ChartBuilder
{
   public static NetworkManagementToolSpecification getType()
   {
      // A new specification object is created on each call, unlike the TYPE constants of the alert
      // builders.
      return new ChartSpecification(
         "processCount",
         Lres.get().getString("chartProcessCount"),
         new TableFormat(0, 0))
      {
         @Override
         public ToolBuilder createBuilder(DataRecord specificationDataRecord, DeviceContext aDeviceContext, CallerController aCallerController)
         {
            return new ProcessCountChartBuilder(specificationDataRecord);
         }
        
         @Override
         public void fillParametersTable(DataTable parametersDataTable, DeviceContext aDeviceContext, CallerController aCallerController) {}

         @Override
         public boolean isSupported(Context aContext, CallerController<ServerCallerData> aCallerController)
         {
            // Offered only where the variable that the series reads is defined.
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
   }  

   public ProcessCountChartBuilder(DataRecord specificationDataRecord)
   {
      super(specificationDataRecord);
   }  

   @Override
   public List<VariableSeries> getSeries()
   {
      List<VariableSeries> series = new LinkedList<VariableSeries>();
      // The expression "{#records}" makes the plotted value the number of rows in
      // hrSWRunPerfTable, each row counted once.
      series.add(new VariableSeries(Lres.get().getString("processCount"), ".", "hrSWRunPerfTable",  "{#records}", 0));

      return series;
   }  
}
