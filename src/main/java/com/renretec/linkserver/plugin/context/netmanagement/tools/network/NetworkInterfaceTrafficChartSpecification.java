/*
 * Chart specification that plots incoming and outgoing octet traffic per selected interface. The
 * builder adds two series for each enabled interface. Each series reads the ifTable statistics by
 * interface description and divides by 1024. The series names carry the localized kbps unit label.
 * Charts are offered only on contexts that define ifTable.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.network;

import com.renretec.aggregate.common.Cres;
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
 * Produces specification for total traffic chart
 * 
 */
final class NetworkInterfaceTrafficChartSpecification extends NetworkInterfaceChartSpecification
{
  /**
   * Read from the resource bundle once, when the class is initialized, and reused for every
   * instance.
   */
  private static final String DESCRIPTION = Lres.get().getString("chartNetworkInterfaceTraffic");
  private static final String NAME = "networkInterfaceTraffic";

  /**
   * Package-private, so only code in this package creates this specification.
   */
  NetworkInterfaceTrafficChartSpecification()
  {
    super(NAME, DESCRIPTION);
  }
  
  @Override
  public ToolBuilder createBuilder(DataRecord specificationDataRecord, DeviceContext aDeviceContext, Map<Integer, String> interfacesMap)
  {
    return new NetworkInterfaceChartBuilder(specificationDataRecord, interfacesMap)
    {
      @Override
      public void addSeries(List<VariableSeries> seriesList, Integer interfaceIndex, String interfaceDescription)
      {

        // Incoming traffic
        String name1 = MessageFormat.format(Lres.get().getString("interfaceIncomingTraffic"), interfaceDescription, Cres.get()
            .getString("buKbps"));

        // For "eth0" the expression is {statistics/ifInOctets("eth0")} / 1024, dividing the
        // statistic by 1024 to match the kbps label.
        String exp1 = new StringBuilder().append("{statistics/ifInOctets(\"").append(interfaceDescription).append("\")} / 1024").toString();

        // Same source and settings as the other charts' series; only name and expression vary.
        seriesList.add(new VariableSeries(name1, ".", "ifTable", exp1, 0, false, 1));
        
        // Outgoing traffic
        String name2 = MessageFormat.format(Lres.get().getString("interfaceOutgoingTraffic"), interfaceDescription, Cres.get()
            .getString("buKbps"));

        // Same form as incoming, built from ifOutOctets.
        String exp2 = new StringBuilder().append("{statistics/ifOutOctets(\"").append(interfaceDescription).append("\")} / 1024").toString();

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
