/*
 * Builds a one-row traffic summary for one endpoint, or for all endpoints when none is given, over
 * the requested time range. The parameter values are each turned into a readable description
 * through NetFlowHelper. Two summing queries then go through the inherited executeMultiQuery:
 * ingress bytes where the endpoint is the destination address, and egress bytes where it is the
 * source address. The partial sums each query returns are added up and emitted beside the
 * descriptions, in the column order that makeOutputDataFormat declares.
 */
package com.renretec.linkserver.plugin.context.netflow.functions;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.context.netflow.Lres;
import com.renretec.linkserver.plugin.context.netflow.NetFlowContextPlugin;
import com.renretec.linkserver.plugin.context.netflow.NetFlowHelper;
import com.renretec.linkserver.plugin.context.netflow.dns.DnsHostResolver;

import java.util.Date;
import java.util.List;

public class FunctionGetEndpointDetails extends NetFlowFunctionDefinition
{
  public static final String NAME = "getEndpointDetails";

  public static final String DESCRIPTION = "getEndpointDetails";

  public static final String FOF_PARSER = "parser";

  public static final String FOF_TOTAL_INGRESS_BYTES = "totalIngressBytes";

  public static final String FOF_TOTAL_EGRESS_BYTES = "totalEgressBytes";

  public FunctionGetEndpointDetails() {
    // Both format builders are static because they run inside the super(...) call, before any
    // instance state exists.
    super(NAME, makeInputDataFormat(), makeOutputDataFormat(), DESCRIPTION);

    setImplementation(new FunctionImplementation()
    {
      @Override
      public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request,
          DataTable parameters) throws ContextException
      {
        NetFlowContextPlugin.LOGGER.debug("Start Function getEndpointDetails");
        //@formatter:off
        String sensor = parameters.rec().getString("sensor");
        String sensorDescr = NetFlowHelper.getSensorDescription(sensor);
        Integer interf = parameters.rec().getInt("interface");
        String interfaceDescription = NetFlowHelper.getInterfaceDescription(sensor, interf);
        String endpoint = parameters.rec().getString("endpoint");
        // Resolved before the endpoint null check; if this yields null, the all-hostnames label is
        // substituted further down.
        String hostName = DnsHostResolver.get().getHostNameWithWidgets(endpoint);
        Date startTime = parameters.rec().getDate("startTime");
        Date stopTime = parameters.rec().getDate("endTime");
        Integer port = parameters.rec().getInt("port");
        String strApp = NetFlowHelper.getApplicationTypeDescription(port);
        String srcAddr = parameters.rec().getString("srcAddr");
        String dstAddr = parameters.rec().getString("dstAddr");
        String conversation = NetFlowHelper.getConversationDescription(srcAddr, dstAddr);
        Integer protocol = parameters.rec().getInt("protocol");
        String strProtocol = NetFlowHelper.getProtocolDescription(protocol);
        Integer tos = parameters.rec().getInt("tos");
        String strToS = NetFlowHelper.getTosDescription(tos);
        Integer as = parameters.rec().getInt("as");
        String strAs = NetFlowHelper.getASDescription(as);
        Integer parser = parameters.rec().getInt("parser");
        String strParser = NetFlowHelper.getParserIdDescription(parser);
        //@formatter:on
        String query = "SELECT SUM  (" + NetFlowHelper.prefixKey("inbytes") + ")";
        String where = null;

        // With an endpoint, the clause starts with the destination-address match and ends with
        // SQL_AND, so the parameter filters added next are joined to it.
        if (endpoint != null) {
          where = NetFlowHelper.makeQueryWhere("", NetFlowHelper.prefixKey("dstaddr") + "=", endpoint) + " "
                  + NetFlowHelper.SQL_AND;
        }
        where = NetFlowHelper.makeQueryWhere(where, parameters);

        // Either the list or any element in it may be null; the summing loops below skip both.
        List<Long> resIn = executeMultiQuery(query, startTime, stopTime, null, where, null);

        query = "SELECT SUM  (" + NetFlowHelper.prefixKey("outbytes") + ")";
        // The clause is rebuilt from scratch rather than reused, because the previous one already
        // holds the destination-address match and the parameter filters, and reusing it would
        // combine two address matches and repeat the filters.
        if (endpoint != null) {
          where = NetFlowHelper.makeQueryWhere("", NetFlowHelper.prefixKey("srcaddr") + "=", endpoint) + " "
                  + NetFlowHelper.SQL_AND;
        } else {
          where = null;
        }

        where = NetFlowHelper.makeQueryWhere(where, parameters);
        List<Long> resOut = executeMultiQuery(query, startTime, stopTime, null, where, null);

        DataTable result = new DataTable(getOutputFormat());
        // When both queries return null, the table comes back with no row at all, not a row of
        // zeros; when only one is null, its total stays 0.
        if (resIn == null && resOut == null) {
          return result;
        }
        // Totals start at 0, so partial sums [100, null, 50] give 150, and a list of only nulls
        // gives 0.
        Long totalIn = (long) 0;
        Long totalOut = (long) 0;

        if (resIn != null) {
          for (Long in : resIn) {
            if (in != null) {
              totalIn += in;
            }
          }
        }

        if (resOut != null) {
          for (Long out : resOut) {
            if (out != null) {
              totalOut += out;
            }
          }
        }

        // The placeholder labels are applied only after both queries ran, so the queries saw the
        // raw null endpoint and added no address filter.
        if (endpoint == null) {
          endpoint = Lres.get().getString("allEndpoints");
        }
        if (hostName == null) {
          hostName = Lres.get().getString("allHostnames");
        }

        // Values must stay in the output format's field order: sensor, interface, startTime,
        // endTime, address, hostName, app, conversation, protocolName, tosName, countryName,
        // parser, then the two byte totals.
        result.addRecord(new Object[] {
            sensorDescr,
            interfaceDescription,
            startTime,
            stopTime,
            endpoint,
            hostName,
            strApp,
            conversation,
            strProtocol,
            strToS,
            strAs,
            strParser,
            totalIn,
            totalOut
        });
        return result;
      }
    });
  }

  public static TableFormat makeInputDataFormat() {
    return getFunctionInputDataFormat();
  }

  //@formatter:off
  public static TableFormat makeOutputDataFormat() {
    TableFormat format = new TableFormat(1, 1);
    format.addField(FieldFormat.create("sensor", 'S', Lres.get().getString("sensor")).setReadonly(true));
    format.addField(FieldFormat.create("interface", 'S', Lres.get().getString("interface")).setReadonly(true));
    format.addField(FieldFormat.create("startTime", 'D', Lres.get().getString("startTime")).setReadonly(true));
    format.addField(FieldFormat.create("endTime", 'D', Lres.get().getString("endTime")).setReadonly(true));
    format.addField(FieldFormat.create("address", 'S', Cres.get().getString("address")).setReadonly(true));
    format.addField(FieldFormat.create("hostName", 'S', Lres.get().getString("hostName")).setReadonly(true));
    format.addField(FieldFormat.create("app", 'S', Lres.get().getString("application")).setReadonly(true));
    format.addField(FieldFormat.create("conversation", 'S', Lres.get().getString("conversation")).setReadonly(true));
    format.addField(FieldFormat.create("protocolName", 'S', Lres.get().getString("protocol")).setReadonly(true));
    format.addField(FieldFormat.create("tosName", 'S', Lres.get().getString("typeOfService")).setReadonly(true));
    // The field named countryName carries the autonomous-system description (strAs), not a
    // country.
    format.addField(FieldFormat.create("countryName", 'S', Lres.get().getString("autonomousSystem")).setReadonly(true));
    format.addField(FieldFormat.create(FOF_PARSER, 'S', Lres.get().getString("parserVersion")).setReadonly(true));
    // The two 'L' fields receive the Long totals computed in execute, shown through the bytes
    // editor.
    format.addField(FieldFormat.create(FOF_TOTAL_INGRESS_BYTES, 'L', Lres.get().getString("totalIngressBytes")).setEditor("bytes").setReadonly(true));
    format.addField(FieldFormat.create(FOF_TOTAL_EGRESS_BYTES, 'L', Lres.get().getString("totalEgressBytes")).setEditor("bytes").setReadonly(true));
    return format;
  }
  //@formatter:on
}
