/*
 * Defines a chart tool that plots memory utilization as a percentage. getType returns the
 * specification that the memory group registers. That specification takes no parameters and
 * reports support only for contexts that define a "memoryUtilization" variable. It also creates a
 * builder bound to the specification record. The builder supplies a single series whose expression
 * scales {used} by 100 and divides it by {/used}.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.memory;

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

public class MemoryUtilizationChartBuilder extends ChartBuilder
{
  public static NetworkManagementToolSpecification getType()
  {
    // The empty table format means the chart takes no user parameters, which is why
    // fillParametersTable below leaves the table untouched.
    return new ChartSpecification("memoryUtilization", Lres.get().getString("chartMemoryUtilization"), TableFormat.EMPTY_FORMAT)
    {
      @Override
      public ToolBuilder createBuilder(DataRecord specificationDataRecord, DeviceContext deviceContext, CallerController callerController)
      {
        return new MemoryUtilizationChartBuilder(specificationDataRecord);
      }

      @Override
      public void fillParametersTable(DataTable parametersDataTable, DeviceContext deviceContext, CallerController callerController)
      {
      }

      @Override
      public boolean isSupported(Context aContext, CallerController<ServerCallerData> callerController)
      {
        // A null definition means the context lacks the variable, so the tool is reported
        // unsupported for that context.
        return aContext.getVariableDefinition("memoryUtilization", callerController) != null;
      }
    };
  }
  
  public MemoryUtilizationChartBuilder(DataRecord specificationDataRecord)
  {
    super(specificationDataRecord);
  }
  
  @Override
  public List<VariableSeries> getSeries()
  {
    List<VariableSeries> series = new LinkedList<VariableSeries>();
    // Worked example: if {used} is 512 and {/used} is 2048, the series value is 512*100/2048 = 25.
    String expression = "{used}*100/{/used}";
    // One series built from the "memoryUtilization" variable of the current context ("."),
    // labelled with the localized percentage title.
    series.add(new VariableSeries(Lres.get().getString("memoryUtilizationPercents"), ".", "memoryUtilization", expression, 0));
    return series;
  }
}
