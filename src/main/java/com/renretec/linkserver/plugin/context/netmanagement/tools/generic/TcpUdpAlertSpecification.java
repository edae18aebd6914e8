/*
 * Defines an alert that watches a generic TCP or UDP service monitor on a chosen port and fires
 * when the reply text contains a user-given key string. getDefaultSpecificParameters builds the
 * form from the device's TCP and UDP settings tables and offers only protocols that have ports.
 * createBuilder reads the saved protocol, port and key string, looks up the matching service, and
 * hands its per-port monitor variable name to the builder. isSupported offers the tool when at
 * least one of the two services exists and is enabled.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.generic;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.expression.ExpressionUtils;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ServiceAccessHelpers;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.AlertSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.VariableTriggerAlertBuilder;
import com.renretec.linkserver.plugin.device.ip.generic.GenericService;

import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;

public class TcpUdpAlertSpecification extends AlertSpecification implements NetworkManagementToolSpecification {

  private static final String NAME = "tcpUdpResultAlert";
  private static final String DESCRIPTION = Lres.get().getString("alertTcpUdpResult");
  private static final long DEFAULT_PERIOD = 5 * 60 * 1000;
  private static final long DEFAULT_DELAY = 1;
  private static final int DEFAULT_LEVEL = 3;

  private static final String FIELD_KEY_STRING = "keyString";
  private static final String FIELD_TCP_CONNECTION = "tcpConnection";
  private static final String FIELD_UDP_CONNECTION = "udpConnection";
  private static final String FIELD_PROTOCOL = "protocol";

  public TcpUdpAlertSpecification() {
    super(NAME, DESCRIPTION, DEFAULT_PERIOD, DEFAULT_DELAY, DEFAULT_LEVEL);
  }

  @Override
  public ToolBuilder createBuilder(DataRecord specificationDataRecord, DeviceContext aDeviceContext,
      CallerController aCallerController) {

    final String keyString = specificationDataRecord.getDataTable("parameters").rec().getString(FIELD_KEY_STRING);
    // true selects TCP and false selects UDP. The port field, the service name, the reply field
    // name and the message label all branch on this value.
    final Boolean protocol = specificationDataRecord.getDataTable("parameters").rec().getBoolean(FIELD_PROTOCOL);

    final int port;
    final GenericService service;
    if(protocol) {
      port = specificationDataRecord.getDataTable("parameters").rec().getInt(FIELD_TCP_CONNECTION);
      service = (GenericService) ServiceAccessHelpers.getService("genericTcp", aDeviceContext);
    } else {
      port = specificationDataRecord.getDataTable("parameters").rec().getInt(FIELD_UDP_CONNECTION);
      service = (GenericService) ServiceAccessHelpers.getService("genericUdp", aDeviceContext);
    }

    // The builder watches the monitor variable that the service names for this port, so each alert
    // is tied to the single port read above.
    String varName = service.getServiceMonitorVariableName(port);

    return new VariableTriggerAlertBuilder(specificationDataRecord, varName, false) {

      // TCP monitor rows are checked through the reply field and UDP rows through answer. For
      // example, key OK over TCP gives contains({reply}, "OK").
      @Override
      public String getVariableTriggerExpression(DeviceContext aDeviceContext) {
        String resultStringExpr;
        if(protocol) {
          resultStringExpr = "{" + "reply" + "}";
        } else {
          resultStringExpr = "{" + "answer" + "}";
        }
        // The key string is escaped before it is inserted between quotes, so it stays a plain
        // string literal.
        return ("contains(" + resultStringExpr + ", " + "\"" + ExpressionUtils.escapeStringLiteral(keyString) + "\"" + ")");
      }

      @Override
      public String getVariableTriggerMessage(DeviceContext aDeviceContext) {
        String protocolDescr = protocol ? Lres.get().getString("alertTcp") : Lres.get().getString("alertUdp");
        // The localized pattern gets the protocol label as argument 0, the port as argument 1 and
        // the key string as argument 2.
        return MessageFormat.format(Lres.get().getString("alertTcpUdpResultContains"), protocolDescr, port, keyString);
      }
    };
  }

  @Override
  public DataTable getDefaultSpecificParameters(DeviceContext aDeviceContext, CallerController caller) {

    boolean noTcp = false;
    boolean noUdp = false;

    FieldFormat<Integer> tcpConnField = FieldFormat.create(FIELD_TCP_CONNECTION, 'I',
            Lres.get().getString("alertTcpConnection"));
    FieldFormat<Integer> udpConnField =  FieldFormat.create(FIELD_UDP_CONNECTION, 'I',
            Lres.get().getString("alertUdpConnection"));
    try {
      // Both settings tables are read before either is used. A ContextException from either read
      // is rethrown as IllegalStateException, so the form is never built without them.
      DataTable tcpSettings = aDeviceContext.getVariable("tcpSettings", caller);
      DataTable udpSettings = aDeviceContext.getVariable("udpSettings", caller);

      // Each row becomes a choice keyed by its port, labelled with the row's text. LinkedHashMap
      // keeps table order; a repeated port keeps its first position but takes the later row's
      // label.
      if(tcpSettings.getRecordCount() != 0) {
        Map<Integer,String> selectionValues = new LinkedHashMap<Integer,String>();
        for(DataRecord dr : tcpSettings) {
          int key = dr.getInt("port");
          selectionValues.put(key, dr.toString());
        }
        tcpConnField.setSelectionValues(selectionValues);
      } else {
        // An empty table marks the protocol as absent. That later leaves out its port field, its
        // protocol choice and its hide binding.
        noTcp = true;
      }
      if(udpSettings.getRecordCount() != 0) {
        Map<Integer,String> selectionValues = new LinkedHashMap<Integer,String>();
        for(DataRecord dr : udpSettings) {
          int key = dr.getInt("port");
          selectionValues.put(key, dr.toString());
        }
        udpConnField.setSelectionValues(selectionValues);
      } else {
        noUdp = true;
      }

    } catch(ContextException e) {
      throw new IllegalStateException(e);
    }

    TableFormat tableFormat = new TableFormat(1, 1);
    FieldFormat<Boolean> protocolField = FieldFormat.create(FIELD_PROTOCOL, 'B',
            com.renretec.linkserver.plugin.device.ip.Lres.get().getString("protocol"));

    // Only protocols with at least one port become choices. If both tables are empty, this map
    // stays empty and the form holds only the protocol and key-string fields.
    Map<Boolean,String> protSels = new LinkedHashMap<Boolean, String>();
    if(!noTcp)
      protSels.put(true, Lres.get().getString("alertTcp"));
    if(!noUdp)
    protSels.put(false, Lres.get().getString("alertUdp"));

    protocolField.setSelectionValues(protSels);

    tableFormat.addField(protocolField);
    if(!noTcp)
    tableFormat.addField(tcpConnField);
    if(!noUdp)
    tableFormat.addField(udpConnField);
    tableFormat.addField(FieldFormat.create(FIELD_KEY_STRING, 'S',
            Lres.get().getString("alertSshKeyString")));
    
    // Each hide binding is added only when its target port field was added to the format above.
    if(!noUdp) {//hide UDP port when TCP is selected
      tableFormat.addBinding(FIELD_UDP_CONNECTION + "#hidden", "{"+FIELD_PROTOCOL+"}");
    }
    if(!noTcp) {//hide TCP port when UDP is selected
      tableFormat.addBinding(FIELD_TCP_CONNECTION + "#hidden", "!{"+FIELD_PROTOCOL+"}");
    }

    return new DataTable(tableFormat, true);
  }

  @Override
  public boolean isSupported(Context aContext, CallerController<ServerCallerData> aCallerController) {
    // Returns true when either service is present and enabled, so a device with only one of the
    // two still gets the tool.
    Service tcpService = ServiceAccessHelpers.getService("genericTcp", aContext);
    Service udpService = ServiceAccessHelpers.getService("genericUdp", aContext);

    if((tcpService != null && tcpService.isEnabled()) || (udpService != null && udpService.isEnabled()))
      return true;
    else
      return false;
  }
}
