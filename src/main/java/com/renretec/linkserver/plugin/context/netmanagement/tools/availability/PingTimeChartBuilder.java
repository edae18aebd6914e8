/*
 * Supplies the ping round-trip time chart with three boolean options: average, minimum and
 * maximum. getType's specification declares those options and seeds them with average on and the
 * others off. It is offered only where a ping variable exists. The constructor reads the chosen
 * options from the tool record, and getSeries turns each enabled option into one series over the
 * lastTime field of ping.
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

public class PingTimeChartBuilder extends ChartBuilder
{
  private static final String FIELD_BUILD_MAXIMUM = "maximum";
  private static final String FIELD_BUILD_MINIMUM = "minimum";
  private static final String FIELD_BUILD_AVERAGE = "average";
  
  /**
   * Field order matters (average, minimum, maximum), because fillParametersTable fills a record
   * positionally in that same order.
   */
  private static final TableFormat PARAMETERS_FORMAT = new TableFormat(1, 1)
  {
    {
      addField("<" + FIELD_BUILD_AVERAGE + "><B><A=1><D=" + Lres.get().getString("averageRoundTripTime") + ">");
      addField("<" + FIELD_BUILD_MINIMUM + "><B><A=0><D=" + Lres.get().getString("minimumRoundTripTime") + ">");
      addField("<" + FIELD_BUILD_MAXIMUM + "><B><A=0><D=" + Lres.get().getString("maximumRoundTripTime") + ">");
    }
  };
  
  /**
   * These flags are set once in the constructor from the tool's parameters and are read by
   * getSeries to decide which series to add.
   */
  protected boolean buildAverage;
  protected boolean buildMinimum;
  protected boolean buildMaximum;
  
  public static NetworkManagementToolSpecification getType()
  {
    return new ChartSpecification("availabilityPingTime", Lres.get().getString("chartAvailabilityPingTime"), PARAMETERS_FORMAT)
    {
      @Override
      public ToolBuilder createBuilder(DataRecord toolRecord, DeviceContext deviceContext, CallerController caller)
      {
        return new PingTimeChartBuilder(toolRecord);
      }
      
      @Override
      public void fillParametersTable(DataTable result, DeviceContext deviceContext, CallerController caller)
      {
        // The values line up with the PARAMETERS_FORMAT field order, so a new tool starts with
        // only the average series enabled.
        result.addRecord(new Object[] {true, false, false});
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
  
  public PingTimeChartBuilder(DataRecord toolRecord)
  {
    super(toolRecord);
    
    // Options are captured here rather than in getSeries, so each getSeries call reflects the
    // options as they were at construction.
    DataRecord params = this.getParametersDataRecord(toolRecord);
    buildAverage = params.getBoolean(FIELD_BUILD_AVERAGE);
    buildMinimum = params.getBoolean(FIELD_BUILD_MINIMUM);
    buildMaximum = params.getBoolean(FIELD_BUILD_MAXIMUM);
  }
  
  @Override
  public List <VariableSeries> getSeries()
  {
    List <VariableSeries> result = new LinkedList <VariableSeries> ();
    String timeField = "lastTime";
    
    // Series are appended in a fixed order (average, minimum, maximum) with indexes 0, 1 and 2.
    // With the default options the list holds just the average series, and with all options off it
    // is empty.
    if (buildAverage)
    {
      String timeExpression = "{" + timeField + "}";
      
      result.add(new VariableSeries(Lres.get().getString("averageRoundTripTimeMs"), ".", "ping", timeExpression, 0));
    }
    if (buildMinimum)
    {
      String timeExpression = "{" + timeField + "}";
      
      // Unlike the average label, the minimum and maximum labels get the short millisecond unit
      // substituted through MessageFormat.
      result.add(new VariableSeries(MessageFormat.format(Lres.get().getString("minimumRoundTripTimeMs"), Lres.get().getString("unitsMillisecondsShort")), ".", "ping", timeExpression, 1));
    }
    if (buildMaximum)
    {
      String timeExpression = "{" + timeField + "}";
      
      result.add(new VariableSeries(MessageFormat.format(Lres.get().getString("maximumRoundTripTimeMs"), Lres.get().getString("unitsMillisecondsShort")), ".", "ping", timeExpression, 2));
    }
    
    
    return result;
  }
}
