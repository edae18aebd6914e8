/*
 * Defines an alert that fires when a configured host name or IP address does not appear among the
 * hops of a device's traceroute result. The user supplies one string parameter. createBuilder
 * reads it from the first record of the parameters table and builds a trigger builder on the
 * traceroute service's result variable, whose expression searches the details table by host and
 * then by IP. isSupported offers the alert only while that service exists and is enabled, which
 * createBuilder depends on because it calls the service without a null check.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.traceroute;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ServiceAccessHelpers;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.AlertSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.VariableTriggerAlertBuilder;

import java.text.MessageFormat;

public class TracerouteCertainHopAlertSpecification extends AlertSpecification implements NetworkManagementToolSpecification {

    private static final String NAME = "certainHopInTraceroute", DESCRIPTION = Lres.get().getString("certainHopInTraceroute");
    private static final long DEFAULT_PERIOD = 300000;
    private static final long DEFAULT_DELAY = 1;
    private static final int DEFAULT_LEVEL = 3;

    private static final String FIELD_IP_HOST = "hostOrIp";

    public TracerouteCertainHopAlertSpecification() {
        super(NAME, DESCRIPTION, DEFAULT_PERIOD, DEFAULT_DELAY, DEFAULT_LEVEL);
    }

    @Override
    public ToolBuilder createBuilder(final DataRecord specificationDataRecord, final DeviceContext aDeviceContext, final CallerController aCallerController) {
        // The same text is compared against both the host and the ip columns, so either form of
        // address can be entered.
        final String ipHost = specificationDataRecord.getDataTable("parameters").rec().getString(FIELD_IP_HOST);
        final Service service = ServiceAccessHelpers.getService("traceroute", aDeviceContext);

        return new VariableTriggerAlertBuilder(
                specificationDataRecord, service.getResultVariableName(), false) {

            @Override
            public String getVariableTriggerExpression(DeviceContext aDeviceContext) {
                final String tableExpression = "{tracerouteDetails}";

                // true when the hop is found neither by host name nor by IP
                return new StringBuilder("select(").append(tableExpression).append(", \"").append("time").append("\", \"").append("host").append("\", \"").append(ipHost).append("\")==null&&").
                        append("select").append("(").append(tableExpression).append(", \"").append("time").append("\", \"").append("ip").
                        append("\", \"").append(ipHost).append("\")==null").toString();
            }

            @Override
            public String getVariableTriggerMessage(DeviceContext aDeviceContext) {
                // The configured address fills placeholder {0} of the localized text.
                return MessageFormat.format(Lres.get().getString("tracerouteGoesThrough"), ipHost);
            }

        };
    }

    @Override
    public DataTable getDefaultSpecificParameters(final DeviceContext aDeviceContext, final CallerController aCallerController) {
        TableFormat tableFormat = new TableFormat(1, 1);

        // The single string field; its name is the key that createBuilder reads back.
        tableFormat.addField(FieldFormat.create(FIELD_IP_HOST, 'S', Cres.get().getString("ipOrHost")));

        return new DataTable(tableFormat, true);
    }

    @Override
    public boolean isSupported(Context aContext, CallerController<ServerCallerData> aCallerController) {
        final Service service = ServiceAccessHelpers.getService("traceroute", aContext);
        if (service != null && service.isEnabled()) {
            return true;
        }
        return false;
    }
}
