/*
 * Base chart builder for per-interface charts. It holds the interface index-to-description map
 * chosen by the user. getSeries walks that map and lets each subclass append its own series for
 * every interface. The static parameter format defines the rows the user edits: index, description
 * and an enabled flag.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.network;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.chart.VariableSeries;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.charts.ChartBuilder;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class NetworkInterfaceChartBuilder extends ChartBuilder
{
  public static final String ENABLED_FIELD = "enabled";
  
  /**
   * Shared, mutable static format used as the parameters format of every
   * NetworkInterfaceChartSpecification; changing it affects all interface charts.
   */
  public static TableFormat PARAMETERS_FORMAT = new TableFormat();
  
  static
  {
    PARAMETERS_FORMAT.addField("<" + "ifIndex" + "><I><F=RH>");
    PARAMETERS_FORMAT.addField("<" + "ifDescr" + "><S><F=R>" + "<D=" + Lres.get().getString("interface") + ">");
    PARAMETERS_FORMAT.addField("<" + ENABLED_FIELD + "><B><D=" + Cres.get().getString("enabled") + ">");
  }
  
  protected Map<Integer, String> interfaces;

  public NetworkInterfaceChartBuilder(DataRecord specificationDataRecord, Map<Integer, String> interfaceIndexesAndDescriptions)
  {
    super(specificationDataRecord);
    
    this.interfaces = interfaceIndexesAndDescriptions;
  }
  
  /**
   * Subclasses append their series for one interface; the shown subclasses add two each, incoming
   * then outgoing.
   */
  public abstract void addSeries(List<VariableSeries> seriesList, Integer interfaceIndex, String interfaceDescription); 

  @Override
  public List<VariableSeries> getSeries()
  {
    // Series order follows the map's iteration order; an empty map yields an empty list and so a
    // chart with no series.
    List<VariableSeries> seriesList = new LinkedList<VariableSeries>();
    
    for (Map.Entry<Integer, String> each : interfaces.entrySet())
    {
      addSeries(seriesList, each.getKey(), each.getValue());
    }
    
    return seriesList;
  }
}
