/*
 * Chart specification that plots packet discards per selected interface. For each enabled
 * interface the builder adds two series, incoming and outgoing. Each series is read from the
 * ifTable statistics keyed by the interface description. Charts are offered only on contexts that
 * define ifTable.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.network;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.widget.chart.VariableSeries;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

/**
 * Produces specification for Network incoming/outgoing discards chart
 * 
 */
final class NetworkInterfaceDiscardsChartSpecification extends NetworkInterfaceChartSpecification
{

  /**
   * Package-private, so instances are created only within this package.
   */
  NetworkInterfaceDiscardsChartSpecification()
  {
    super("networkInterfaceDiscards", Lres.get().getString("chartNetworkInterfaceDiscards"));
  }
  
  @Override
  public ToolBuilder createBuilder(DataRecord specificationDataRecord, DeviceContext aDeviceContext, Map<Integer, String> interfacesMap)
  {
    // The builder only defines how series are formed; the interface map comes from the enabled
    // parameter rows.
    return new NetworkInterfaceChartBuilder(specificationDataRecord, interfacesMap)
    {
      @Override
      public void addSeries(List<VariableSeries> seriesList, Integer interfaceIndex, String interfaceDescription)
      {

        // Incoming

        String name1 = MessageFormat.format(Lres.get().getString("interfaceIncomingPacketDiscards"), interfaceDescription);

        // Statistics are addressed by description, not index; for "eth0" the expression is
        // {statistics/ifInDiscards("eth0")} * 3600.
        String exp1 = new StringBuilder().append("{statistics/ifInDiscards(\"").append(interfaceDescription).append("\")} * ").append(3600L).toString();

        // Both series use the same ifTable source and settings and differ only in name and
        // expression.
        seriesList.add(new VariableSeries(name1, ".", "ifTable", exp1, 0, false, 1));

        // Outgoing

        String name2 = MessageFormat.format(Lres.get().getString("interfaceOutgoingPacketDiscards"), interfaceDescription);

        // Same form as the incoming series with ifOutDiscards, scaled by the same 3600 factor.
        String exp2 = new StringBuilder().append("{statistics/ifOutDiscards(\"").append(interfaceDescription).append("\")} * ").append(3600L).toString();

        seriesList.add(new VariableSeries(name2, ".", "ifTable", exp2, 0, false, 1));

      }
    };
  }

  /**
   * Returns true only when the context defines an ifTable variable.
   */
  @Override
  public boolean isSupported(Context aContext, CallerController<ServerCallerData> aCallerController)
  {
    //  Checking if context supports network interfaces
    if (aContext.getVariableDefinition("ifTable", aCallerController) != null)
      return true;
    else
      return false;
  }
}
