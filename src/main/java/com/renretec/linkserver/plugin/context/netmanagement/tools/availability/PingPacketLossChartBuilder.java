/*
 * Supplies the ping packet loss chart. getType returns a chart specification that has no
 * parameters and creates this builder. That specification is offered only where the context
 * defines a ping variable visible to the caller. The builder's getSeries then yields a single
 * series plotting the packetLoss field of that variable.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.availability;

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

import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;

public class PingPacketLossChartBuilder extends ChartBuilder
{
  public static NetworkManagementToolSpecification getType()
  {
    // TableFormat.EMPTY_FORMAT declares no options, which matches fillParametersTable below adding
    // no record.
    return new ChartSpecification("availabilityPingPacketLoss", Lres.get().getString("chartAvailabilityPingPacketLoss"), TableFormat.EMPTY_FORMAT)
    {
      @Override
      public ToolBuilder createBuilder(DataRecord toolRecord, DeviceContext deviceContext, CallerController caller)
      {
        return new PingPacketLossChartBuilder(toolRecord);
      }

      @Override
      public void fillParametersTable(DataTable result, DeviceContext deviceContext, CallerController caller)
      {
      }
      
      @Override
      public boolean isSupported(Context context, CallerController <ServerCallerData> aCaller)
      {
        if (context.getVariableDefinition("ping", aCaller) != null)
        { 
          return true;
        }
        
        return false;
      }
    };
  }
  
  public PingPacketLossChartBuilder(DataRecord toolRecord)
  {
    super(toolRecord);
  }
  
  @Override
  public List <VariableSeries> getSeries()
  {
    List <VariableSeries> result = new LinkedList <VariableSeries> ();
    String packetLossField = "packetLoss";

    String packetLossExpression = "{" + packetLossField + "}";

    // The series name is the localized average label with the percent unit substituted by
    // MessageFormat. The series reads the ping variable from the context "." and uses index 0 as
    // the only series.
    result.add(new VariableSeries(MessageFormat.format(Lres.get().getString("averagePacketLossRate"), Lres.get().getString("unitsPercents")), ".", "ping", packetLossExpression, 0));
    
    return result;
  }
}
