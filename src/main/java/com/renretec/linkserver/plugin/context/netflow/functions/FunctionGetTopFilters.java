/*
 * Returns a single-row summary of the active NetFlow filters, with no traffic query. execute reads
 * the time window, direction and each filter parameter, and turns the sensor, interface,
 * application port, country, address pair, protocol, ToS and AS into readable descriptions through
 * NetFlowHelper. The output format holds default times and bindings that make the sensor,
 * interface and port choices depend on earlier selections.
 */
package com.renretec.linkserver.plugin.context.netflow.functions;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.context.netflow.NetFlowContextPlugin;
import com.renretec.linkserver.plugin.context.netflow.NetFlowHelper;

import java.util.Date;

public class FunctionGetTopFilters extends NetFlowFunctionDefinition
{
  public static final String NAME = "getTopFilters";
  public static final String DESCRIPTION = "getTopFilters";
  
  public static final String FOF_TOTAL_INGRESS_BYTES = "totalIngressBytes";
  public static final String FOF_TOTAL_EGRESS_BYTES = "totalEgressBytes";
  
  public static TableFormat makeInputDataFormat()
  {
    return getFunctionInputDataFormat();
  }
  
  public static TableFormat makeOutputDataFormat()
  {
    // Runs inside the constructor's super call, so the default window is fixed when the definition
    // is built, not when the function is called.
    TableFormat format = makeInputFormatForOpenDashboards();
    long end = System.currentTimeMillis();
    // The default window is one hour ending now, because 1 × 3600 × 1000 = 3,600,000 ms.
    long start = end - 1 * 3600 * 1000;
    format.getField("startTime").setDefault(new Date(start));
    format.getField("endTime").setDefault(new Date(end));
    // The bindings form a cascade: sensor choices depend on time and direction, interface choices
    // also depend on the sensor, and port choices depend on the interface as well.
    format.addBinding("sensor#choices", "{plugins.com_renretec_linkserver_plugin_context_netflow:getSensors(null,false,'{startTime}','{endTime}','{direction}',null,null,null,null,null,null,null,null,null,null,null)}");
    format.addBinding("interface#choices", "{plugins.com_renretec_linkserver_plugin_context_netflow:getInterfaces(null,false,'{startTime}','{endTime}','{direction}','{sensor}',null,null,null,null,null,null,null,null,null,null)}");
    format.addBinding("port#choices", "{plugins.com_renretec_linkserver_plugin_context_netflow:getApplications(null,false,'{startTime}','{endTime}','{direction}','{sensor}',{interface},null,null,null,null,null,null,null,null,null)}");
    
    return format;
  }
  
  public FunctionGetTopFilters()
  {
    super(NAME, makeInputDataFormat(), makeOutputDataFormat(), DESCRIPTION);
    
    setImplementation(new FunctionImplementation()
    {
      @Override
      public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
      {
        NetFlowContextPlugin.LOGGER.debug("Start Function " + NAME);
        
        Date startTime = parameters.rec().getDate("startTime");
        Date endTime = parameters.rec().getDate("endTime");
        Integer direction = parameters.rec().getInt("direction");
        String sensor = parameters.rec().getString("sensor");
        Integer interf = parameters.rec().getInt("interface");
        Integer port = parameters.rec().getInt("port");
        Integer country = parameters.rec().getInt("country");
        String srcAddr = parameters.rec().getString("srcAddr");
        String dstAddr = parameters.rec().getString("dstAddr");
        Integer protocol = parameters.rec().getInt("protocol");
        Integer tos = parameters.rec().getInt("tos");
        Integer as = parameters.rec().getInt("as");
        
        // The row has one value for each column and no grouping or paging.
        DataTable result = new DataTable(getOutputFormat());
        
        // Values are positional, so their order must match the field order of the output format.
        result.addRecord(startTime,
            endTime,
            direction,
            NetFlowHelper.getSensorDescription(sensor),
            NetFlowHelper.getInterfaceDescription(sensor, interf),
            NetFlowHelper.getApplicationTypeDescription(port),
            NetFlowHelper.getCountryDescription(country),
            NetFlowHelper.getConversationDescription(srcAddr, dstAddr),
            NetFlowHelper.getProtocolDescription(protocol),
            NetFlowHelper.getTosDescription(tos),
            NetFlowHelper.getASDescription(as));
        return result;
      }
      
    });
  }
}
